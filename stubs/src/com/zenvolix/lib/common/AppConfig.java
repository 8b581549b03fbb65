// Stand-in for the engine's guest-process configuration, handed to a guest in a Bundle.
package com.zenvolix.lib.common;

import android.os.Parcel;
import android.os.Parcelable;

public class AppConfig implements Parcelable {
    public String packageName;
    public String processName;
    public int userId;
    public int fpid;

    public AppConfig() {
    }

    protected AppConfig(Parcel in) {
        packageName = in.readString();
        processName = in.readString();
        userId = in.readInt();
        fpid = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeString(processName);
        dest.writeInt(userId);
        dest.writeInt(fpid);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AppConfig> CREATOR = new Creator<AppConfig>() {
        @Override
        public AppConfig createFromParcel(Parcel in) {
            return new AppConfig(in);
        }

        @Override
        public AppConfig[] newArray(int size) {
            return new AppConfig[size];
        }
    };
}
