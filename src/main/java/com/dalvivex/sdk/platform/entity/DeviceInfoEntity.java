/*
 * Holds one device entry that Gson fills from JSON. It can also pass through a Parcel, so a list
 * of these entries fits in an Intent or a Bundle.
 */
package com.dalvivex.sdk.platform.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/** One device that signed in to the account: its model and when (seconds since the epoch). */
public class DeviceInfoEntity implements Parcelable {
    @SerializedName("device_model")
    private String deviceModel;
    @SerializedName("created_time")
    private long createdTime;

    public DeviceInfoEntity() {
    }

    /**
     * Reads the fields in the same order that writeToParcel writes them. Changing one order
     * without the other mixes up the values.
     */
    protected DeviceInfoEntity(Parcel in) {
        deviceModel = in.readString();
        createdTime = in.readLong();
    }

    public String getDeviceModel() { return deviceModel; }
    public void setDeviceModel(String deviceModel) { this.deviceModel = deviceModel; }
    public long getCreatedTime() { return createdTime; }
    public void setCreatedTime(long createdTime) { this.createdTime = createdTime; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(deviceModel);
        dest.writeLong(createdTime);
    }

    /**
     * 0 means the entry holds no file descriptors.
     */
    @Override
    public int describeContents() { return 0; }

    /**
     * Android uses this to rebuild entries from a Parcel, either one at a time or as an array.
     */
    public static final Creator<DeviceInfoEntity> CREATOR = new Creator<DeviceInfoEntity>() {
        @Override
        public DeviceInfoEntity createFromParcel(Parcel in) { return new DeviceInfoEntity(in); }

        @Override
        public DeviceInfoEntity[] newArray(int size) { return new DeviceInfoEntity[size]; }
    };

    @Override
    public String toString() { return "DeviceInfoEntity(deviceModel=" + deviceModel + ", createdTime=" + createdTime + ")"; }
}
