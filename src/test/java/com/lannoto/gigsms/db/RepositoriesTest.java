/*
 * Drives five repositories straight against the DatabaseHelper from getInstance, with no screen
 * involved. Each test writes rows, rewrites some of them, then reads back through the query
 * methods. The checks cover a null mark deleting a row, which arguments keep marks apart, an empty
 * stream reading across streams, and replace calls dropping what was stored before. Results are
 * compared as strings of the returned collections, so they also pin down map and list formatting.
 */
package com.lannoto.gigsms.db;

import static org.junit.Assert.assertEquals;

import com.lannoto.gigsms.AppTestBase;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The local marks and rosters that the three marks screens save, delete and read. */
@RunWith(RobolectricTestRunner.class)
public class RepositoriesTest extends AppTestBase {

    private DatabaseHelper h() {
        return DatabaseHelper.getInstance(app);
    }

    @Test
    public void oLevelBlankMarksDeleteWhereverTheRowWasFiled() {
        OLevelRepository repo = new OLevelRepository(h());
        repo.saveScores("S1", "East", "Maths", "2025", "I", "BOT", "X", Arrays.asList(
                new OLevelRepository.ScoreRow("L1", 40), new OLevelRepository.ScoreRow("L2", 50)));
        // L2 gets a null mark filed under West, yet the read below finds East's L2 gone too, so a
        // blank removes the row by the other keys whatever stream it was saved under.
        repo.saveScores("S1", "West", "Maths", "2025", "I", "BOT", "X",
                Arrays.asList(new OLevelRepository.ScoreRow("L2", null)));
        // Same class, subject and term but exam set MOT; East BOT's L1 still reads 40 below, so
        // the exam set keeps marks apart.
        repo.saveScores("S1", "East", "Maths", "2025", "I", "MOT", "X",
                Arrays.asList(new OLevelRepository.ScoreRow("L1", 9)));
        assertEquals("{L1=40}", repo.getMarks("S1", "East", "Maths", "2025", "I", "BOT", "X").toString());
        // Only the last argument differs from the read above, and Y finds nothing, so that
        // argument keeps marks apart as well.
        assertEquals("{}", repo.getMarks("S1", "East", "Maths", "2025", "I", "BOT", "Y").toString());
    }

    @Test
    public void aLevelMarksAreKeptPerSubjectPaperAndExamSet() {
        ALevelRepository repo = new ALevelRepository(h());
        repo.saveScores("S5", "Sci", "2025", "I", "X", Arrays.asList(
                new ALevelRepository.ScoreRow("L1", "BOT", 90.0, "Physics:Paper1"),
                new ALevelRepository.ScoreRow("L1", "EOT", 70.5, "Physics:Paper1"),
                new ALevelRepository.ScoreRow("L1", "BOT", 30.0, "Physics:Paper2")));
        // Blanking L1's EOT mark on Paper1 removes that row alone: Paper1 keeps its BOT 90 and
        // Paper2 its BOT 30.
        repo.saveScores("S5", "Sci", "2025", "I", "X",
                Arrays.asList(new ALevelRepository.ScoreRow("L1", "EOT", null, "Physics:Paper1")));
        assertEquals(1, repo.getScoresForSubject("S5", "Sci", "2025", "I", "X", "Physics:Paper1").size());
        assertEquals(30.0, repo.getScoresForSubject("S5", "Sci", "2025", "I", "X", "Physics:Paper2")
                .get(0).mark, 0);
        // An empty stream matches the rows stored under Sci, giving both remaining marks.
        assertEquals(2, repo.getScores("S5", "", "2025", "I", "X").size());
    }

    @Test
    public void aoiBlankMarksDeleteAndChaptersAreReplaced() {
        AoiRepository repo = new AoiRepository(h());
        Map<String, Double> marks = new HashMap<>();
        marks.put("L1", 2.5);
        marks.put("L2", 3.0);
        repo.saveScores("S1", "East", "Bio", "Cells", "2025", "I", "X", marks);
        // The same map is saved again with L2 now null, so L2's row is deleted while L1's 2.5 is
        // written again unchanged.
        marks.put("L2", null);
        repo.saveScores("S1", "East", "Bio", "Cells", "2025", "I", "X", marks);
        assertEquals("{L1=2.5}", repo.getMarks("S1", "East", "Bio", "Cells", "2025", "I", "X").toString());

        repo.replaceChapters("Bio", Arrays.asList("Nutrition", "Cells"), "X");
        // The second list replaces the first outright, so Nutrition and Cells are gone rather than
        // merged with Genetics.
        repo.replaceChapters("Bio", Arrays.asList("Genetics"), "X");
        assertEquals("[Genetics]", repo.getChapters("Bio", "X").toString());
    }

    @Test
    public void combinationsMatchAnySubjectIgnoringCaseAndRostersSortByName() {
        ALevelCombinationRepository combos = new ALevelCombinationRepository(h());
        combos.replaceAll(Arrays.asList(
                new ALevelCombinationRepository.Combo("L1", "Physics", "Maths", "Chem", "ICT"),
                new ALevelCombinationRepository.Combo("L2", "History", "Lit", "CRE", "Sub Math")), "X");
        // PHYSICS matches L1's first subject and sub math matches L2's fourth, so every subject
        // field is searched without regard to case.
        assertEquals("[L1]", combos.getLinsForSubject("PHYSICS", "X").toString());
        assertEquals("[L2]", combos.getLinsForSubject("sub math", "X").toString());
        // An empty list clears the stored combinations for X.
        combos.replaceAll(Arrays.asList(), "X");
        assertEquals(0, combos.count("X"));

        StudentRepository students = new StudentRepository(h());
        students.upsertAll(Arrays.asList(new StudentRepository.Student("L2", "Zed"),
                new StudentRepository.Student("L1", "Amy")), "S1", "East", "X");
        students.upsertAll(Arrays.asList(new StudentRepository.Student("L3", "Bob")), "S1", "West", "X");
        // Zed was upserted before Amy, yet Amy comes first; Amy leads by both name and LIN, so
        // this does not tell those two orders apart.
        assertEquals("Amy", students.getStudents("S1", "East", "X").get(0).name);
        // The empty stream gathers East's two learners and West's one.
        assertEquals(3, students.getStudents("S1", "", "X").size());
        // The TreeSet sorts the streams, so the order the repository returns them in is not
        // checked.
        assertEquals("[East, West]", new TreeSet<>(students.getPresentStreams("S1", "X")).toString());
    }
}
