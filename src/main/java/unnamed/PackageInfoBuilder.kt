/*
 * Builds framework PackageInfo, ApplicationInfo and component info objects from a package held in
 * an FPackage record, gated on the per-user FPackageUserState. generatePackageInfo is the entry
 * point. It returns null unless the package is installed and not hidden, builds one
 * ApplicationInfo, then fills each section only when its PackageManager flag bit is set, reusing
 * that ApplicationInfo for activities, receivers and services. buildApplicationInfoInternal asks
 * the system PackageManager about the host app and about the package itself, and overwrites
 * fp.applicationInfo as a side effect before copying it. Signatures and signing info come from a
 * system install when one exists, otherwise from the parsed package.
 */
package unnamed

import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ConfigurationInfo
import android.content.pm.FeatureInfo
import android.content.pm.InstrumentationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.PackageParser
import android.content.pm.PermissionInfo
import android.content.pm.ProviderInfo
import android.content.pm.ServiceInfo
import android.os.Build

import com.zenvolix.lib.FCore
import com.zenvolix.lib.system.server.pm.FPackage
import com.zenvolix.lib.system.server.pm.FPackageUserState
import com.zenvolix.lib.utils.compat.BuildCompat
import com.zenvolix.mirror.android.content.pm.PackageParserSigningDetailsContext
import com.zenvolix.mirror.android.content.pm.SigningInfoStatic

import java.util.Objects

import top.niunaijun.blackreflection.BlackReflection

object PackageInfoBuilder {

    /**
     * True only when the package is installed for this user and not hidden. Every builder below
     * returns null when this test fails.
     */
    fun isAvailable(state: FPackageUserState): Boolean {
        return state.installed && !state.hidden
    }

    /**
     * firstInstallTime and lastUpdateTime are copied as given, and userId is passed down so the
     * application builder can pick per-user data paths. A section whose flag is clear keeps
     * PackageInfo's default value.
     */
    fun generatePackageInfo(fp: FPackage, flags: Int, firstInstallTime: Long, lastUpdateTime: Long, state: FPackageUserState, userId: Int): PackageInfo? {
        val startTime = System.currentTimeMillis()
        if (!isAvailable(state)) {
            return null
        }
        val pi = PackageInfo()
        pi.packageName = fp.packageName
        pi.versionCode = fp.versionCode
        pi.versionName = fp.versionName
        pi.sharedUserId = fp.sharedUserId
        pi.sharedUserLabel = fp.sharedUserLabel
        // Built once and shared. Activities, receivers and services are built with resolveAppInfo
        // false and then pointed at this same instance.
        pi.applicationInfo = buildApplicationInfoInternal(fp, flags, state, userId)
        pi.firstInstallTime = firstInstallTime
        pi.lastUpdateTime = lastUpdateTime

        if ((flags and PackageManager.GET_GIDS) != 0) {
            // GIDs are always reported as an empty array, whatever the package declares.
            pi.gids = intArrayOf()
        }

        if ((flags and PackageManager.GET_CONFIGURATIONS) != 0) {
            // Configuration preferences and required features share the GET_CONFIGURATIONS bit. A
            // null or empty list leaves the field unset, and toArray fills the pre-sized array in
            // place.
            val size = fp.configPreferences?.size ?: 0
            if (size > 0) {
                pi.configPreferences = arrayOfNulls<ConfigurationInfo>(size)
                fp.configPreferences!!.toArray(pi.configPreferences)
            }
            val featureCount = fp.reqFeatures?.size ?: 0
            if (featureCount > 0) {
                pi.reqFeatures = arrayOfNulls<FeatureInfo>(featureCount)
                fp.reqFeatures!!.toArray(pi.reqFeatures)
            }
        }
        if ((flags and PackageManager.GET_ACTIVITIES) != 0) {
            // Reset first so that a package with no activities reports null rather than an empty
            // array.
            pi.activities = null
            val size = fp.activities.size
            if (size > 0) {
                val list = arrayOfNulls<ActivityInfo>(size)
                var res: Array<ActivityInfo?>? = list
                var idx = 0
                for (i in 0 until size) {
                    // The copied ActivityInfo still carries the ApplicationInfo from
                    // activity.info, and the next line replaces it with the package-level one.
                    val ai = buildActivityInfoInternal(fp.activities[i], flags, state, userId, false)
                    ai?.applicationInfo = pi.applicationInfo
                    // The state was already checked at the top, so the builder does not return
                    // null here. idx therefore ends equal to size, and the trim branches below
                    // leave the array as it is.
                    list[idx++] = ai
                }
                if (idx == 0) {
                    res = null
                } else if (size != idx) {
                    res = list.copyOf(idx)
                }
                pi.activities = res
            }
        }
        // Receivers are built exactly like activities, as ActivityInfo entries sharing the
        // package-level ApplicationInfo.
        if ((flags and PackageManager.GET_RECEIVERS) != 0) {
            pi.receivers = null
            val size = fp.receivers.size
            if (size > 0) {
                val list = arrayOfNulls<ActivityInfo>(size)
                var res: Array<ActivityInfo?>? = list
                var idx = 0
                for (i in 0 until size) {
                    val ai = buildActivityInfoInternal(fp.receivers[i], flags, state, userId, false)
                    ai?.applicationInfo = pi.applicationInfo
                    list[idx++] = ai
                }
                if (idx == 0) {
                    res = null
                } else if (size != idx) {
                    res = list.copyOf(idx)
                }
                pi.receivers = res
            }
        }
        // Same steps as activities, producing ServiceInfo entries.
        if ((flags and PackageManager.GET_SERVICES) != 0) {
            pi.services = null
            val size = fp.services.size
            if (size > 0) {
                val list = arrayOfNulls<ServiceInfo>(size)
                var res: Array<ServiceInfo?>? = list
                var idx = 0
                for (i in 0 until size) {
                    val si = buildServiceInfoInternal(fp.services[i], flags, state, userId, false)
                    si?.applicationInfo = pi.applicationInfo
                    list[idx++] = si
                }
                if (idx == 0) {
                    res = null
                } else if (size != idx) {
                    res = list.copyOf(idx)
                }
                pi.services = res
            }
        }
        if ((flags and PackageManager.GET_PROVIDERS) != 0) {
            pi.providers = null
            val size = fp.providers.size
            if (size > 0) {
                val list = arrayOfNulls<ProviderInfo>(size)
                var res: Array<ProviderInfo?>? = list
                var idx = 0
                for (i in 0 until size) {
                    // Unlike the other lists, provider entries keep the ApplicationInfo copied
                    // from provider.info. A provider with a null authority comes back null and is
                    // dropped.
                    val pr = buildProviderInfoInternal(fp.providers[i], flags, state, userId, false)
                    // 只保留有效的 provider
                    if (pr != null) {
                        list[idx++] = pr
                    }
                }
                // Example: 4 providers where one lacks an authority give idx 3, so the array is
                // copied down to 3 slots. If none has an authority, the field stays null.
                if (idx == 0) {
                    res = null
                } else if (size != idx) {
                    res = list.copyOf(idx)
                }
                pi.providers = res
            }
        }
        if ((flags and PackageManager.GET_INSTRUMENTATION) != 0) {
            pi.instrumentation = null
            val size = fp.instrumentation.size
            if (size > 0) {
                pi.instrumentation = arrayOfNulls<InstrumentationInfo>(size)
                for (i in 0 until size) {
                    val item = fp.instrumentation[i]
                    // Without GET_META_DATA, the parsed info object is returned as is. With it, a
                    // copy receives the metadata, so the parsed object's own metaData is left
                    // unchanged.
                    pi.instrumentation[i] = if (item == null) null else if ((flags and PackageManager.GET_META_DATA) == 0) item.info else {
                        val ii = InstrumentationInfo(item.info)
                        ii.metaData = item.metaData
                        ii
                    }
                }
            }
        }
        if ((flags and PackageManager.GET_PERMISSIONS) != 0) {
            pi.permissions = null
            val size = fp.permissions.size
            if (size > 0) {
                pi.permissions = arrayOfNulls<PermissionInfo>(size)
                var i = 0
                while (i < size) {
                    val item = fp.permissions[i]
                    // Same pattern as instrumentation. item.info must be non-null when
                    // GET_META_DATA is requested, or the copy throws.
                    pi.permissions[i] = if (item == null) null else if ((flags and PackageManager.GET_META_DATA) == 0) item.info else {
                        val pmi = PermissionInfo(item.info!!)
                        pmi.metaData = item.metaData
                        pmi
                    }
                    i++
                }
            }
            pi.requestedPermissions = null
            val requestedCount = fp.requestedPermissions.size
            if (requestedCount > 0) {
                pi.requestedPermissions = arrayOfNulls<String>(requestedCount)
                // The flags array is zero-filled, so every requested permission reports no flag
                // bits, including the granted bit.
                pi.requestedPermissionsFlags = IntArray(requestedCount)
                for (j in 0 until requestedCount) {
                    pi.requestedPermissions[j] = fp.requestedPermissions[j]
                }
            }
        }

        var sysPi: PackageInfo? = null
        try {
            // Looks up the same package name in the real system PackageManager. A
            // NameNotFoundException leaves sysPi null, meaning there is no device-level install to
            // borrow from.
            sysPi = FCore.get().packageManager.getPackageInfo(fp.packageName!!, flags)
        } catch (ignored: PackageManager.NameNotFoundException) {
        }
        // A system install's signatures take precedence over the ones parsed into fp.
        if ((flags and PackageManager.GET_SIGNATURES) != 0) {
            if (sysPi == null) {
                pi.signatures = fp.signatures
            } else {
                pi.signatures = sysPi.signatures
            }
        }
        // SigningInfo exists only from Android P, so this flag is ignored on older releases.
        if (BuildCompat.isPie() && (flags and PackageManager.GET_SIGNING_CERTIFICATES) != 0) {
            if (sysPi == null) {
                // Without a host install, a SigningInfo is built by reflection from a copy of the
                // shared UNKNOWN SigningDetails with its signatures replaced by the parsed ones.
                // fp.signingDetails must be non-null here.
                val sd = PackageParser.SigningDetails(PackageParser.SigningDetails.UNKNOWN)
                val context = BlackReflection.create(PackageParserSigningDetailsContext::class.java, sd, false)
                context._set_signatures(fp.signingDetails!!.signatures)
                pi.signingInfo = BlackReflection.create(SigningInfoStatic::class.java, null, false)._new(sd)
            } else {
                pi.signingInfo = sysPi.signingInfo
            }
        }
        // A missing or empty application class name is replaced by the framework's default
        // Application class.
        if (pi.applicationInfo.name == null || pi.applicationInfo.name.isEmpty()) {
            pi.applicationInfo.name = "android.app.Application"
        }
        val usedTime = System.currentTimeMillis() - startTime
        // Only builds slower than 3000 ms are logged.
        if (usedTime > 3000) MirrorCompat.log("PackageManagerCompat", "generatePackageInfo: ${usedTime}ms")
        return pi
    }

    /**
     * Copies the parsed ActivityInfo, attaches its metadata and remaps the process name through
     * ProcessNameMapper. With resolveAppInfo true, it builds a fresh ApplicationInfo for the
     * owning package, which repeats the system lookups in buildApplicationInfoInternal. activity
     * and activity.info must be non-null, and the state test is the same as isAvailable.
     */
    @JvmStatic
    fun buildActivityInfoInternal(activity: FPackage.Activity?, flags: Int, state: FPackageUserState, userId: Int, resolveAppInfo: Boolean): ActivityInfo? {
        val applicationInfo = activity!!.info!!.applicationInfo
        if (state.installed && !state.hidden) {
            val ai = ActivityInfo(activity.info)
            ai.metaData = activity.metaData
            ai.processName = ProcessNameMapper.mapper.map(ai.packageName, ai.processName)
            if (resolveAppInfo) {
                ai.applicationInfo = buildApplicationInfoInternal(activity.owner, flags, state, userId)
            }
            return ai
        }
        return null
    }

    /**
     * Same steps as the activity builder, producing a ServiceInfo.
     */
    @JvmStatic
    fun buildServiceInfoInternal(service: FPackage.Service?, flags: Int, state: FPackageUserState, userId: Int, resolveAppInfo: Boolean): ServiceInfo? {
        val applicationInfo = service!!.info!!.applicationInfo
        if (state.installed && !state.hidden) {
            val si = ServiceInfo(service.info)
            si.metaData = service.metaData
            si.processName = ProcessNameMapper.mapper.map(si.packageName, si.processName)
            if (resolveAppInfo) {
                si.applicationInfo = buildApplicationInfoInternal(service.owner, flags, state, userId)
            }
            return si
        }
        return null
    }

    /**
     * Differs from the other component builders in two ways: it returns null when the provider has
     * no authority, and it clears uriPermissionPatterns unless GET_URI_PERMISSION_PATTERNS is
     * requested.
     */
    @JvmStatic
    fun buildProviderInfoInternal(provider: FPackage.Provider?, flags: Int, state: FPackageUserState, userId: Int, resolveAppInfo: Boolean): ProviderInfo? {
        val applicationInfo = provider!!.info!!.applicationInfo
        if (state.installed && !state.hidden) {
            val pi = ProviderInfo(provider.info)
            if (pi.authority == null) return null
            pi.metaData = provider.metaData
            pi.processName = ProcessNameMapper.mapper.map(pi.packageName, pi.processName)
            if ((flags and PackageManager.GET_URI_PERMISSION_PATTERNS) == 0) {
                pi.uriPermissionPatterns = null
            }
            if (resolveAppInfo) {
                pi.applicationInfo = buildApplicationInfoInternal(provider.owner, flags, state, userId)
            }
            return pi
        }
        return null
    }

    /**
     * Returns null when the package is unavailable or when the host app's own ApplicationInfo
     * cannot be read. The host supplies the shared libraries, uid and scan directories copied
     * below. fp, its installOption, packageName and codePath must be non-null.
     */
    @JvmStatic
    fun buildApplicationInfoInternal(fp: FPackage?, flags: Int, state: FPackageUserState, userId: Int): ApplicationInfo? {
        val pkgApplicationInfo = fp!!.applicationInfo
        if (!state.installed || state.hidden) {
            return null
        }
        val systemHostAi = try {
            FCore.get().packageManager.getApplicationInfo(FCore.hostPkg, flags)
        } catch (e: Exception) {
            return null
        }
        // Bit 1 of the install option decides whether a system-installed copy of the package may
        // supply the base ApplicationInfo.
        val installSuccess = fp.installOption!!.isFlag(1)
        val packageName = fp.packageName!!
        val codePath = fp.codePath!!
        var sysInstalledPI: PackageInfo? = null
        try {
            sysInstalledPI = FCore.get().packageManager.getPackageInfo(packageName, flags)
        } catch (ignored: Throwable) {
        }
        // Either branch replaces fp.applicationInfo itself, so every call refreshes the cached
        // record before the copy is taken. Without a usable system install, the archive at
        // codePath is parsed with no flags and must yield a result.
        if (installSuccess && sysInstalledPI != null) {
            fp.applicationInfo = sysInstalledPI.applicationInfo
        } else {
            val archivePI = FCore.get().packageManager.getPackageArchiveInfo(codePath, 0)
            fp.applicationInfo = archivePI!!.applicationInfo
        }
        val appInfo = fp.applicationInfo!!
        // The host's shared library files, and below its sharedLibraryInfos field, are written
        // into the cached ApplicationInfo. runCatching swallows any reflection failure, so the
        // build continues without them.
        appInfo.sharedLibraryFiles = systemHostAi.sharedLibraryFiles
        // 同步宿主的 sharedLibraryInfos
        runCatching {
            val oldField = ReflectField.of(appInfo.javaClass)
            oldField.target = oldField.read(appInfo)
            val oldFieldValue = oldField.field("sharedLibraryInfos")
            val field = ReflectField.of(systemHostAi.javaClass)
            field.target = field.read(systemHostAi)
            val value = field.field("sharedLibraryInfos").get()
            oldFieldValue.set(oldFieldValue.target, value)
        }

        // Everything after this point edits only the copy, so the metadata, uid and paths set
        // below stay out of fp.applicationInfo.
        val ai = ApplicationInfo(fp.applicationInfo)
        if ((flags and PackageManager.GET_META_DATA) != 0) {
            ai.metaData = fp.metaData
        }
        // Unlike the component builders, this passes the package name as the default instead of an
        // existing processName.
        ai.processName = ProcessNameMapper.mapper.map(packageName, ai.packageName)

        // Under a virtual uid, the package's settings uid is reported. Otherwise, the host's uid
        // is reported only when the current caller is this same package, and every other caller
        // sees the settings uid.
        if (FCore.get().isVirtualUid()) {
            ai.uid = fp.settings!!.uid
        } else {
            if (CallerPackageHolder.instance.get().callingPackage == packageName) {
                ai.uid = systemHostAi.uid
            } else {
                ai.uid = fp.settings!!.uid
            }
        }
        // 复制宿主的 ABI 与扫描目录
        if (BuildCompat.isL()) {
            // The primary ABI is taken from Build.CPU_ABI of the running device, not from the
            // package.
            MirrorCompat.mirrorL(ai)._set_primaryCpuAbi(Build.CPU_ABI)
            MirrorCompat.mirrorL(ai)._set_scanPublicSourceDir(MirrorCompat.mirrorL(systemHostAi).scanPublicSourceDir())
            MirrorCompat.mirrorL(ai)._set_scanSourceDir(MirrorCompat.mirrorL(systemHostAi).scanSourceDir())
        }
        // When paths are hidden for this user and process, the data directories keep the values
        // from the base ApplicationInfo. Only the APK location may change, and only when install
        // option bit 2 is set.
        if (FCore.get().isHidePath(userId, ai.packageName, ai.processName)) {
            if (fp.installOption!!.isFlag(2)) {
                ai.sourceDir = AppDirectories.apkDirFor(packageName).absolutePath
                ai.publicSourceDir = ai.sourceDir
            }
        } else {
            // Otherwise the source paths point at codePath, and the data directories are per-user
            // ones from AppDirectories.
            ai.publicSourceDir = codePath
            ai.sourceDir = codePath
            ai.dataDir = AppDirectories.dataDirFor(ai.packageName, userId).absolutePath
            if (BuildCompat.isN()) {
                ai.deviceProtectedDataDir = AppDirectories.deviceDataDirFor(fp.packageName, userId).absolutePath
                // Each hidden field is written only when the mirror reports it present, since
                // these fields differ between releases. Device-encrypted and device-protected
                // names take the device directory; credential names take dataDir.
                if (!Objects.isNull(MirrorCompat.mirrorN(ai)._check_deviceEncryptedDataDir())) {
                    MirrorCompat.mirrorN(ai)._set_deviceEncryptedDataDir(ai.deviceProtectedDataDir)
                }
                if (!Objects.isNull(MirrorCompat.mirrorN(ai)._check_credentialEncryptedDataDir())) {
                    MirrorCompat.mirrorN(ai)._set_credentialEncryptedDataDir(ai.dataDir)
                }
                if (!Objects.isNull(MirrorCompat.mirrorN(ai)._check_deviceProtectedDataDir())) {
                    MirrorCompat.mirrorN(ai)._set_deviceProtectedDataDir(ai.deviceProtectedDataDir)
                }
                if (!Objects.isNull(MirrorCompat.mirrorN(ai)._check_credentialProtectedDataDir())) {
                    MirrorCompat.mirrorN(ai)._set_credentialProtectedDataDir(ai.dataDir)
                }
            }
        }
        // 按安装状态设置 so 目录
        if (!installSuccess || !fp.isInstallComplete()) {
            // Unsuccessful or incomplete installs get a native library directory under
            // AppDirectories. A complete install keeps the directory from the base
            // ApplicationInfo.
            ai.nativeLibraryDir = AppDirectories.nativeLibraryDirFor(ai.packageName).absolutePath
        }
        return ai
    }
}
