/*
 * Keeps the signed-in user as a single JSON string under one key in a private SharedPreferences
 * file named "auth". save writes that string, getUser parses it back into a UserData, isLoggedIn
 * tests whether the parse succeeds, and logout removes the key.
 */
package com.lannoto.gigsms.auth;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

public class AuthManager {
    private static final String PREFS  = "auth";
    private static final String K_USER = "user_json";

    private final SharedPreferences prefs;

    public AuthManager(Context ctx) {
        // The application context is used, so every instance reads the same "auth" file whatever
        // context is passed in.
        prefs = ctx.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /* ── SAVE user data ── */
    public void save(UserData u) {
        // Null fields are written as "", so every key is always present. If anything throws,
        // nothing is written and the previously stored user stays.
        try {
            JSONObject j = new JSONObject();
            j.put("user_id",    u.userId      != null ? u.userId      : "");
            j.put("userName",   u.userName    != null ? u.userName    : "");
            j.put("fullName",   u.fullName    != null ? u.fullName    : "");
            j.put("userType",   u.userType    != null ? u.userType    : "");
            j.put("schoolCode", u.schoolCode  != null ? u.schoolCode  : "");
            j.put("schoolName", u.schoolName  != null ? u.schoolName  : "");
            j.put("email",      u.email       != null ? u.email       : "");
            j.put("phone",      u.phone       != null ? u.phone       : "");
            j.put("title",      u.title       != null ? u.title       : "");
            j.put("image",      u.image       != null ? u.image       : "");
            j.put("fName",      u.fName       != null ? u.fName       : "");
            j.put("lName",      u.lName       != null ? u.lName       : "");
            j.put("staff_name", u.staffName   != null ? u.staffName   : "");
            j.put("subject1",   u.subject1    != null ? u.subject1    : "");
            j.put("subject2",   u.subject2    != null ? u.subject2    : "");
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so a getUser call right after save already sees the new user.
            prefs.edit().putString(K_USER, j.toString()).apply();
        } catch (Exception ignored) {}
    }

    /* ── GET saved user data ── */
    public UserData getUser() {
        // A null string means no user was ever saved or logout has removed it.
        String json = prefs.getString(K_USER, null);
        if (json == null) return null;
        try {
            JSONObject j = new JSONObject(json);
            UserData u = new UserData();
            // optString gives "" for a missing key, so a parsed user never has null fields. The
            // keys, including user_id and staff_name, must match the ones used in save.
            u.userId     = j.optString("user_id");
            u.userName   = j.optString("userName");
            u.fullName   = j.optString("fullName");
            u.userType   = j.optString("userType");
            u.schoolCode = j.optString("schoolCode");
            u.schoolName = j.optString("schoolName");
            u.email      = j.optString("email");
            u.phone      = j.optString("phone");
            u.title      = j.optString("title");
            u.image      = j.optString("image");
            u.fName      = j.optString("fName");
            u.lName      = j.optString("lName");
            u.staffName  = j.optString("staff_name");
            u.subject1   = j.optString("subject1");
            u.subject2   = j.optString("subject2");
            return u;
        } catch (Exception e) { return null; }
    }

    /* ── CHECK if logged in ── */
    public boolean isLoggedIn() {
        // This returns true whenever the stored string parses as JSON, even if every field is
        // empty.
        return getUser() != null;
    }

    /* ── LOGOUT ── */
    public void logout() {
        // Only the user key is removed, and any other keys in the same file stay.
        prefs.edit().remove(K_USER).apply();
    }

    /* ══════════════════════════════════════
       USER DATA MODEL
       ══════════════════════════════════════ */
    public static class UserData {
        public String userId;
        public String userName;
        public String fullName;
        public String userType;
        public String schoolCode;
        public String schoolName;
        public String email;
        public String phone;
        public String title;
        public String image;
        public String fName;
        public String lName;
        public String staffName;
        public String subject1;
        public String subject2;
    }
}
