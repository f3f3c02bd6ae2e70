package com.dalvivex.sdk.platform.entity;

import com.google.gson.annotations.SerializedName;

/** Answer to a device grant: the new game token for the device that was granted. */
public class GrantEntity {
    @SerializedName("token")
    private String token;
    @SerializedName("uid")
    private String uid;

    public String getToken() { return token; }
    public void setToken(String token) { this.token = token; }
    public String getUid() { return uid; }
    public void setUid(String uid) { this.uid = uid; }

    @Override
    public String toString() { return "GrantEntity(" + "token=" + token + ", " + "uid=" + uid + ")"; }
}
