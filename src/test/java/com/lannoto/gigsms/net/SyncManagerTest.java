/*
 * Runs SyncManager.runAll for a school against the in-process portal and checks the SyncResult it
 * reports, plus what reached the repositories and CentralStore. The run helper records each
 * progress step and can stop the portal at a chosen step. The steps after that point then fail to
 * connect, while the earlier ones have already saved. Stopping the portal is undone in a finally
 * block so later tests still reach it.
 */
package com.lannoto.gigsms.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lannoto.gigsms.AppTestBase;
import com.lannoto.gigsms.data.CentralStore;
import com.lannoto.gigsms.db.ALevelCombinationRepository;
import com.lannoto.gigsms.db.ALevelRepository;
import com.lannoto.gigsms.db.AoiRepository;
import com.lannoto.gigsms.db.DatabaseHelper;
import com.lannoto.gigsms.db.OLevelRepository;
import com.lannoto.gigsms.db.StudentRepository;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import portal.PortalStub;

/** The seven steps of Update Data: what each saves, and how a failing step is contained. */
@RunWith(RobolectricTestRunner.class)
public class SyncManagerTest extends AppTestBase {

    /**
     * Passing 0 never stops the portal, because steps are numbered from 1. The result is read from
     * out right after runAll returns, so it is null unless onComplete was called before then.
     */
    private SyncManager.SyncResult run(String school, int stopPortalAtStep) {
        SyncManager.SyncResult[] out = new SyncManager.SyncResult[1];
        List<Integer> steps = new ArrayList<>();
        new SyncManager(app, school).runAll(new SyncManager.ProgressListener() {
            @Override public void onProgress(int step, int total, String message) {
                steps.add(step);
                assertEquals(7, total);
                if (step == stopPortalAtStep) PortalStub.stop();
            }
            @Override public void onComplete(SyncManager.SyncResult r) { out[0] = r; }
        });
        // All seven steps report progress even after the portal stops, so a failing step does not
        // end the run.
        assertEquals("[1, 2, 3, 4, 5, 6, 7]", steps.toString());
        return out[0];
    }

    @Test
    public void everyStepSavesWhatThePortalGave() {
        SyncManager.SyncResult r = run(SCHOOL, 0);
        assertTrue(r.success);
        assertTrue(r.oLevelOk && r.aLevelOk && r.aoiOk);
        assertEquals(2, r.aoiChaptersCount);
        assertEquals(14, r.studentsUpdated);
        assertEquals(6, r.alevelCombosUpdated);

        DatabaseHelper h = DatabaseHelper.getInstance(app);
        assertEquals(50, new OLevelRepository(h).getExamSetOutOf("MOT", SCHOOL, -1));
        // The TreeMap sorts the exam sets so the compared string does not depend on the map's
        // order.
        assertEquals("{BOT=100, EOT=80}", new java.util.TreeMap<>(new ALevelRepository(h).getOutOfMap(SCHOOL)).toString());
        assertEquals("[Acids, Matter]", new AoiRepository(h).getChapters("Chemistry", SCHOOL).toString());
        // Lower-case physics still finds three LINs, matching case-insensitively.
        assertEquals(3, new ALevelCombinationRepository(h).getLinsForSubject("physics", SCHOOL).size());
        // the sweep files each roster under its own class and stream
        StudentRepository students = new StudentRepository(h);
        assertEquals("[S1, S2, S5, S6]", students.getDistinctClasses(SCHOOL).toString());
        assertEquals(2, students.getStudents("S1", "West", SCHOOL).size());
        assertEquals(3, students.getStudents("S1", "East", SCHOOL).size());
    }

    @Test
    public void aFailingStepIsRecordedAndTheOthersStillSave() throws Exception {
        try {
            // The portal stops as step 3 reports progress: the O-Level and A-Level filters are
            // already stored, while AOI and the combinations fail and no roster is saved.
            SyncManager.SyncResult r = run(SCHOOL, 3);
            assertFalse(r.success);
            assertTrue(r.oLevelOk && r.aLevelOk);
            assertFalse(r.aoiOk);
            assertEquals(0, r.studentsUpdated);
            assertEquals(2, r.errors.size());
            // The actual message is passed as the assertion message so a failure shows it.
            assertTrue(r.errors.get(0), r.errors.get(0).startsWith("AOI: Failed to connect"));
            assertTrue(r.errors.get(1).startsWith("A-Level combinations: "));
            CentralStore.SchoolFilters sf = new CentralStore(app).get(SCHOOL);
            assertNotNull(sf.oLevel);
            assertNotNull(sf.aLevel);
            assertNull(sf.aoi);
        } finally {
            // stop left the server field null, so start binds a fresh portal for the tests that
            // follow.
            PortalStub.start();
        }
    }

    @Test
    public void anUnknownSchoolStoresNothing() {
        SyncManager.SyncResult r = run("NOPE", 0);
        assertFalse(r.success);
        // The portal answers Unknown school to every call for NOPE; four steps record an invalid
        // response and no filters are stored for it.
        assertEquals("[O-Level: invalid response, A-Level: invalid response, AOI: invalid response, "
                + "A-Level combinations: invalid response]", r.errors.toString());
        assertNull(new CentralStore(app).get("NOPE"));
        assertEquals(0, r.studentsUpdated);
    }
}
