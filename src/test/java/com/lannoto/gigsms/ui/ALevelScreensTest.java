/*
 * Runs one round trip on both ALevelActivity and the shell's A-Level tab, after signing in and
 * running Update Data. The round trip checks the per-exam-set header, then loads S5 Sciences
 * Physics Paper1 from the portal in strict mode. It rejects an over-limit mark, saves on leaving a
 * field and on Save, and syncs. Finally it clears the screen, wipes the local scores and reloads
 * all learners, so the marks shown come back from the portal.
 */
package com.lannoto.gigsms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lannoto.gigsms.AppTestBase;
import com.lannoto.gigsms.R;
import com.lannoto.gigsms.db.ALevelRepository;
import com.lannoto.gigsms.db.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 9: A-Level marks, one column per exam set, in its own activity and in the shell's tab. */
@RunWith(RobolectricTestRunner.class)
public class ALevelScreensTest extends AppTestBase {

    @Test
    public void activityEntersSavesSyncsAndPullsBackMarks() {
        signIn();
        updateData();
        ALevelActivity a = Robolectric.buildActivity(ALevelActivity.class).setup().get();
        roundTrip(a.findViewById(android.R.id.content));
        syncThenLeave(a);
    }

    @Test
    public void shellTabEntersSavesSyncsAndPullsBackMarks() {
        signIn();
        updateData();
        View root = shellTab(R.id.nav_alevel);
        roundTrip(root);
        tapThenLeave(root, R.id.btnLoad);
    }

    private static void choose(View root) {
        pick(root, R.id.spClass, 1);    // S5
        pick(root, R.id.spStream, 2);   // Sciences
        pick(root, R.id.spSubject, 2);  // Physics
        pick(root, R.id.spPaper, 1);    // Paper1
    }

    /**
     * Each row holds one cell per header column, so column 1 is the EOT cell whose header reads
     * /80.
     */
    private static EditText cell(View root, int row, int column) {
        ViewGroup cells = inRow(root, row, R.id.cellsContainer);
        return cells.getChildAt(column).findViewById(R.id.etColMark);
    }

    private static void type(View root, int row, int column, String text) {
        EditText et = cell(root, row, column);
        et.requestFocus();
        et.setText(text);
        // Moving the focus to a cell in another row makes the typed cell lose focus, which is when
        // the screen checks and saves it; row 0 hands the focus to row 1, any other row to row 0.
        cell(root, row == 0 ? 1 : 0, 0).requestFocus();
    }

    private void roundTrip(View root) {
        ViewGroup header = root.findViewById(R.id.headerCellsContainer);
        assertEquals(2, header.getChildCount());
        // The second header is EOT, out of 80 as stored by Update Data.
        assertEquals("EOT", ((TextView) header.getChildAt(1).findViewById(R.id.tvHeaderName)).getText());
        assertEquals("/80", ((TextView) header.getChildAt(1).findViewById(R.id.tvHeaderMax)).getText());
        TextView strict = root.findViewById(R.id.tvStrict);
        assertEquals("🔒 Strict", strict.getText().toString());

        choose(root);
        click(root, R.id.btnServer);
        // Strict mode loads only learners whose combination includes Physics, hence two rows.
        waitFor("students", () -> rowCount(root) == 2);   // L5003 does not take Physics
        pick(root, R.id.spPaper, 2);   // Paper2 picked, not loaded: the rows stay Paper1's
        assertEquals("Mukasa Ivan", ((TextView) inRow(root, 0, R.id.tvName)).getText().toString());

        // 81 in the EOT column is over its maximum of 80, so the cell warns and Save refuses.
        type(root, 0, 1, "81");
        TextView warn = ((ViewGroup) inRow(root, 0, R.id.cellsContainer)).getChildAt(1)
                .findViewById(R.id.tvColWarn);
        assertTrue(warn.isShown());
        assertEquals("max 80", warn.getText().toString());
        click(root, R.id.btnSave);
        assertEquals("Fix invalid marks first", ShadowToast.getTextOfLatestToast());
        type(root, 0, 1, "75");
        type(root, 0, 0, "90");   // leaving the field saves it, under subject:paper
        ALevelRepository repo = new ALevelRepository(DatabaseHelper.getInstance(app));
        // Both of row 0's marks, 75 EOT and 90 BOT, are filed under Paper1, the paper that was
        // loaded, though Paper2 is now picked.
        waitFor("saved on leaving", () -> repo.getScoresForSubject("S5", "Sciences", "2024", "I", SCHOOL,
                "Physics:Paper1").size() == 2);
        click(root, R.id.btnSave);
        // The count is 4 because every cell of both loaded rows is saved, the blank ones included;
        // the sync then sends the two filled marks and two blanks, and the portal, holding nothing
        // yet, inserts two and deletes none.
        waitFor("save", () -> "Saved 4 marks".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Inserted: 2\nUpdated: 0\nDeleted: 0\nTotal: 2",
                confirmSync(root, "Sync 2 scores and delete 2 blank marks to server?"));

        // Switching to All drops the combination filter, so the reload finds three learners.
        strict.performClick();
        assertEquals("🔓 All", strict.getText().toString());
        click(root, R.id.btnClear);
        assertEquals(0, rowCount(root));
        // With the local scores gone, the marks shown after reloading can only come from the
        // portal.
        DatabaseHelper.getInstance(app).getWritableDatabase().delete("a_level_exam_scores", null, null);
        choose(root);
        click(root, R.id.btnServer);
        waitFor("all students", () -> rowCount(root) == 3);
        assertEquals("90", cell(root, 0, 0).getText().toString());
        assertEquals("75", cell(root, 0, 1).getText().toString());
        assertEquals("", cell(root, 1, 0).getText().toString());
    }
}
