/*
 * Signs in, runs Update Data and drives the same round trip through OLevelActivity and through the
 * shell's O-Level tab. A separate test checks that without stored filters both load buttons stay
 * off. The round trip loads S1 East Mathematics MOT from the portal, tests the limit of 50 and a
 * fractional mark, and saves on leaving a field and on Save. It syncs twice, the second time with
 * an update and a delete. Last it wipes the local table and reloads to get the portal's copies.
 */
package com.lannoto.gigsms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lannoto.gigsms.AppTestBase;
import com.lannoto.gigsms.R;
import com.lannoto.gigsms.db.DatabaseHelper;
import com.lannoto.gigsms.db.OLevelRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 7: O-Level marks, in its own activity and in the shell's tab (the same code). */
@RunWith(RobolectricTestRunner.class)
public class OLevelScreensTest extends AppTestBase {

    @Test
    public void activityEntersSavesSyncsAndPullsBackMarks() {
        signIn();
        updateData();
        OLevelActivity a = Robolectric.buildActivity(OLevelActivity.class).setup().get();
        roundTrip(a.findViewById(android.R.id.content));
        syncThenLeave(a);
    }

    @Test
    public void shellTabEntersSavesSyncsAndPullsBackMarks() {
        signIn();
        updateData();
        View root = shellTab(R.id.nav_olevel);
        roundTrip(root);
        tapThenLeave(root, R.id.btnLoad);
    }

    @Test
    public void withoutStoredFiltersNothingCanBeLoaded() {
        signIn();
        OLevelActivity a = Robolectric.buildActivity(OLevelActivity.class).setup().get();
        assertEquals("No O-Level filters. Run Update Data first.", ShadowToast.getTextOfLatestToast());
        // No Update Data ran, so there are no O-Level filters and neither Load nor the server
        // button can be used.
        assertFalse(a.findViewById(R.id.btnLoad).isEnabled());
        assertFalse(a.findViewById(R.id.btnServer).isEnabled());
    }

    private void choose(View root) {
        pick(root, R.id.spClass, 1);    // S1
        pick(root, R.id.spStream, 1);   // East
        pick(root, R.id.spSubject, 1);  // Mathematics
        // Load stays off until an exam set is picked.
        assertFalse(root.findViewById(R.id.btnLoad).isEnabled());
        pick(root, R.id.spType, 2);     // MOT, out of 50
        // MOT's limit of 50 is the out-of value Update Data stored for it.
        assertEquals("📌 Max: 50", ((TextView) root.findViewById(R.id.tvMaxMark)).getText().toString());
    }

    private void roundTrip(View root) {
        choose(root);
        click(root, R.id.btnServer);
        waitFor("students", () -> rowCount(root) == 3);
        pick(root, R.id.spSubject, 2);   // English picked, not loaded: the rows stay Mathematics'
        TextView count = root.findViewById(R.id.tvScoreCount);
        // No marks are entered yet, so none of the three rows counts.
        assertEquals("📊 Scores: 0 / 3", count.getText().toString());

        type(root, 1, R.id.etMark, "51", 0);
        TextView warn = inRow(root, 1, R.id.tvWarn);
        assertTrue(warn.isShown());
        assertEquals("max 50", warn.getText().toString());
        click(root, R.id.btnSave);
        assertEquals("Fix invalid marks first", ShadowToast.getTextOfLatestToast());
        // 7.5 is under 50 yet still warns, so a fractional mark is rejected even inside the limit.
        type(root, 1, R.id.etMark, "7.5", 0);
        assertTrue(((View) inRow(root, 1, R.id.tvWarn)).isShown());
        // Blanking the field removes the warning.
        type(root, 1, R.id.etMark, "", 0);
        assertFalse(((View) inRow(root, 1, R.id.tvWarn)).isShown());

        type(root, 0, R.id.etMark, "45", 2);   // leaving the field saves it
        OLevelRepository repo = new OLevelRepository(DatabaseHelper.getInstance(app));
        waitFor("saved on leaving", () ->
                repo.getMarks("S1", "East", "Mathematics", "2024", "I", "MOT", SCHOOL).size() == 1);
        // 50 equals the limit and is accepted.
        type(root, 2, R.id.etMark, "50", 0);
        // Only filled rows count: row 0's 45 and row 2's 50.
        assertEquals("📊 Scores: 2 / 3", count.getText().toString());
        click(root, R.id.btnSave);
        waitFor("save", () -> "Saved 3 students".equals(ShadowToast.getTextOfLatestToast()));
        // Blank row 1 leaves no stored mark, and the TreeMap fixes the key order of the compared
        // string.
        assertEquals("{L1001=45, L1003=50}", new java.util.TreeMap<>(
                repo.getMarks("S1", "East", "Mathematics", "2024", "I", "MOT", SCHOOL)).toString());

        // The portal held none of these, so both marks are inserted and the blank deletes nothing.
        assertEquals("Inserted: 2\nUpdated: 0\nDeleted: 0\nTotal: 2",
                confirmSync(root, "Sync 2 scores and delete 1 blank marks to server?"));
        // The sync marks both sent rows as synced in the local exam_scores table.
        try (Cursor c = DatabaseHelper.getInstance(app).getReadableDatabase()
                .rawQuery("SELECT COUNT(*) FROM exam_scores WHERE synced = 1", null)) {
            c.moveToFirst();
            assertEquals(2, c.getInt(0));
        }

        type(root, 0, R.id.etMark, "", 2);     // blanked, then sent as a delete
        type(root, 2, R.id.etMark, "48", 0);
        // Row 2 changes from 50 to 48 and row 0's 45 is removed from the portal, while row 1,
        // never posted, adds nothing to Deleted.
        assertEquals("Inserted: 0\nUpdated: 1\nDeleted: 1\nTotal: 2",
                confirmSync(root, "Sync 1 scores and delete 2 blank marks to server?"));

        click(root, R.id.btnClear);
        assertEquals(0, rowCount(root));
        // another phone: nothing local, the marks come back from the portal
        DatabaseHelper.getInstance(app).getWritableDatabase().delete("exam_scores", null, null);
        choose(root);
        click(root, R.id.btnServer);
        waitFor("students", () -> rowCount(root) == 3);
        assertEquals("48", ((EditText) inRow(root, 2, R.id.etMark)).getText().toString());
        assertEquals("", ((EditText) inRow(root, 0, R.id.etMark)).getText().toString());
        // Only row 2 comes back with a mark.
        assertEquals("📊 Scores: 1 / 3", count.getText().toString());
    }
}
