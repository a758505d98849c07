/*
 * Holds a server's display name and web URL together with the time it was last seen. equals and
 * hashCode depend only on webUrl, so a renamed server still counts as the same one, while
 * compareTo orders the most recently active first. It is Parcelable so it can be passed between
 * Android components, and updateInfo refreshes the name and timestamp.
 */
package com.rentevio.smartclass.student.utils;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

public class ServerInfo implements Parcelable, Comparable<ServerInfo> {

    public String name;
    public String webUrl;
    private long lastActiveTime;

    public ServerInfo(@NonNull String name, @NonNull String webUrl) {
        this.lastActiveTime = System.currentTimeMillis();
        this.name = name;
        this.webUrl = webUrl;
    }

    private ServerInfo(Parcel src) {
        // The reads must follow the same order as writeToParcel: the timestamp, then the name,
        // then the URL.
        this.lastActiveTime = src.readLong();
        this.name = src.readString();
        this.webUrl = src.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(lastActiveTime);
        dest.writeString(name);
        dest.writeString(webUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ServerInfo> CREATOR = new Creator<ServerInfo>() {
        @Override
        public ServerInfo createFromParcel(Parcel source) {
            return new ServerInfo(source);
        }

        @Override
        public ServerInfo[] newArray(int size) {
            return new ServerInfo[size];
        }
    };

    public void updateInfo(@NonNull String name) {
        // The timestamp is refreshed, so the server moves to the front when a list is sorted.
        this.lastActiveTime = System.currentTimeMillis();
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getWebUrl() {
        return webUrl;
    }

    @Override
    public int compareTo(ServerInfo another) {
        // The order is descending by time. For example, times 200 and 100 give -1, so the newer
        // server sorts first.
        if (this.lastActiveTime > another.lastActiveTime) {
            return -1;
        } else if (this.lastActiveTime < another.lastActiveTime) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ServerInfo) {
            ServerInfo another = (ServerInfo) o;
            // The name is ignored, so two entries with the same URL are equal even if their names
            // differ.
            return this.webUrl.equals(another.webUrl);
        } else {
            // Object.equals compares identity, so null and objects of other types are never equal
            // to this.
            return super.equals(o);
        }
    }

    @Override
    public int hashCode() {
        return webUrl.hashCode();
    }

    @Override
    public String toString() {
        return name + " " + webUrl;
    }
}
