/*
 * Drives LoginActivity against the PortalStub. Good credentials must save the user and open
 * MainShellActivity. A wrong password or an unreachable portal must leave the form open with a
 * toast. A blank field is refused at once, and a saved user skips the form. typeAndLogin fills the
 * form and taps Login without waiting, because the login request runs on a thread.
 */
package com.lannoto.gigsms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.lannoto.gigsms.auth.AuthManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import portal.PortalStub;

/** Job 1: sign in against the portal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends AppTestBase {

    private LoginActivity typeAndLogin(String school, String user, String pass) {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.etSchool)).setText(school);
        ((EditText) a.findViewById(R.id.etUser)).setText(user);
        ((EditText) a.findViewById(R.id.etPass)).setText(pass);
        a.findViewById(R.id.btnLogin).performClick();
        return a;
    }

    @Test
    public void goodCredentialsSaveTheUserAndOpenTheShell() {
        // The school code is typed with spaces around it; the saved code below is expected without
        // them.
        LoginActivity a = typeAndLogin(" DEMO01 ", "teacher", "demo123");
        // The activity finishes only after the portal's answer has been handled on the main
        // thread.
        waitFor("login", a::isFinishing);
        assertEquals(MainShellActivity.class.getName(), nextStarted().getComponent().getClassName());
        AuthManager.UserData u = new AuthManager(app).getUser();
        assertEquals("Ann Okello", u.fullName);
        assertEquals("DEMO01", u.schoolCode);
        assertEquals("Demo Secondary School", u.schoolName);
        // The user id comes from the portal's answer; typing on the form never supplies it.
        assertEquals("7", u.userId);
        assertEquals("Welcome Ann Okello", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wrongPasswordShowsThePortalsMessage() {
        LoginActivity a = typeAndLogin("DEMO01", "teacher", "wrong");
        // Waits for any toast, then checks that its text is the message the portal sent.
        waitFor("toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Invalid credentials", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        assertTrue(a.findViewById(R.id.btnLogin).isEnabled());
        assertNull(new AuthManager(app).getUser());
    }

    @Test
    public void unreachablePortalStaysOnLogin() throws Exception {
        // Restarted in finally, so the portal is back even when an assertion fails.
        PortalStub.stop();
        try {
            LoginActivity a = typeAndLogin("DEMO01", "teacher", "demo123");
            waitFor("toast", () -> ShadowToast.getTextOfLatestToast() != null);
            // A failed connection is shown as "Network: " followed by the error text.
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Network: "));
            assertFalse(a.isFinishing());
            assertNull(nextStarted());
        } finally {
            PortalStub.start();
        }
    }

    @Test
    public void blankFieldAsksToFillAllFields() {
        LoginActivity a = typeAndLogin("DEMO01", "teacher", "");
        // Checked without waiting: the toast is shown during the click, before any request is
        // made.
        assertEquals("Fill all fields", ShadowToast.getTextOfLatestToast());
        assertTrue(a.findViewById(R.id.btnLogin).isEnabled());
    }

    @Test
    public void savedUserSkipsLogin() {
        signIn();
        // The saved user is found during setup(), so the activity is finishing before the form is
        // ever used.
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(a.isFinishing());
        assertEquals(MainShellActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
