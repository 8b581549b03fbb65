package com.zenvolix.lib.system.proxy

import android.location.ILocationListener
import android.os.Build
import android.os.IBinder
import android.os.IInterface
import android.util.Log

import com.zenvolix.lib.system.binder.FInvocationHandler.UserSpace
import com.zenvolix.lib.system.proxy.hook.ProxyMethod
import com.zenvolix.lib.system.proxy.hook.ProxyMethods
import com.zenvolix.mirror.android.location.provider.ProviderPropertiesContext

import java.lang.reflect.Method

import ru.fenranix.clonemanager.space.LocationMasterTrace

import top.niunaijun.blackreflection.BlackReflection

import unnamed.ArgFinder
import unnamed.ListenerBinder
import unnamed.LocationGate
import unnamed.LocationListenerHook
import unnamed.MethodCallback
import unnamed.MethodHook
import unnamed.ProxyHook
import unnamed.ProxyTarget

/**
 * Hooks for android.location.ILocationManager. Most hooks ask LocationGate whether this user and
 * package may use location, and several behave differently from API 36 on.
 */
@ProxyTarget("android.location.ILocationManager")
class FILocationManager : ProxyHook() {

    // Location基本api
    @ProxyMethod("registerGnssStatusCallback")
    class RegisterGnssStatusCallback : MethodHook() {
        override fun hook(
            user: UserSpace, method: Method, args: Array<Any?>?, callBack: MethodCallback
        ): Any? {
            // Below API 36, or when the gate allows the package, the callback never reaches the
            // system and the caller just gets true.
            if (Build.VERSION.SDK_INT >= 36 && !LocationGate.instance.isAllowed(user.userId, user.packageName)) {
                Log.i("CloneManager.Location", "location api36 delegated registerGnssStatusCallback")
                return callBack.getResultAndReplace(user, method, args)
            }
            return true
        }
    }

    @ProxyMethod("registerGnssNmeaCallback")
    class RegisterGnssNmeaCallback : MethodHook() {
        override fun hook(
            user: UserSpace, method: Method, args: Array<Any?>?, callBack: MethodCallback
        ): Any? {
            // The same rule as the GNSS status hook, but the stub result here is 0.
            if (Build.VERSION.SDK_INT >= 36 && !LocationGate.instance.isAllowed(user.userId, user.packageName)) {
                Log.i("CloneManager.Location", "location api36 delegated registerGnssNmeaCallback")
                return callBack.getResultAndReplace(user, method, args)
            }
            return 0
        }
    }

    @ProxyMethod("getLastLocation")
    class GetLastLocation : MethodHook() {
        override fun hook(
            user: UserSpace, method: Method, args: Array<Any?>?, callBack: MethodCallback
        ): Any? {
            // When the gate allows, the answer comes only from LocationGate. A null there is
            // returned as null and never falls back to the system.
            if (LocationGate.instance.isAllowed(user.userId, user.packageName)) {
                val location = LocationGate.instance.getLocation(user.userId, user.packageName)
                    ?: return null
                return location.convert2SystemLocation()
            }
            return callBack.getResultAndReplace(user, method, args)
        }
    }

    @ProxyMethod("getLastKnownLocation")
    class GetLastKnownLocation : MethodHook() {
        override fun hook(
            user: UserSpace, method: Method, args: Array<Any?>?, callBack: MethodCallback
        ): Any? {
            if (LocationGate.instance.isAllowed(user.userId, user.packageName)) {
                val location = LocationGate.instance.getLocation(user.userId, user.packageName)
                    ?: return null
                return location.convert2SystemLocation()
            }
            return callBack.getResultAndReplace(user, method, args)
        }
    }

    @ProxyMethod("requestLocationUpdates")
    class RequestLocationUpdates : MethodHook() {
        override fun hook(
            user: UserSpace, method: Method, args: Array<Any?>?, callBack: MethodCallback
        ): Any? {
            // Throws a NullPointerException if the call has no arguments.
            args!!
            if (LocationGate.instance.isAllowed(user.userId, user.packageName)) {
                // The listener is expected at index 1. Anything that is not an IInterface is
                // forwarded unchanged.
                val listener = args[1]
                if (listener is IInterface) {
                    val original: IBinder = listener.asBinder()
                    // 创建我们的动态代理Binder
                    val hook = LocationListenerHook(user)
                    // The caller's binder is wrapped so that LocationListenerHook handles the
                    // callbacks that reach it.
                    val proxyBinder = ListenerBinder(
                        original,
                        null,
                        null,
                        hook,
                        6
                    )
                    // 重新接口包装
                    args[1] = ILocationListener.Stub.asInterface(proxyBinder)
                }
            }
            // The call is always forwarded, with either the wrapped listener or the original one.
            return callBack.getResultAndReplace(user, method, args)
        }
    }

    @ProxyMethod("removeUpdates")
    class RemoveUpdates : MethodHook() {
        override fun hook(
            user: UserSpace, method: Method, args: Array<Any?>?, callBack: MethodCallback
        ): Any? {
            args!!
            // This wrapping does not check LocationGate. The listener is the first argument.
            if (args[0] is IInterface) {
                val listener = args[0]
                if (listener != null) {
                    val original: IBinder = (listener as IInterface).asBinder()
                    val hook = LocationListenerHook(user)
                    val proxyBinder = ListenerBinder(
                        original,
                        null,
                        null,
                        hook,
                        6
                    )
                    // 重新接口包装
                    args[0] = ILocationListener.Stub.asInterface(proxyBinder)
                } else {
                    return callBack.getResultAndReplace(user, method, args)
                }
            }
            return callBack.getResultAndReplace(user, method, args)
        }
    }

    @ProxyMethod("registerLocationListener")
    class RegisterLocationListener : MethodHook() {
        override fun hook(
            user: UserSpace, method: Method, args: Array<Any?>?, callBack: MethodCallback
        ): Any? {
            args!!
            val clazz = ILocationListener::class.java
            // -1 means no argument matches the class, so the call is forwarded untouched.
            val listenerIndex = ArgFinder.findArgIndex(args, clazz)
            if (listenerIndex == -1) {
                return callBack.getResultAndReplace(user, method, args)
            }
            val listener = args[listenerIndex]
            if (listener is IInterface) {
                val original: IBinder = listener.asBinder()
                // 创建我们的动态代理Binder
                val hook = LocationListenerHook(user)
                val proxyBinder = ListenerBinder(
                    original,
                    null,
                    null,
                    hook,
                    6
                )
                // 重新接口包装
                args[listenerIndex] = ILocationListener.Stub.asInterface(proxyBinder)
            }
            return callBack.getResultAndReplace(user, method, args)
        }
    }

    @ProxyMethod("getProviderProperties")
    class GetProviderProperties : MethodHook() {
        override fun hook(
            user: UserSpace, method: Method, args: Array<Any?>?, callBack: MethodCallback
        ): Any? {
            // The system result is always fetched first. The gate only changes fields on that same
            // object before it is returned.
            val properties = callBack.getResultAndReplace(user, method, args)
            if (LocationGate.instance.isAllowed(user.userId, user.packageName)) {
                val context = BlackReflection.create(ProviderPropertiesContext::class.java, properties, false)
                context._set_mHasNetworkRequirement(false)
                if (LocationGate.instance.getCellInfo(user.userId, user.packageName) == null) {
                    // 缺少运营商信息的情况则关闭蜂窝位置属性
                    context._set_mHasCellRequirement(false)
                }
            }
            return properties
        }
    }

    @ProxyMethod("removeGpsStatusListener")
    class RemoveGpsStatusListener : MethodHook() {
        override fun hook(
            user: UserSpace, method: Method, args: Array<Any?>?, callBack: MethodCallback
        ): Any? {
            return 0
        }
    }

    @ProxyMethod("getBestProvider")
    class GetBestProvider : MethodHook() {
        override fun hook(
            user: UserSpace, method: Method, args: Array<Any?>?, callBack: MethodCallback
        ): Any? {
            // A package the gate allows is always told "gps", whatever criteria it passed.
            if (LocationGate.instance.isAllowed(user.userId, user.packageName)) {
                return "gps"
            }
            return callBack.getResultAndReplace(user, method, args)
        }
    }

    @ProxyMethod("getAllProviders")
    class GetAllProviders : MethodHook() {
        override fun hook(
            user: UserSpace, method: Method, args: Array<Any?>?, callBack: MethodCallback
        ): Any? {
            // From API 36 a package the gate does not allow gets the real list. Below 36 it gets a
            // fixed gps and network list.
            if (Build.VERSION.SDK_INT >= 36 && !LocationGate.instance.isAllowed(user.userId, user.packageName)) {
                Log.i("CloneManager.Location", "location api36 delegated getAllProviders")
                return callBack.getResultAndReplace(user, method, args)
            }
            if (LocationGate.instance.isAllowed(user.userId, user.packageName)) {
                return listOf("gps")
            }
            return listOf("gps", "network")
        }
    }

    @ProxyMethods("isProviderEnabledForUser", "isLocationEnabledForUser")
    class IsProviderEnabledForUser : MethodHook() {
        override fun hook(
            user: UserSpace, method: Method, args: Array<Any?>?, callBack: MethodCallback
        ): Any? {
            // Both method names share this hook. isLocationEnabledForUser always returns the
            // client result.
            if (method.name == "isLocationEnabledForUser") {
                if (Build.VERSION.SDK_INT < 36) {
                    return callBack.getClientResult(user, method, args)
                }

                // Copy of the arguments with the user id derived from the caller's uid
                val mappedArgs = if (args.isNullOrEmpty()) {
                    null
                } else {
                    val copy = args.copyOf()
                    if (copy[0] is Int) {
                        copy[0] = user.uid / 100000
                    }
                    copy
                }
                val traceUserId = when {
                    !args.isNullOrEmpty() && mappedArgs != null -> mappedArgs[0]
                    else -> args?.getOrNull(0)
                }
                // A failure of the client call is traced, then rethrown unchanged.
                val original = try {
                    callBack.getClientResult(user, method, args)
                } catch (error: Throwable) {
                    runCatching {
                        LocationMasterTrace.recordProxy(
                            method,
                            args?.getOrNull(0),
                            traceUserId,
                            null,
                            error,
                            null,
                            null,
                        )
                    }
                    throw error
                }
                // The replacement result or error is only recorded and never returned to the
                // caller.
                val replacement = runCatching {
                    callBack.getResultAndReplace(user, method, mappedArgs)
                }
                // Trace failures are swallowed, so tracing never changes the outcome.
                runCatching {
                    LocationMasterTrace.recordProxy(
                        method,
                        args?.getOrNull(0),
                        traceUserId,
                        original,
                        null,
                        replacement.getOrNull(),
                        replacement.exceptionOrNull(),
                    )
                }
                return original
            }
            if (Build.VERSION.SDK_INT >= 36 && !LocationGate.instance.isAllowed(user.userId, user.packageName)) {
                Log.i("CloneManager.Location", "location api36 delegated isProviderEnabledForUser")
                // For isProviderEnabledForUser the user id sits at index 1 and is replaced in
                // place.
                if (args != null && args.size > 1 && args[1] is Int) {
                    args[1] = user.uid / 100000
                }
                return callBack.getResultAndReplace(user, method, args)
            }
            // Only "gps" reports as enabled. This throws if args is null.
            return (args!![0] as String?) == "gps"
        }
    }

    @ProxyMethod("setExtraLocationControllerPackageEnabled")
    class SetExtraLocationControllerPackageEnabled : MethodHook() {
        override fun hook(
            user: UserSpace, method: Method, args: Array<Any?>?, callBack: MethodCallback
        ): Any? {
            return 0
        }
    }

    @ProxyMethod("addGnssMeasurementsListener")
    class AddGnssMeasurementsListener : MethodHook() {
        override fun hook(
            user: UserSpace, method: Method, args: Array<Any?>?, callBack: MethodCallback
        ): Any? {
            // Forwarded as is, with no gate check.
            return callBack.getResultAndReplace(user, method, args)
        }
    }
}
