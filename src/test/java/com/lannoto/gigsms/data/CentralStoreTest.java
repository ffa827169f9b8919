/*
 * Checks CentralStore's JSON store in SharedPreferences. Each save replaces one section for one
 * school and leaves the other sections alone. AOI chapters are keyed by school and subject. Exam
 * sets parse from either field name, and a missing or unreadable mark becomes 100. Text that is
 * not JSON reads as an empty store.
 */
package com.lannoto.gigsms.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CentralStoreTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final CentralStore store = new CentralStore(ctx);

    @Test
    public void eachSaveReplacesOneSectionOfOneSchool() {
        CentralStore.OLevelBlock ol = new CentralStore.OLevelBlock();
        // The blank and null class names are expected to be dropped, leaving "[S1, S2]".
        ol.classes = Arrays.asList("S1", "", null, "S2");
        ol.examSets.add(new CentralStore.ExamSet("BOT", 60));
        store.saveOLevelBlock("A", ol);
        CentralStore.ALevelBlock al = new CentralStore.ALevelBlock();
        // A null maximum is expected to read back as 100.
        al.examMaxMarks.put("EOT", null);
        store.saveALevelBlock("A", al);
        store.saveAoiChapters("A", "Biology", Arrays.asList("Cells"));
        store.saveAoiChapters("A", "Chemistry", Arrays.asList("Matter"));
        // Same subject under another school, to show that chapters are kept apart by school.
        store.saveAoiChapters("B", "Biology", Arrays.asList("Other"));

        CentralStore.SchoolFilters a = store.get("A");
        assertEquals("[S1, S2]", a.oLevel.classes.toString());
        assertEquals("BOT", a.oLevel.examSets.get(0).name);
        assertEquals(60, a.oLevel.examSets.get(0).outOf);
        assertEquals(Integer.valueOf(100), a.aLevel.examMaxMarks.get("EOT"));
        // Chapters were saved, but no AOI block was, so aoi stays null.
        assertNull(a.aoi);
        assertEquals("[Cells]", store.getAoiChapters("A", "Biology").toString());
        assertEquals("[Matter]", store.getAoiChapters("A", "Chemistry").toString());
        assertEquals("[Other]", store.getAoiChapters("B", "Biology").toString());
        // An unknown school gives an empty list, not null.
        assertEquals("[]", store.getAoiChapters("C", "Biology").toString());
    }

    @Test
    public void examSetsParseUnderEitherNameAndBadTextReadsAsNothing() {
        // The first set is named under "name" and has no out_of; the second uses "exam_set" and a
        // non-numeric out_of, and both give 100.
        ctx.getSharedPreferences("filters_central", Context.MODE_PRIVATE).edit().putString("store_json",
                "{\"A\":{\"a_level\":{\"exam_sets\":[{\"name\":\"MID\"},{\"exam_set\":\"EOT\",\"out_of\":\"x\"}]}}}")
                .commit();
        CentralStore.ALevelBlock al = store.get("A").aLevel;
        assertEquals("MID", al.examSets.get(0).examSet);
        assertEquals(100, al.examSets.get(0).outOf);
        assertEquals(100, al.examSets.get(1).outOf);
        // A school missing from the stored JSON reads as null.
        assertNull(store.get("B"));

        ctx.getSharedPreferences("filters_central", Context.MODE_PRIVATE).edit()
                .putString("store_json", "not json").commit();
        assertNull(store.get("A"));
        // Unparsable text reads as an empty root object, so get() finds no school.
        assertEquals(0, store.readRoot().length());
    }
}
