/*
 * Signs in, runs Update Data and then drives AoiFragment through AoiActivity and through the
 * shell's AOI tab. The activity test loads Biology Cells for S1 East from the portal and checks
 * the 3.0 limit. It saves on leaving a field and on Save, and syncs. Next it raises the limit with
 * the converter and syncs again, then wipes the local marks and reloads to see the portal's
 * copies. The shell test fills its rows with Load instead of the server button, then saves.
 */
package com.lannoto.gigsms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lannoto.gigsms.AppTestBase;
import com.lannoto.gigsms.R;
import com.lannoto.gigsms.db.AoiRepository;
import com.lannoto.gigsms.db.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 8: AOI marks; AoiActivity and the shell's tab both show AoiFragment. */
@RunWith(RobolectricTestRunner.class)
public class AoiScreensTest extends AppTestBase {

    private void choose(View root) {
        pick(root, R.id.spClass, 1);    // S1
        pick(root, R.id.spStream, 1);   // East
        pick(root, R.id.spSubject, 1);  // Biology, whose chapters come from the store
        // Load stays disabled until a chapter is picked.
        assertFalse(root.findViewById(R.id.btnLoad).isEnabled());
        pick(root, R.id.spChapter, 1);  // Cells
    }

    private static String mark(View root, int row) {
        return ((EditText) inRow(root, row, R.id.etMark)).getText().toString();
    }

    @Test
    public void activityEntersSavesSyncsAndPullsBackMarks() {
        signIn();
        updateData();
        View root = Robolectric.buildActivity(AoiActivity.class).setup().get()
                .findViewById(android.R.id.content);
        TextView max = root.findViewById(R.id.tvMaxInfo);
        // The limit shown before any converter is set.
        assertEquals("📌 Max: 3.0", max.getText().toString());
        choose(root);
        click(root, R.id.btnServer);
        waitFor("students", () -> rowCount(root) == 3);
        pick(root, R.id.spChapter, 2);   // Nutrition picked, not loaded: the rows stay Cells'

        // 3.5 is over 3.0, so the row warns and Sync refuses.
        type(root, 1, R.id.etMark, "3.5", 0);
        assertEquals("max 3.0", ((TextView) inRow(root, 1, R.id.tvWarn)).getText().toString());
        click(root, R.id.btnSync);
        assertEquals("Fix invalid marks first", ShadowToast.getTextOfLatestToast());
        // Blanking the field clears the invalid mark.
        type(root, 1, R.id.etMark, "", 0);
        type(root, 0, R.id.etMark, "2.5", 2);   // leaving the field saves it
        AoiRepository repo = new AoiRepository(DatabaseHelper.getInstance(app));
        // The mark is filed under Cells, the chapter loaded, not Nutrition, the one now picked.
        waitFor("saved on leaving", () ->
                repo.getMarks("S1", "East", "Biology", "Cells", "2024", "I", SCHOOL).size() == 1);
        // 3 equals the limit and is accepted.
        type(root, 2, R.id.etMark, "3", 0);
        click(root, R.id.btnSave);
        // The toast counts all three rows, the blank one included; the sync that follows sends two
        // marks and one blank, all new to the portal.
        waitFor("save", () -> "Saved 3 students".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Inserted: 2\nUpdated: 0\nDeleted: 0\nTotal: 2",
                confirmSync(root, "Sync 2 scores and delete 1 blank marks to server?"));

        EditText converter = root.findViewById(R.id.etConverter);
        converter.requestFocus();
        // Setting the converter to 10 and then moving the focus away raises the limit to 10.0.
        converter.setText("10");
        inRow(root, 2, R.id.etMark).requestFocus();
        assertEquals("📌 Max: 10.0 (raw out of 10)", max.getText().toString());
        type(root, 2, R.id.etMark, "9", 0);
        // 9 is within the new limit, so no warning shows.
        assertFalse(((View) inRow(root, 2, R.id.tvWarn)).isShown());
        // The same two marks and one blank are sent again, but only row 2's changed, from 3 to 9,
        // so the portal counts a single update.
        assertEquals("Inserted: 0\nUpdated: 1\nDeleted: 0\nTotal: 1",
                confirmSync(root, "Sync 2 scores and delete 1 blank marks to server?"));

        click(root, R.id.btnClear);
        assertEquals(0, rowCount(root));
        // Clear also empties the converter.
        assertEquals("", converter.getText().toString());
        DatabaseHelper.getInstance(app).getWritableDatabase().delete("aoi_scores", null, null);
        choose(root);
        click(root, R.id.btnServer);
        waitFor("students", () -> rowCount(root) == 3);
        // After the wipe, these values come from the portal's stored marks.
        assertEquals("2.5", mark(root, 0));
        assertEquals("", mark(root, 1));
        assertEquals("9", mark(root, 2));
    }

    @Test
    public void shellTabLoadsTheRosterFromThePhoneAndSavesAFocusedField() {
        signIn();
        updateData();
        View root = shellTab(R.id.nav_aoi);
        choose(root);
        click(root, R.id.btnLoad);
        waitFor("students", () -> rowCount(root) == 3);
        assertEquals("Achieng Mary", ((TextView) inRow(root, 0, R.id.tvName)).getText().toString());
        type(root, 0, R.id.etMark, "2", 1);     // row 1's field keeps the focus through Save
        click(root, R.id.btnSave);
        waitFor("save", () -> "Saved 3 students".equals(ShadowToast.getTextOfLatestToast()));
        tapThenLeave(root, R.id.btnLoad);
    }
}
