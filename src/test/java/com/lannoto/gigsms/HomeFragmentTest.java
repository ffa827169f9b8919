/*
 * Exercises the shell's Home tab and the app update offer. Update Data must fill CentralStore and
 * the student database from the PortalStub and sum the result up in a dialog. The update check
 * must stay silent on a screen that finished before it answered. A newer version must offer a
 * DownloadManager download; when that completes, it either opens the unknown-sources setting or
 * starts the package installer. The test completes each download by hand: it writes the file
 * itself and broadcasts ACTION_DOWNLOAD_COMPLETE.
 */
package com.lannoto.gigsms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lannoto.gigsms.data.CentralStore;
import com.lannoto.gigsms.db.DatabaseHelper;
import com.lannoto.gigsms.db.StudentRepository;
import com.lannoto.gigsms.net.UpdateChecker;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

/** The shell's Home tab: Update Data (job 3) and the app update offer (job 6). */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest extends AppTestBase {

    private MainShellActivity open() {
        signIn();
        return Robolectric.buildActivity(MainShellActivity.class).setup().get();
    }

    @Test
    public void updateDataStoresThePortalsDataAndSumsItUp() {
        MainShellActivity a = open();
        assertEquals("Welcome,\nAnn Okello\n\n🏫 Demo Secondary School\n📚 DEMO01",
                ((TextView) a.findViewById(R.id.tvWelcome)).getText().toString());
        a.findViewById(R.id.btnUpdateData).performClick();
        TextView title = a.findViewById(R.id.tvSyncTitle);
        // The title is already set when the click returns, before the sync thread has posted
        // anything.
        assertEquals("Updating Data...", title.getText().toString());
        assertTrue(title.isShown());

        Dialog d = waitForDialog("Update Complete ✅");
        assertEquals("✅ O-Level\n✅ A-Level\n✅ AOI\nStudents: 14", message(d));
        // It is the title's parent panel, not just the title, that is hidden when the result
        // dialog shows.
        assertEquals(View.GONE, ((View) title.getParent()).getVisibility());

        // Reads the stored data directly, to check what was kept and not only what the dialog
        // reports.
        CentralStore.SchoolFilters sf = new CentralStore(app).get(SCHOOL);
        assertEquals("[S1, S2]", sf.oLevel.classes.toString());
        assertEquals("[Cells, Nutrition]", sf.aoiChapters.get("Biology").toString());
        // getInstance returns the process-wide helper, which AppTestBase closes and clears after
        // each test.
        StudentRepository students = new StudentRepository(DatabaseHelper.getInstance(app));
        assertEquals(14, students.countStudents(SCHOOL));
        // The first student stored for the A-Level class S5 Sciences is expected to carry this
        // name.
        assertEquals("Mukasa Ivan", students.getStudents("S5", "Sciences", SCHOOL).get(0).name);
    }

    @Test
    public void noUpdatePromptOnAScreenLeftBeforeTheCheckAnswers() {
        signIn();
        HomeActivity a = Robolectric.buildActivity(HomeActivity.class).setup().get();
        UpdateChecker.checkAndPrompt(a);
        // Waits until the check's thread has posted its answer to the main queue, but does not run
        // it yet.
        waitForPost();   // the answer
        // The activity finishes first; the looper turn below then runs the posted answer, and no
        // dialog may appear.
        a.finish();
        waitFor("the answer", () -> true);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void newerVersionOffersTheUpdateThenInstallsIt() throws Exception {
        MainShellActivity a = open();
        Button offer = a.findViewById(R.id.btnUpdateApp);
        // The offer appears only once the update check answers from its thread, so the looper is
        // turned until the button is shown.
        waitFor("update offer", offer::isShown);
        assertEquals("⬇️ Update App (v1.1)", offer.getText().toString());

        offer.performClick();
        DownloadManager dm = (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager sdm = shadowOf(dm);
        assertEquals(1, sdm.getRequestCount());
        // ShadowDownloadManager numbers requests from 0, so the first download is 0 and the
        // second, further down, is 1.
        long id = 0; // the host numbers downloads from 0
        DownloadManager.Request req = sdm.getRequest(id);
        assertEquals("https://updates.example/app/gigsms-1.1.apk", shadowOf(req).getUri().toString());

        // The download manager writes the file, then broadcasts its completion.
        File apk = new File(a.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "gigsms-1.1.apk");
        // The shadow download manager writes nothing, so the test creates the file under the name
        // the app expects before it reports completion.
        try (RandomAccessFile f = new RandomAccessFile(apk, "rw")) { f.setLength(200_000); }
        complete(id);
        Intent settings = nextStarted();
        // Package installs are not yet allowed, so completion sends the user to the setting that
        // allows them for this package.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.lannoto.gigsms", settings.getDataString());

        // Once installs are allowed, a second tap starts a second download, which gets id 1.
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        offer.performClick();
        try (RandomAccessFile f = new RandomAccessFile(apk, "rw")) { f.setLength(200_000); }
        complete(1);
        Intent install = nextStarted();
        assertNotNull(install);
        // The install intent is a VIEW of the APK type, served through the app's FileProvider
        // authority.
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.lannoto.gigsms.fileprovider", install.getData().getAuthority());
    }

    /**
     * The broadcast is limited to the app's package; one waitFor turn of the main looper then
     * delivers it to the receiver.
     */
    private void complete(long id) {
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .setPackage(app.getPackageName()).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        waitFor("broadcast", () -> true);
    }
}
