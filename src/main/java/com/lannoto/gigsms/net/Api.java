/*
 * Thin blocking HTTP layer that turns every call into a parsed JSONObject. The three public
 * methods only differ in how they build the Request, then all go through execute, which reads the
 * body, rejects non-2xx statuses and parses JSON, surfacing every failure as an IOException.
 */
package com.lannoto.gigsms.net;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class Api {

    public static final String BASE = "https://sms-portal.example/AMS/api";

    /**
     * One shared client for every call, so its connection pool is reused across requests.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(25, TimeUnit.SECONDS)
            .build();

    /** GET request — returns parsed JSONObject */
    public static JSONObject get(String url) throws IOException {
        return execute(new Request.Builder().url(url).build());
    }

    /** POST raw JSON string */
    public static JSONObject postJson(String url, String json) throws IOException {
        RequestBody body = RequestBody.create(json,
                MediaType.parse("application/json; charset=utf-8"));
        Request req = new Request.Builder().url(url).post(body).build();
        return execute(req);
    }

    /** POST form-urlencoded body */
    public static JSONObject postForm(String url, FormBody body) throws IOException {
        Request req = new Request.Builder().url(url).post(body).build();
        return execute(req);
    }

    private static JSONObject execute(Request req) throws IOException {
        try (Response res = client.newCall(req).execute()) {
            if (res.body() == null) throw new IOException("Empty response");
            // The body is read before the status check so a failing status reports the server's
            // text in its message.
            String str = res.body().string();
            if (!res.isSuccessful()) throw new IOException("HTTP " + res.code() + ": " + str);
            try {
                // The top-level value must be an object; a JSON array body also fails here.
                return new JSONObject(str);
            } catch (Exception e) {
                // Parse errors are rewrapped so callers only ever catch IOException.
                throw new IOException("Invalid JSON: " + str, e);
            }
        }
    }
}
