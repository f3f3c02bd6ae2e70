package com.dalvivex.sdk.platform.entity;

import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answer of the risk check made before a captcha mail or SMS: {@code action} is "ACTION_NONE"
 * (send at once, with {@code id}) or "ACTION_GEETEST" (solve the captcha in {@code geetest} first).
 */
public class RiskyCheckEntity {
    @SerializedName("id")
    private String id;
    @SerializedName("action")
    private String action;
    @SerializedName("geetest")
    private Geetest geetest;

    public String getId() { return id; }
    public String getAction() { return action; }
    public Geetest getGeetest() { return geetest; }

    /** True when the captcha data is complete enough to start the captcha. */
    public boolean isGee() {
        return geetest != null && geetest.gt != null && geetest.challenge != null;
    }

    /** The captcha start data with the request id, as the captcha helper takes it. */
    public JSONObject toGeeJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("request_id", id);
            if (geetest != null) {
                json.put("gt", geetest.gt);
                json.put("challenge", geetest.challenge);
                json.put("success", geetest.success);
                json.put("new_captcha", geetest.newCaptcha);
            }
        } catch (JSONException ignored) {
            // put only fails on non-finite numbers
        }
        return json;
    }

    /** The captcha challenge part of the answer. */
    public static class Geetest {
        @SerializedName("gt")
        public String gt;
        @SerializedName("challenge")
        public String challenge;
        @SerializedName("success")
        public int success;
        @SerializedName("new_captcha")
        public boolean newCaptcha;
    }

    @Override
    public String toString() {
        return "RiskyCheckEntity(id=" + id + ", action=" + action + ")";
    }
}
