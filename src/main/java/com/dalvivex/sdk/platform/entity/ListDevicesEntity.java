/*
 * Holds the device list and the newest id that Gson reads from "devices" and "latest_id", and
 * carries both between components as a Parcelable. The parcel constructor reads the fields in the
 * same order that writeToParcel writes them: the typed list first, then the long. A change to one
 * side needs the same change to the other.
 */
package com.dalvivex.sdk.platform.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Devices that signed in to the account lately ({@code otherDevicesList}), and the id of the newest,
 * which acknowledging the remind sends back. Parcelable: it travels to the remind screen in an intent.
 */
public class ListDevicesEntity implements Parcelable {
    @SerializedName("devices")
    private List<DeviceInfoEntity> devices;
    @SerializedName("latest_id")
    private long latestId;

    public ListDevicesEntity() {
    }

    protected ListDevicesEntity(Parcel in) {
        // The read order must match writeToParcel. A null list is written as an empty one, so
        // after a round trip devices is an empty list, not null.
        devices = in.createTypedArrayList(DeviceInfoEntity.CREATOR);
        latestId = in.readLong();
    }

    public List<DeviceInfoEntity> getDevices() { return devices; }
    public void setDevices(List<DeviceInfoEntity> devices) { this.devices = devices; }
    public long getLatestId() { return latestId; }
    public void setLatestId(long latestId) { this.latestId = latestId; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writing an empty list in place of null lets the reading side always rebuild a list.
        dest.writeTypedList(devices == null ? new ArrayList<DeviceInfoEntity>() : devices);
        dest.writeLong(latestId);
    }

    @Override
    public int describeContents() { return 0; }

    /**
     * Android looks up this field by the name CREATOR to rebuild the object from a parcel.
     */
    public static final Creator<ListDevicesEntity> CREATOR = new Creator<ListDevicesEntity>() {
        @Override
        public ListDevicesEntity createFromParcel(Parcel in) { return new ListDevicesEntity(in); }

        @Override
        public ListDevicesEntity[] newArray(int size) { return new ListDevicesEntity[size]; }
    };

    @Override
    public String toString() { return "ListDevicesEntity(devices=" + devices + ", latestId=" + latestId + ")"; }
}
