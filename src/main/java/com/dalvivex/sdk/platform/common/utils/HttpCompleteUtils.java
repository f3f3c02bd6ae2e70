package com.dalvivex.sdk.platform.common.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.landaren.combo.config.ConfigCenter;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * Request bodies and signs of the legacy account and order API. A sign is the hex HMAC-SHA256,
 * keyed with the environment's app key, of the parameters sorted by name and joined as
 * {@code k=v&k=v} (a null value as empty, a map or list as its JSON, the "sign" key left out).
 * Java, so that callers may pass maps with nullable or non-null keys and values.
 */
public final class HttpCompleteUtils {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /** Nulls are kept: the server tells a missing key from a null one. */
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private HttpCompleteUtils() {
    }

    /** The parameters as a new string-keyed map, entries with a null key dropped. */
    public static Map<String, Object> completeNotSign(Map<String, ?> params) {
        Map<String, Object> out = new LinkedHashMap<>();
        if (params == null) return out;
        for (Map.Entry<String, ?> e : params.entrySet()) {
            if (e.getKey() != null) out.put(e.getKey(), e.getValue());
        }
        return out;
    }

    /** JSON body of the parameters with their sign; {@code extra} is added after signing, unsigned. */
    public static RequestBody completeSign(Map<String, ?> params, Map<String, ?> extra) {
        Map<String, Object> out = completeNotSign(params);
        out.put("sign", generateSign(out));
        if (extra != null) out.putAll(completeNotSign(extra));
        return generateRequestBody(out);
    }

    /** The map as a JSON request body. */
    public static RequestBody generateRequestBody(Map<String, ?> params) {
        return RequestBody.create(GSON.toJson(params == null ? Collections.emptyMap() : params), JSON);
    }

    /** The map with its "sign" added, as a JSON request body. */
    public static RequestBody generateSignedRequestBody(Map<String, ?> params) {
        Map<String, Object> out = completeNotSign(params);
        out.put("sign", generateSign(out));
        return generateRequestBody(out);
    }

    public static String generateSign(Map<String, ?> params) {
        return sign(signContent(params), ConfigCenter.INSTANCE.currentConfig().getAppKey());
    }

    /** The text that is signed: sorted {@code k=v} pairs joined by '&', without "sign". */
    static String signContent(Map<String, ?> params) {
        List<String> keys = new ArrayList<>();
        if (params != null) {
            for (String k : params.keySet()) {
                if (k != null && !"sign".equals(k)) keys.add(k);
            }
        }
        Collections.sort(keys);
        StringBuilder sb = new StringBuilder();
        for (String k : keys) {
            if (sb.length() > 0) sb.append('&');
            Object v = params.get(k);
            String text;
            if (v == null) {
                text = "";
            } else if (v instanceof Map || v instanceof Collection || v.getClass().isArray()) {
                text = GSON.toJson(v);
            } else {
                text = String.valueOf(v);
            }
            sb.append(k).append('=').append(text);
        }
        return sb.toString();
    }

    static String sign(String content, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec((key == null ? "" : key).getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] digest = mac.doFinal(content.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // HmacSHA256 is always present; an empty key is the only bad input
            throw new IllegalStateException("cannot sign: " + e.getMessage(), e);
        }
    }
}
