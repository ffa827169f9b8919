package com.lannoto.gigsms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.lannoto.gigsms.auth.AuthManager;
import com.lannoto.gigsms.db.DatabaseHelper;
import com.lannoto.gigsms.net.SyncManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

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
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true); // a tapped phone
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

    /** Opens the shell and taps a bottom tab; returns that tab's view. */
    protected View shellTab(int navItem) {
        MainShellActivity a = Robolectric.buildActivity(MainShellActivity.class).setup().get();
        a.findViewById(navItem).performClick();
        a.getSupportFragmentManager().executePendingTransactions();
        return a.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer).getView();
    }

    /** Waits, without running it, until a thread has posted the app's own work to the main thread. */
    protected static void waitForPost() {
        MessageQueue queue = Looper.getMainLooper().getQueue();
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            synchronized (queue) {
                for (Message m = ReflectionHelpers.getField(queue, "mMessages"); m != null;
                        m = ReflectionHelpers.getField(m, "next"))
                    if (m.getCallback() != null && m.getCallback().getClass().getName().startsWith("com.lannoto"))
                        return;
            }
            if (System.currentTimeMillis() > end) fail("timed out waiting for a post");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Taps a button whose work runs on a thread; once its result is posted, opens the Home tab. */
    protected static void tapThenLeave(View root, int button) {
        click(root, button);
        waitForPost();
        FragmentActivity a = (FragmentActivity) root.getContext();
        a.findViewById(R.id.nav_home).performClick();
        a.getSupportFragmentManager().executePendingTransactions();
        waitFor("the result", () -> true);
    }

    /** Picks an entry as a user does and lets the screen react. */
    protected static void pick(View root, int spinner, int position) {
        ((Spinner) root.findViewById(spinner)).setSelection(position);
        waitFor("selection", () -> true);
    }

    protected static void click(View root, int button) {
        assertTrue(root.findViewById(button).isEnabled());
        root.findViewById(button).performClick();
    }

    /** The view with the given id inside the student list's row. */
    protected static <T extends View> T inRow(View root, int row, int id) {
        RecyclerView rv = root.findViewById(R.id.rvStudents);
        waitFor("row " + row, () -> rv.getLayoutManager().findViewByPosition(row) != null);
        return rv.getLayoutManager().findViewByPosition(row).findViewById(id);
    }

    /** Types into a row's field, then leaves it for another row's, which saves the field. */
    protected static void type(View root, int row, int field, String text, int nextRow) {
        EditText et = inRow(root, row, field);
        et.requestFocus();
        et.setText(text);
        inRow(root, nextRow, field).requestFocus();
    }

    protected static int rowCount(View root) {
        return ((RecyclerView) root.findViewById(R.id.rvStudents)).getAdapter().getItemCount();
    }

    /** Confirms the Sync prompt and returns the result dialog's message. */
    protected static String confirmSync(View root, String prompt) {
        click(root, R.id.btnSync);
        AlertDialog confirm = (AlertDialog) waitForDialog("Confirm Sync");
        assertEquals(prompt, message(confirm));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return message(waitForDialog("✅ Synced"));
    }

    /** Confirms a Sync, then leaves the screen while it runs: no result dialog follows. */
    protected static void syncThenLeave(Activity a) {
        View root = a.findViewById(android.R.id.content);
        click(root, R.id.btnSync);
        ((AlertDialog) waitForDialog("Confirm Sync")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        int shown = ShadowDialog.getShownDialogs().size();
        a.finish();
        waitFor("the sync to end", () -> root.findViewById(R.id.btnSave).isEnabled());
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    protected Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }
}
