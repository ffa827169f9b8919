/*
 * Checks AuthManager's saved user. Fields that were never set read back as empty strings, and
 * logout clears the login. A stored value that is not valid JSON counts as logged out.
 */
package com.lannoto.gigsms.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AuthManagerTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void savedUserReadsBackWithBlanksForMissingFields() {
        AuthManager auth = new AuthManager(ctx);
        assertFalse(auth.isLoggedIn());
        AuthManager.UserData u = new AuthManager.UserData();
        u.userId = "7";
        u.staffName = "Ann Okello";
        auth.save(u);
        // A second AuthManager reads the user back from preferences, so this checks what was
        // stored rather than an object in memory.
        AuthManager.UserData back = new AuthManager(ctx).getUser();
        assertEquals("7", back.userId);
        assertEquals("Ann Okello", back.staffName);
        assertEquals("", back.schoolCode);
        assertTrue(auth.isLoggedIn());
        auth.logout();
        assertFalse(auth.isLoggedIn());
    }

    @Test
    public void unreadableSavedUserCountsAsLoggedOut() {
        // Writes a truncated JSON value straight into the "auth" preferences; commit() stores it
        // before the check runs.
        ctx.getSharedPreferences("auth", Context.MODE_PRIVATE).edit().putString("user_json", "{").commit();
        assertFalse(new AuthManager(ctx).isLoggedIn());
    }
}
