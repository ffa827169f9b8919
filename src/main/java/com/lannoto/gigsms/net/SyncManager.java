/*
 * Pulls a school's filter lists, AOI chapters, student rosters and A-Level combinations from the
 * portal API and writes them to the central store and local repositories. runAll walks seven fixed
 * steps in order, each in its own try block, reporting progress before each one and collecting
 * failures as text in a SyncResult passed to onComplete. Later steps read back what earlier ones
 * saved: AOI chapters take their subjects from the store after step 3, and the student sweep
 * builds class/stream pairs and sample query values from the whole stored filter set. Every
 * network call blocks the calling thread.
 */
package com.lannoto.gigsms.net;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.lannoto.gigsms.data.CentralStore;
import com.lannoto.gigsms.db.ALevelCombinationRepository;
import com.lannoto.gigsms.db.ALevelRepository;
import com.lannoto.gigsms.db.AoiRepository;
import com.lannoto.gigsms.db.DatabaseHelper;
import com.lannoto.gigsms.db.OLevelRepository;
import com.lannoto.gigsms.db.StudentRepository;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Robust sync that never lets one failure block another.
 * Every fetch is wrapped independently — a bad AOI response
 * won't prevent O-Level / A-Level from saving, and vice versa.
 *
 * Steps:
 *  1. O-Level filters   → save to central store + repo
 *  2. A-Level filters   → save to central store + repo
 *  3. AOI filters       → save to central store
 *  4. AOI chapters      → for each subject, save to central store
 *  5. Students          → fetch from student APIs, save to repo
 *  6. A-Level combinations → save to repo
 *  7. Done
 */
public class SyncManager {

    private static final String TAG = "SyncManager";

    private final Context ctx;
    private final String  schoolCode;

    private final CentralStore              store;
    private final DatabaseHelper            helper;
    private final OLevelRepository          oLevelRepo;
    private final ALevelRepository          aLevelRepo;
    private final AoiRepository             aoiRepo;
    private final StudentRepository         studentRepo;
    private final ALevelCombinationRepository combosRepo;

    /**
     * During runAll, onProgress fires seven times with steps 1 to 7 and a total of 7, then
     * onComplete fires once with the finished result, all on the caller's thread.
     */
    public interface ProgressListener {
        void onProgress(int step, int total, String message);
        void onComplete(SyncResult result);
    }

    /**
     * The three flags are set only when that step parsed and saved its data; errors holds one
     * "Label: message" entry per failed step; success is filled in last.
     */
    public static class SyncResult {
        public boolean       oLevelOk, aLevelOk, aoiOk;
        public boolean       success;
        public int           studentsUpdated;
        public int           alevelCombosUpdated;
        public int           aoiChaptersCount;
        public List<String>  errors = new ArrayList<>();
    }

    public SyncManager(Context context, String schoolCode) {
        // The application context is kept rather than the given one so the manager does not hold
        // on to an Activity.
        this.ctx        = context.getApplicationContext();
        this.schoolCode = schoolCode;
        this.store      = new CentralStore(context);

        // Initialise all repositories once
        helper          = DatabaseHelper.getInstance(context);
        oLevelRepo      = new OLevelRepository(helper);
        aLevelRepo      = new ALevelRepository(helper);
        aoiRepo         = new AoiRepository(helper);
        studentRepo     = new StudentRepository(helper);
        combosRepo      = new ALevelCombinationRepository(helper);
    }

    /** Total steps reported to progress listener */
    private static final int TOTAL_STEPS = 7;

    /**
     * The listener must be non-null, since it is called before any work starts. A step failure is
     * caught and recorded, so later steps still run and onComplete is reached.
     */
    public void runAll(ProgressListener listener) {
        SyncResult result = new SyncResult();

        // ── Step 1: O-Level filters ───────────────────────────────────────
        listener.onProgress(1, TOTAL_STEPS, "Updating O-Level filters...");
        try {
            String url = Api.BASE + "/api_get_filters.php?school_code=" + schoolCode;
            JSONObject resp = Api.get(url);

            // A response with success false or no data object records an error and writes nothing,
            // so previously stored filters and repository rows stay as they were.
            if (!resp.optBoolean("success") || resp.optJSONObject("data") == null) {
                result.errors.add("O-Level: invalid response");
            } else {
                JSONObject d          = resp.getJSONObject("data");
                List<String> classes  = toStringList(d.optJSONArray("classes"));
                List<String> streams  = toStringList(d.optJSONArray("streams"));
                List<String> subjects = toStringList(d.optJSONArray("subjects"));

                List<CentralStore.ExamSet> examSets = new ArrayList<>();
                JSONArray esArr = d.optJSONArray("exam_sets");
                if (esArr != null) {
                    for (int i = 0; i < esArr.length(); i++) {
                        JSONObject e = esArr.getJSONObject(i);
                        // exam_set is preferred, with name as the fallback; unlike the A-Level
                        // step, entries are not filtered out here, and out_of defaults to 100.
                        String name  = e.optString("exam_set", e.optString("name"));
                        int outOf    = e.optInt("out_of", 100);
                        examSets.add(new CentralStore.ExamSet(name, outOf));
                    }
                }

                // Save to central store
                CentralStore.OLevelBlock block = new CentralStore.OLevelBlock();
                block.classes     = classes;
                block.streams     = streams;
                block.subjects    = subjects;
                block.examSets    = examSets;
                // Stored as the human-readable string from Date.toString, not as a timestamp.
                block.lastUpdated = new Date().toString();
                store.saveOLevelBlock(schoolCode, block);

                // Save to O-Level repository
                oLevelRepo.clearFilterCache(schoolCode);
                // Every class is paired with every stream: 2 classes and 3 streams give 6
                // insertClassStream calls.
                for (String c : classes)
                    for (String s : streams)
                        oLevelRepo.insertClassStream(c, s, schoolCode);
                for (String s : subjects)
                    oLevelRepo.upsertSubjectMeta(s, false, schoolCode);
                for (CentralStore.ExamSet es : examSets)
                    oLevelRepo.upsertExamSet(es.name, es.outOf, schoolCode);

                // Set only after the store and repository writes finish, so an exception in any of
                // them leaves it false.
                result.oLevelOk = true;
                Log.i(TAG, "O-Level filters OK (" + classes.size() + " classes, " + examSets.size() + " exam sets)");
            }
        } catch (Exception e) {
            // getMessage can be null, which yields an entry such as "O-Level: null".
            result.errors.add("O-Level: " + e.getMessage());
            Log.e(TAG, "O-Level fetch failed", e);
        }

        // ── Step 2: A-Level filters ───────────────────────────────────────
        listener.onProgress(2, TOTAL_STEPS, "Updating A-Level filters...");
        try {
            String url = Api.BASE + "/api_get_alevel_filters.php?school_code=" + schoolCode;
            JSONObject resp = Api.get(url);

            if (!resp.optBoolean("success") || resp.optJSONObject("data") == null) {
                result.errors.add("A-Level: invalid response");
            } else {
                JSONObject d          = resp.getJSONObject("data");
                List<String> classes  = toStringList(d.optJSONArray("classes"));
                List<String> streams  = toStringList(d.optJSONArray("streams"));
                List<String> subjects = toStringList(d.optJSONArray("subjects"));

                List<CentralStore.ALevelExamSet> alevelExamSets = new ArrayList<>();
                JSONArray esArr = d.optJSONArray("exam_sets");
                if (esArr != null) {
                    for (int i = 0; i < esArr.length(); i++) {
                        JSONObject e = esArr.getJSONObject(i);
                        String name  = e.optString("exam_set");
                        // An empty exam_set falls back to name, and an entry with neither is
                        // skipped, so every stored A-Level exam set has a non-empty name.
                        if (name == null || name.isEmpty()) name = e.optString("name");
                        if (name != null && !name.isEmpty()) {
                            alevelExamSets.add(new CentralStore.ALevelExamSet(name, e.optInt("out_of", 100)));
                        }
                    }
                }

                CentralStore.ALevelBlock block = new CentralStore.ALevelBlock();
                block.classes     = classes;
                block.streams     = streams;
                block.subjects    = subjects;
                block.examSets    = alevelExamSets;
                // Keyed by exam set name; if two entries share a name, the later out_of wins.
                for (CentralStore.ALevelExamSet es : alevelExamSets)
                    block.examMaxMarks.put(es.examSet, es.outOf);
                block.lastUpdated = new Date().toString();
                store.saveALevelBlock(schoolCode, block);

                // The cache is cleared only after the response parsed, then rebuilt with the same
                // class×stream product used for O-Level.
                aLevelRepo.clearFilterCache(schoolCode);
                for (String c : classes)  for (String s : streams) aLevelRepo.insertClassStream(c, s, schoolCode);
                for (String s : subjects) aLevelRepo.upsertSubject(s, schoolCode);
                for (CentralStore.ALevelExamSet es : alevelExamSets)
                    aLevelRepo.upsertExamSet(es.examSet, es.outOf, schoolCode);

                result.aLevelOk = true;
                Log.i(TAG, "A-Level filters OK (" + classes.size() + " classes, " + alevelExamSets.size() + " exam sets)");
            }
        } catch (Exception e) {
            result.errors.add("A-Level: " + e.getMessage());
            Log.e(TAG, "A-Level fetch failed", e);
        }

        // ── Step 3: AOI filters ───────────────────────────────────────────
        listener.onProgress(3, TOTAL_STEPS, "Updating AOI filters...");
        try {
            String url = Api.BASE + "/api_get_aoi_filters.php?school_code=" + schoolCode;
            JSONObject resp = Api.get(url);

            if (!resp.optBoolean("success") || resp.optJSONObject("data") == null) {
                result.errors.add("AOI: invalid response");
            } else {
                JSONObject d    = resp.getJSONObject("data");
                CentralStore.AoiBlock block = new CentralStore.AoiBlock();
                block.classes     = toStringList(d.optJSONArray("classes"));
                block.streams     = toStringList(d.optJSONArray("streams"));
                block.subjects    = toStringList(d.optJSONArray("subjects"));
                block.lastUpdated = new Date().toString();
                store.saveAoiBlock(schoolCode, block);
                // AOI filters go only to the central store; the AOI repository is written per
                // subject in step 4.
                result.aoiOk = true;
                Log.i(TAG, "AOI filters OK (" + block.subjects.size() + " subjects)");
            }
        } catch (Exception e) {
            result.errors.add("AOI: " + e.getMessage());
            Log.e(TAG, "AOI fetch failed", e);
        }

        // ── Step 4: AOI chapters (non-blocking per subject) ──────────────
        listener.onProgress(4, TOTAL_STEPS, "Updating AOI chapters...");
        try {
            // Reads the subjects back from the store, so this step uses whatever AOI block is
            // stored for the school, including one from an earlier sync if step 3 failed.
            CentralStore.SchoolFilters filters = store.get(schoolCode);
            List<String> subjects = (filters != null && filters.aoi != null)
                    ? filters.aoi.subjects : new ArrayList<>();

            int chaptersIndexed = 0;
            // Each subject has its own try, so one failing subject is only logged and the rest
            // still load; such failures never reach result.errors.
            for (String subject : subjects) {
                try {
                    String url = Api.BASE + "/api_get_aoi_chapters.php"
                            + "?school_code=" + schoolCode
                            + "&subject=" + Uri.encode(subject);
                    JSONObject resp = Api.get(url);
                    if (resp.optBoolean("success") && resp.optJSONObject("data") != null) {
                        JSONObject d = resp.getJSONObject("data");
                        List<String> chapters = toStringList(d.optJSONArray("chapters"));
                        store.saveAoiChapters(schoolCode, subject, chapters);
                        aoiRepo.replaceChapters(subject, chapters, schoolCode);
                        // Counts subjects whose chapters were saved, not chapters: 5 subjects with
                        // 40 chapters in total give 5.
                        chaptersIndexed++;
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Chapters failed for " + subject + ": " + e.getMessage());
                }
            }
            result.aoiChaptersCount = chaptersIndexed;
            Log.i(TAG, "AOI chapters OK (" + chaptersIndexed + " subjects)");
        } catch (Exception e) {
            // Only a failure outside the per-subject loop, such as reading the store, is recorded
            // as an error.
            result.errors.add("AOI chapters: " + e.getMessage());
        }

        // ── Step 5: Students ──────────────────────────────────────────────
        listener.onProgress(5, TOTAL_STEPS, "Refreshing student rosters...");
        try {
            // Receives the stored filters as left by steps 1 to 4; a null filter set returns 0
            // without any request.
            int studentCount = fetchAllStudents(store.get(schoolCode));
            result.studentsUpdated = studentCount;
            Log.i(TAG, "Students refreshed: " + studentCount);
        } catch (Exception e) {
            result.errors.add("Students: " + e.getMessage());
            Log.e(TAG, "Students fetch failed", e);
        }

        // ── Step 6: A-Level combinations ──────────────────────────────────
        listener.onProgress(6, TOTAL_STEPS, "Refreshing A-Level combinations...");
        try {
            String url = Api.BASE + "/api_get_alevel_combinations.php?school_code=" + schoolCode;
            JSONObject resp = Api.get(url);
            // Missing success or data counts as an error, but a data object without a combinations
            // array is not one: nothing is written and the count stays 0.
            if (resp.optBoolean("success") && resp.optJSONObject("data") != null) {
                JSONArray arr = resp.getJSONObject("data").optJSONArray("combinations");
                if (arr != null) {
                    List<ALevelCombinationRepository.Combo> combos = new ArrayList<>();
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject c = arr.getJSONObject(i);
                        String lin = c.optString("lin");
                        // optString gives an empty string for a missing key, so rows without a lin
                        // are dropped.
                        if (lin.isEmpty()) continue;
                        combos.add(new ALevelCombinationRepository.Combo(
                                lin,
                                c.optString("subject1",   ""),
                                c.optString("subject2",   ""),
                                c.optString("subject3",   ""),
                                // API field may be "subcidiary" (typo) or "subsidiary"
                                c.optString("subcidiary", c.optString("subsidiary", ""))
                        ));
                    }
                    // The whole parsed list is passed in one call, even when the array was empty.
                    combosRepo.replaceAll(combos, schoolCode);
                    result.alevelCombosUpdated = combos.size();
                    Log.i(TAG, "A-Level combinations OK (" + combos.size() + " rows)");
                }
            } else {
                // Only this branch records an error for an unusable combinations response.
                result.errors.add("A-Level combinations: invalid response");
            }
        } catch (Exception e) {
            result.errors.add("A-Level combinations: " + e.getMessage());
            Log.e(TAG, "A-Level combinations fetch failed", e);
        }

        // ── Step 7: Done ──────────────────────────────────────────────────
        listener.onProgress(7, TOTAL_STEPS, "Finalizing...");
        // Success means no step added an error; skipped AOI subjects and student URLs that failed
        // do not count against it.
        result.success = result.errors.isEmpty();
        Log.i(TAG, "Sync " + (result.success ? "COMPLETE ✅" : "with errors ⚠️"));
        // Called once, after the final progress step.
        listener.onComplete(result);
    }

    // ─────────────────────────────────────────────────────────────────────
    //  PRIVATE: Fetch all students for all class/stream/subject combos
    //
    //  For O-Level, A-Level, and AOI we call their respective student APIs
    //  with a sweep of all class/stream combinations from filters.
    //  We collect the full student list and upsert into StudentRepository.
    // ─────────────────────────────────────────────────────────────────────
    private int fetchAllStudents(CentralStore.SchoolFilters filters) {
        // No stored filters means no class/stream pairs to sweep, so the count is 0.
        if (filters == null) return 0;

        // Collect unique class×stream combos across all three levels
        Map<String, String[]> classStreamCombos = new LinkedHashMap<>(); // "class|stream" → [class, stream]

        // The pairs of all three levels go into one map keyed "class|stream", so a pair shared by
        // two levels is fetched only once; insertion order is kept.
        addCombos(classStreamCombos,
                filters.oLevel == null ? new ArrayList<>() : filters.oLevel.classes,
                filters.oLevel == null ? new ArrayList<>() : filters.oLevel.streams);
        addCombos(classStreamCombos,
                filters.aLevel == null ? new ArrayList<>() : filters.aLevel.classes,
                filters.aLevel == null ? new ArrayList<>() : filters.aLevel.streams);
        addCombos(classStreamCombos,
                filters.aoi == null ? new ArrayList<>() : filters.aoi.classes,
                filters.aoi == null ? new ArrayList<>() : filters.aoi.streams);

        // With no pairs at all, no student request is made.
        if (classStreamCombos.isEmpty()) return 0;

        // Pick the first available subject+level to pass to student APIs
        String repSubjectO = (filters.oLevel  != null && !filters.oLevel.subjects.isEmpty())
                ? filters.oLevel.subjects.get(0) : "";
        // The first subject and first exam set of each level serve only as sample query values so
        // a roster endpoint will answer; the marks they return are not used.
        String repExamO    = (filters.oLevel  != null && !filters.oLevel.examSets.isEmpty())
                ? filters.oLevel.examSets.get(0).name : "";
        String repSubjectA = (filters.aLevel  != null && !filters.aLevel.subjects.isEmpty())
                ? filters.aLevel.subjects.get(0) : "";
        String repSubjectAoi = (filters.aoi   != null && !filters.aoi.subjects.isEmpty())
                ? filters.aoi.subjects.get(0) : "";
        String repChapterAoi = "";
        // pick first chapter of first AOI subject
        if (!repSubjectAoi.isEmpty()) {
            // The chapter comes from the stored chapter map filled in step 4, so a first AOI
            // subject whose chapters failed to load leaves the AOI URL out.
            List<String> ch = filters.aoiChapters.get(repSubjectAoi);
            if (ch != null && !ch.isEmpty()) repChapterAoi = ch.get(0);
        }

        // Rosters are asked for the current year and term (term I from January to April, II from
        // May to August, III from September to December).
        Calendar now = Calendar.getInstance();
        // MONTH runs 0 to 11, so dividing by 4 gives index 0, 1 or 2: October is month 9, 9/4 = 2,
        // term "III".
        String yearTerm = "&year=" + now.get(Calendar.YEAR)
                + "&term=" + new String[]{"I", "II", "III"}[now.get(Calendar.MONTH) / 4];

        // Keyed by LIN to count distinct students across all pairs.
        Map<String, StudentRepository.Student> allStudentsMap = new LinkedHashMap<>();

        for (String[] pair : classStreamCombos.values()) {
            String cls    = pair[0];
            String stream = pair[1];

            // ── Try O-Level student API ───────────────────────────────────
            List<String> urls = new ArrayList<>();
            // The O-Level roster is asked for only when both a subject and an exam set are known.
            if (!repSubjectO.isEmpty() && !repExamO.isEmpty()) {
                urls.add(Api.BASE + "/api_get_exam_data.php"
                        + "?school_code=" + schoolCode
                        + "&class="  + Uri.encode(cls)
                        + "&stream=" + Uri.encode(stream)
                        + "&subject=" + Uri.encode(repSubjectO)
                        + yearTerm
                        + "&type=" + Uri.encode(repExamO));
            }
            // A-Level student list
            if (!repSubjectA.isEmpty()) {
                // The A-Level URL needs only a subject, so it is built whenever any A-Level
                // subject exists.
                urls.add(Api.BASE + "/api_get_alevel_students.php"
                        + "?school_code=" + schoolCode
                        + "&class="  + Uri.encode(cls)
                        + "&stream=" + Uri.encode(stream)
                        + "&subject=" + Uri.encode(repSubjectA)
                        + yearTerm + "&paper=Paper1&strict_mode=0");
            }
            // AOI student list
            if (!repSubjectAoi.isEmpty() && !repChapterAoi.isEmpty()) {
                // The AOI URL needs both a subject and a chapter.
                urls.add(Api.BASE + "/api_get_aoi_students.php"
                        + "?school_code=" + schoolCode
                        + "&class="  + Uri.encode(cls)
                        + "&stream=" + Uri.encode(stream)
                        + "&subject="  + Uri.encode(repSubjectAoi)
                        + "&chapter="  + Uri.encode(repChapterAoi)
                        + yearTerm + "&converter_from=0");
            }

            // Use the first level API that returns a non-empty student list
            JSONArray studArr = null;
            // URLs are tried in the order O-Level, A-Level, AOI; the first one with a non-empty
            // students array wins and the rest are not called. Failures and empty lists move on to
            // the next URL.
            for (String url : urls) {
                try {
                    JSONObject resp = Api.get(url);
                    if (!resp.optBoolean("success")) continue;
                    JSONObject data = resp.optJSONObject("data");
                    if (data == null) continue;
                    JSONArray arr = data.optJSONArray("students");
                    // An empty roster is treated like a failure so another level gets a chance for
                    // this pair.
                    if (arr == null || arr.length() == 0) continue;
                    studArr = arr;
                    break;
                } catch (Exception ignored) { /* try next */ }
            }

            // If no URL produced students, nothing is written for this pair.
            if (studArr != null) {
                List<StudentRepository.Student> batch = new ArrayList<>();
                for (int i = 0; i < studArr.length(); i++) {
                    JSONObject s = studArr.optJSONObject(i);
                    if (s == null) continue;
                    String lin  = s.optString("lin");
                    String name = s.optString("name");
                    // Students without a LIN are skipped, since the LIN is the key used both here
                    // and in the repository.
                    if (!lin.isEmpty()) {
                        batch.add(new StudentRepository.Student(lin, name));
                        // Track unique students across all combos for final count
                        if (!allStudentsMap.containsKey(lin)) {
                            // The entry just added to batch; the first occurrence of a LIN is
                            // kept, so a student in pairs S1|A and S2|A is counted once.
                            allStudentsMap.put(lin, batch.get(batch.size() - 1));
                        }
                    }
                }
                if (!batch.isEmpty()) {
                    // Each pair's batch is upserted with its own class and stream.
                    studentRepo.upsertAll(batch, cls, stream, schoolCode);
                }
            }
        }

        // Distinct LINs over all pairs: if one pair returns X and Y and another returns Y and Z,
        // the result is 3.
        return allStudentsMap.size();
    }

    // ── Helpers ───────────────────────────────────────────────────────────
    private static void addCombos(Map<String, String[]> map,
                                  List<String> classes, List<String> streams) {
        // Builds the class×stream product into the map, skipping null names; an existing key is
        // overwritten with an equal pair, so its order is unchanged.
        for (String c : classes)
            for (String s : streams)
                if (c != null && s != null)
                    map.put(c + "|" + s, new String[]{c, s});
    }

    /**
     * Never returns null; a missing array gives an empty list, and empty strings are dropped, so
     * callers can loop without checks.
     */
    private static List<String> toStringList(JSONArray arr) {
        List<String> list = new ArrayList<>();
        if (arr == null) return list;
        for (int i = 0; i < arr.length(); i++) {
            String v = arr.optString(i);
            if (v != null && !v.isEmpty()) list.add(v);
        }
        return list;
    }
}
