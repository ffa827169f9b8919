package com.lannoto.gigsms;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.lannoto.gigsms.auth.AuthManager;
import com.lannoto.gigsms.db.DatabaseHelper;
import com.lannoto.gigsms.net.SyncManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import portal.PortalStub;

/** Shared set-up: the portal stand-in, the sample staff account and waits for background work. */
public abstract class AppTestBase {

    protected static final String SCHOOL = "DEMO01";
    protected Application app;

    @Before
    public void startPortal() throws Exception {
        PortalStub.start();
        PortalStub.reset();
        app = RuntimeEnvironment.getApplication();
    }

    /** The helper is a process-wide singleton; each test has a fresh application and database. */
    @After
    public void dropDatabase() throws Exception {
        Field f = DatabaseHelper.class.getDeclaredField("instance");
        f.setAccessible(true);
        DatabaseHelper h = (DatabaseHelper) f.get(null);
        if (h != null) h.close();
        f.set(null, null);
    }

    /** Saves the stand-in's sample teacher as LoginActivity does after a good login. */
    protected AuthManager.UserData signIn() {
        AuthManager.UserData u = new AuthManager.UserData();
        u.userName = "teacher";
        u.fullName = "Ann Okello";
        u.userType = "staff";
        u.schoolCode = SCHOOL;
        u.schoolName = "Demo Secondary School";
        new AuthManager(app).save(u);
        return u;
    }

    /** Runs Update Data against the stand-in on this thread. */
    protected SyncManager.SyncResult updateData() {
        SyncManager.SyncResult[] out = new SyncManager.SyncResult[1];
        new SyncManager(app, SCHOOL).runAll(new SyncManager.ProgressListener() {
            @Override public void onProgress(int step, int total, String message) {}
            @Override public void onComplete(SyncManager.SyncResult r) { out[0] = r; }
        });
        return out[0];
    }

    /** Runs the main looper until the condition holds; the app's network work runs on threads. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // frames need the clock to move
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    protected static Dialog waitForDialog(String title) {
        waitFor("dialog " + title, () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && title.equals(text(d, androidx.appcompat.R.id.alertTitle,
                    d.getContext().getResources().getIdentifier("alertTitle", "id", "android")));
        });
        return ShadowDialog.getLatestDialog();
    }

    /** The text of the first of the given views that the dialog has (framework or AppCompat). */
    protected static String text(Dialog d, int... ids) {
        for (int id : ids) {
            TextView t = d.findViewById(id);
            if (t != null) return t.getText().toString();
        }
        return null;
    }

    protected static String message(Dialog d) {
        return text(d, android.R.id.message);
    }

    protected Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }
}
