/*
 * Drives HomeActivity under Robolectric with a saved user and the PortalStub running. It checks
 * the welcome text, the intents started by the three mark buttons, the Update Data progress and
 * result dialog, the Store Status dialog before and after a sync, and logout while a sync is still
 * running. Each test builds a fresh activity through open(). Background work is awaited with
 * waitFor and waitForDialog from AppTestBase, which turn the main looper while they poll.
 */
package com.lannoto.gigsms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lannoto.gigsms.auth.AuthManager;
import com.lannoto.gigsms.ui.ALevelActivity;
import com.lannoto.gigsms.ui.AoiActivity;
import com.lannoto.gigsms.ui.OLevelActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 10, HomeActivity, opened by an explicit intent, with its Update Data, status and logout. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest extends AppTestBase {

    /**
     * The user must be saved before the build: by the time setup() returns, the welcome text
     * already shows that user's details.
     */
    private HomeActivity open() {
        signIn();
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    @Test
    public void welcomeAndButtonsOpenTheMarkScreens() {
        HomeActivity a = open();
        // The welcome text joins the saved full name, school name, user type and school code, all
        // set by signIn(); a blank line comes before the school lines.
        assertEquals("Welcome,\nAnn Okello\n\n🏫 Demo Secondary School\n👤 staff\n📚 School code: DEMO01",
                ((TextView) a.findViewById(R.id.tvWelcome)).getText().toString());
        // Each click records a started intent on the shadow application, and nextStarted() takes
        // the oldest one off, so each check follows its own click.
        a.findViewById(R.id.btnOLevel).performClick();
        assertEquals(OLevelActivity.class.getName(), nextStarted().getComponent().getClassName());
        a.findViewById(R.id.btnAoi).performClick();
        assertEquals(AoiActivity.class.getName(), nextStarted().getComponent().getClassName());
        a.findViewById(R.id.btnALevel).performClick();
        assertEquals(ALevelActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void updateDataShowsProgressThenTheResult() {
        HomeActivity a = open();
        Button update = a.findViewById(R.id.btnUpdateData);
        update.performClick();
        // These are checked straight after the click, before any looper turn, so the button is
        // disabled and the progress bar shown on the main thread before the sync thread reports
        // anything.
        assertFalse(update.isEnabled());
        assertEquals(View.VISIBLE, a.findViewById(R.id.progress).getVisibility());
        Dialog d = waitForDialog("Update Complete ✅");
        // Every line, the last one included, ends in a newline; the AOI chapter count and the 14
        // students come from the PortalStub's sample school.
        assertEquals("✅ O-Level filters\n✅ A-Level filters\n✅ AOI filters\n📖 AOI chapters: 2 subjects\n"
                + "👨‍🎓 Students refreshed: 14\n", message(d));
        // Once the result is up, the button is usable again with its first label, and the progress
        // bar is GONE rather than INVISIBLE.
        assertTrue(update.isEnabled());
        assertEquals("Update Data", update.getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void showStatusListsWhatIsStored() {
        HomeActivity a = open();
        a.findViewById(R.id.btnShowStatus).performClick();
        Dialog d = waitForDialog("Store Status");
        // Before any sync the store for DEMO01 is empty, so the dialog holds only its header and
        // the prompt to update.
        assertEquals("📦 CentralStore for DEMO01\n\n❌ Nothing stored — tap Update Data", message(d));
        // Dismissed so that the next waitForDialog, which accepts the latest showing dialog with
        // this title, does not match this one.
        d.dismiss();

        // Fills the store by running SyncManager on the test thread, without going through the
        // screen's button.
        updateData();
        a.findViewById(R.id.btnShowStatus).performClick();
        d = waitForDialog("Store Status");
        // Each exam set is shown as its name with its maximum in brackets, followed by a space;
        // chapters are listed only for the first AOI subject.
        assertEquals("📦 CentralStore for DEMO01\n\n"
                + "O-Level:\n  classes: [S1, S2]\n  streams: [East, West]\n  subjects: [Mathematics, English]\n"
                + "  exam sets: BOT(100) MOT(50) \n\n"
                + "A-Level:\n  classes: [S5, S6]\n  streams: [Arts, Sciences]\n"
                + "  subjects: [Mathematics, Physics, History]\n  exam sets: BOT(100) EOT(80) \n\n"
                + "AOI:\n  classes: [S1, S2]\n  subjects: [Biology, Chemistry]\n"
                + "  chapters (first subject): Biology → [Cells, Nutrition]\n", message(d));
    }

    @Test
    public void logoutClearsTheUserAndOpensLogin() {
        HomeActivity a = open();
        Button update = a.findViewById(R.id.btnUpdateData);
        update.performClick();   // the sync is still running at logout
        // Logout is tapped while the sync thread started by the click above is still working.
        a.findViewById(R.id.btnLogout).performClick();
        assertTrue(a.isFinishing());
        assertNull(new AuthManager(app).getUser());
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The button is enabled again only when the sync's completion reaches the main thread, so
        // this waits for the sync to end.
        waitFor("the sync to end", update::isEnabled);
        assertNull(ShadowDialog.getLatestDialog());   // no result on the closed screen
    }
}
