// Stand-in for the engine's parsed package model, with the parts the package-info builder reads.
package com.zenvolix.lib.system.server.pm;

import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ConfigurationInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.InstrumentationInfo;
import android.content.pm.PackageParser;
import android.content.pm.PermissionInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import java.util.ArrayList;

public class FPackage {
    public String packageName;
    public int versionCode;
    public String versionName;
    public String sharedUserId;
    public int sharedUserLabel;
    public Signature[] signatures;
    public PackageParser.SigningDetails signingDetails;
    public ApplicationInfo applicationInfo;
    public InstallOption installOption;
    public String codePath;
    public Bundle metaData;
    public PackageSettings settings;
    public boolean installComplete;
    public ArrayList<ConfigurationInfo> configPreferences;
    public ArrayList<FeatureInfo> reqFeatures;
    public ArrayList<Activity> activities = new ArrayList<>();
    public ArrayList<Activity> receivers = new ArrayList<>();
    public ArrayList<Service> services = new ArrayList<>();
    public ArrayList<Provider> providers = new ArrayList<>();
    public ArrayList<Instrumentation> instrumentation = new ArrayList<>();
    public ArrayList<Permission> permissions = new ArrayList<>();
    public ArrayList<String> requestedPermissions = new ArrayList<>();

    public boolean isInstallComplete() {
        return installComplete;
    }

    public static class Component<I> {
        public I info;
        public Bundle metaData;
        public FPackage owner;
    }

    public static class Activity extends Component<ActivityInfo> {
    }

    public static class Service extends Component<ServiceInfo> {
    }

    public static class Provider extends Component<ProviderInfo> {
    }

    public static class Instrumentation extends Component<InstrumentationInfo> {
    }

    public static class Permission extends Component<PermissionInfo> {
    }

    /** Install flags: 1 = installed from the host's copy, 2 = APK kept in the engine's dir. */
    public static class InstallOption {
        public int flags;

        public boolean isFlag(int flag) {
            return (flags & flag) != 0;
        }
    }

    public static class PackageSettings {
        public int uid;
    }
}
