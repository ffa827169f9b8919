/*
 * Keeps each school's filter setup (classes, streams, subjects, exam sets and chapter lists for
 * the O-level, A-level and AOI sections) as one JSON document stored as a single string in private
 * SharedPreferences. The root JSON object is keyed by school code, and each school object holds
 * "o_level", "a_level", "aoi" and "aoi_chapters" sections. Every save method reads the whole root,
 * rebuilds one section, puts the school object back and writes the whole string again, so sections
 * it does not touch survive. Reads go through get, which parses one school into the nested
 * SchoolFilters shapes.
 */
package com.lannoto.gigsms.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CentralStore {

    private static final String PREFS = "filters_central";
    private static final String KEY_STORE = "store_json";

    private final SharedPreferences prefs;

    public CentralStore(Context ctx) {
        // Taking the application context means the store keeps no reference to the Context the
        // caller passed in.
        this.prefs = ctx.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * In-memory O-level exam set, saved as {"name", "out_of"}.
     */
    public static class ExamSet {
        public String name;
        public int    outOf;
        public ExamSet(String n, int o) { name = n; outOf = o; }
    }

    /**
     * A-level exam set, saved under the key "exam_set" rather than "name". parseSchool accepts
     * either key for both levels.
     */
    public static class ALevelExamSet {
        public String examSet;
        public int    outOf;
        public ALevelExamSet(String e, int o) { examSet = e; outOf = o; }
    }

    public static class OLevelBlock {
        public List<String>  classes     = new ArrayList<>();
        public List<String>  streams     = new ArrayList<>();
        public List<String>  subjects    = new ArrayList<>();
        public List<ExamSet> examSets    = new ArrayList<>();
        /**
         * Saved as "" when null and read back with a default of "", so after a reload this field
         * is "" and not null.
         */
        public String        lastUpdated;
    }

    public static class ALevelBlock {
        public List<String> classes       = new ArrayList<>();
        public List<String> streams       = new ArrayList<>();
        public List<String> subjects      = new ArrayList<>();
        public List<ALevelExamSet> examSets = new ArrayList<>();

        /** Per-exam-name "out_of" denominator. */
        public Map<String, Integer> examMaxMarks = new HashMap<>();

        public String lastUpdated;
    }

    public static class AoiBlock {
        public List<String> classes  = new ArrayList<>();
        public List<String> streams  = new ArrayList<>();
        public List<String> subjects = new ArrayList<>();
        public String       lastUpdated;
    }

    /**
     * Parsed form of one school. A level block is null when its section is absent or JSON null,
     * while aoiChapters is always a map, empty when nothing is stored.
     */
    public static class SchoolFilters {
        public String      schoolCode;
        public OLevelBlock oLevel;
        public ALevelBlock aLevel;
        public AoiBlock    aoi;
        public Map<String, List<String>> aoiChapters = new HashMap<>();
    }

    /**
     * Returns null in three cases: nothing is stored yet, the school code is not a key of the
     * root, or the stored text fails to parse. Each call parses the stored string again and
     * returns a new object, so edits to it are not kept until one of the save methods runs.
     */
    public SchoolFilters get(String schoolCode) {
        String raw = prefs.getString(KEY_STORE, null);
        if (raw == null) return null;
        try {
            JSONObject all = new JSONObject(raw);
            if (!all.has(schoolCode)) return null;
            JSONObject sj = all.getJSONObject(schoolCode);
            return parseSchool(schoolCode, sj);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * This does a full parse just to test for the key, so a school whose stored entry cannot be
     * read counts as absent.
     */
    public boolean hasSchool(String schoolCode) {
        return get(schoolCode) != null;
    }

    /**
     * Never returns null. A missing or unparseable string gives an empty object, so the next save
     * starts a fresh root that holds only the school being saved.
     */
    public JSONObject readRoot() {
        String raw = prefs.getString(KEY_STORE, null);
        try {
            if (raw == null) return new JSONObject();
            return new JSONObject(raw);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background. A
     * get that follows right after already sees the new string.
     */
    public void writeRoot(JSONObject root) {
        prefs.edit().putString(KEY_STORE, root.toString()).apply();
    }

    /**
     * Persist just the o_level block for one school.
     */
    public void saveOLevelBlock(String schoolCode, OLevelBlock blk) {
        // The root is read outside the try, and writeRoot is the last step inside it. If any put
        // throws, the exception is swallowed and nothing is written.
        JSONObject all = readRoot();
        try {
            // This reuses the school's existing object, so its "a_level", "aoi" and "aoi_chapters"
            // sections stay as they were. Only "o_level" is replaced.
            JSONObject sj = ensureSchoolObject(all, schoolCode);

            JSONObject oLevel = new JSONObject();
            oLevel.put("classes",  toJsonArray(blk.classes));
            oLevel.put("streams",  toJsonArray(blk.streams));
            oLevel.put("subjects", toJsonArray(blk.subjects));

            JSONArray examSets = new JSONArray();
            for (ExamSet e : blk.examSets) {
                JSONObject x = new JSONObject();
                x.put("name",   e.name);
                x.put("out_of", e.outOf);
                examSets.put(x);
            }
            oLevel.put("exam_sets", examSets);
            oLevel.put("lastUpdated", blk.lastUpdated == null ? "" : blk.lastUpdated);

            sj.put("o_level", oLevel);
            all.put(schoolCode, sj);
            writeRoot(all);
        } catch (Exception ignored) { }
    }

    public void saveALevelBlock(String schoolCode, ALevelBlock blk) {
        JSONObject all = readRoot();
        try {
            JSONObject sj = ensureSchoolObject(all, schoolCode);

            JSONObject aLevel = new JSONObject();
            aLevel.put("classes",  toJsonArray(blk.classes));
            aLevel.put("streams",  toJsonArray(blk.streams));
            aLevel.put("subjects", toJsonArray(blk.subjects));

            JSONArray examSets = new JSONArray();
            for (ALevelExamSet e : blk.examSets) {
                JSONObject x = new JSONObject();
                x.put("exam_set", e.examSet);
                x.put("out_of",   e.outOf);
                examSets.put(x);
            }
            aLevel.put("exam_sets", examSets);

            JSONObject maxMarks = new JSONObject();
            for (Map.Entry<String, Integer> e : blk.examMaxMarks.entrySet()) {
                // A null denominator is written as 100, the same default parseSchool uses when
                // "out_of" is missing. For example, {"Mock": null} is saved as {"Mock": 100}.
                maxMarks.put(e.getKey(), e.getValue() == null ? 100 : e.getValue());
            }
            aLevel.put("exam_max_marks", maxMarks);
            aLevel.put("lastUpdated", blk.lastUpdated == null ? "" : blk.lastUpdated);

            sj.put("a_level", aLevel);
            all.put(schoolCode, sj);
            writeRoot(all);
        } catch (Exception ignored) { }
    }

    public void saveAoiBlock(String schoolCode, AoiBlock blk) {
        JSONObject all = readRoot();
        try {
            JSONObject sj = ensureSchoolObject(all, schoolCode);

            JSONObject aoi = new JSONObject();
            aoi.put("classes",  toJsonArray(blk.classes));
            aoi.put("streams",  toJsonArray(blk.streams));
            aoi.put("subjects", toJsonArray(blk.subjects));
            aoi.put("lastUpdated", blk.lastUpdated == null ? "" : blk.lastUpdated);

            sj.put("aoi", aoi);
            all.put(schoolCode, sj);
            writeRoot(all);
        } catch (Exception ignored) { }
    }

    /**
     * Unlike the block savers, this merges. The school's "aoi_chapters" object is kept and only
     * the entry for this subject is replaced. Other subjects' chapter lists are left alone.
     */
    public void saveAoiChapters(String schoolCode, String subject, List<String> chapters) {
        JSONObject all = readRoot();
        try {
            JSONObject sj    = ensureSchoolObject(all, schoolCode);
            JSONObject chObj = sj.optJSONObject("aoi_chapters");
            if (chObj == null) chObj = new JSONObject();

            JSONObject subj = new JSONObject();
            subj.put("chapters", toJsonArray(chapters));
            // The timestamp comes from Date.toString(), in the device's default time zone. It is
            // written here but parseSchool does not read it back.
            subj.put("lastUpdated", new Date().toString());
            chObj.put(subject, subj);

            sj.put("aoi_chapters", chObj);
            all.put(schoolCode, sj);
            writeRoot(all);
        } catch (Exception ignored) { }
    }

    /**
     * Always returns a list, never null: empty when the school or the subject has no entry.
     * Because get parses afresh on every call, changing the returned list has no effect on
     * storage.
     */
    public List<String> getAoiChapters(String schoolCode, String subject) {
        SchoolFilters f = get(schoolCode);
        if (f == null) return new ArrayList<>();
        List<String> list = f.aoiChapters.get(subject);
        return list == null ? new ArrayList<>() : list;
    }

    /**
     * Removes the whole JSON document, for every school at once, and leaves other keys in this
     * preferences file alone.
     */
    public void clearAll() {
        prefs.edit().remove(KEY_STORE).apply();
    }

    // ── Internal helpers ───────────────────────────────────────────────────

    private JSONObject ensureSchoolObject(JSONObject root, String schoolCode) throws Exception {
        // Returns the school's live object from root when one exists, so the caller's puts change
        // it in place. Otherwise it returns a new object that the caller must put into root.
        // "school_code" is restamped on every save.
        JSONObject sj = root.optJSONObject(schoolCode);
        if (sj == null) sj = new JSONObject();
        sj.put("school_code", schoolCode);
        return sj;
    }

    /**
     * A null list gives an empty array, and null elements are skipped, so the stored arrays hold
     * only real strings.
     */
    private static JSONArray toJsonArray(List<String> list) {
        JSONArray a = new JSONArray();
        if (list != null) for (String s : list) if (s != null) a.put(s);
        return a;
    }

    /**
     * optString gives "" for a missing index, and empty strings are dropped. A stored ["S1", "",
     * "S2"] therefore loads as [S1, S2].
     */
    private static List<String> toStringList(JSONArray a) {
        List<String> out = new ArrayList<>();
        if (a == null) return out;
        for (int i = 0; i < a.length(); i++) {
            String s = a.optString(i);
            if (s != null && !s.isEmpty()) out.add(s);
        }
        return out;
    }

    /**
     * Each section is parsed only when present and not JSON null. An exception partway, such as an
     * exam_sets entry that is not an object, is swallowed and leaves the school with the sections
     * filled so far.
     */
    private SchoolFilters parseSchool(String schoolCode, JSONObject sj) {
        SchoolFilters sf = new SchoolFilters();
        sf.schoolCode = schoolCode;
        try {
            if (sj.has("o_level") && !sj.isNull("o_level")) {
                JSONObject ol = sj.getJSONObject("o_level");
                OLevelBlock blk = new OLevelBlock();
                blk.classes  = toStringList(ol.optJSONArray("classes"));
                blk.streams  = toStringList(ol.optJSONArray("streams"));
                blk.subjects = toStringList(ol.optJSONArray("subjects"));

                JSONArray es = ol.optJSONArray("exam_sets");
                if (es != null) {
                    for (int i = 0; i < es.length(); i++) {
                        JSONObject x = es.getJSONObject(i);
                        // O-level reads "name" and falls back to "exam_set". {"exam_set":"Mid"}
                        // becomes ExamSet("Mid", 100), because a missing "out_of" defaults to 100.
                        blk.examSets.add(new ExamSet(
                                x.optString("name", x.optString("exam_set")),
                                x.optInt("out_of", 100)));
                    }
                }
                blk.lastUpdated = ol.optString("lastUpdated", "");
                sf.oLevel = blk;
            }

            if (sj.has("a_level") && !sj.isNull("a_level")) {
                JSONObject al = sj.getJSONObject("a_level");
                ALevelBlock blk = new ALevelBlock();
                blk.classes  = toStringList(al.optJSONArray("classes"));
                blk.streams  = toStringList(al.optJSONArray("streams"));
                blk.subjects = toStringList(al.optJSONArray("subjects"));

                JSONArray es = al.optJSONArray("exam_sets");
                if (es != null) {
                    for (int i = 0; i < es.length(); i++) {
                        JSONObject x = es.getJSONObject(i);
                        // This is the mirror image of the O-level case: it reads "exam_set" first
                        // and falls back to "name".
                        blk.examSets.add(new ALevelExamSet(
                                x.optString("exam_set", x.optString("name")),
                                x.optInt("out_of", 100)));
                    }
                }

                JSONObject maxObj = al.optJSONObject("exam_max_marks");
                if (maxObj != null) {
                    // Each key of "exam_max_marks" is copied over. A value that is not a number
                    // loads as 100.
                    Iterator<String> it = maxObj.keys();
                    while (it.hasNext()) {
                        String k = it.next();
                        blk.examMaxMarks.put(k, maxObj.optInt(k, 100));
                    }
                }

                blk.lastUpdated = al.optString("lastUpdated", "");
                sf.aLevel = blk;
            }

            if (sj.has("aoi") && !sj.isNull("aoi")) {
                JSONObject aoi = sj.getJSONObject("aoi");
                AoiBlock blk = new AoiBlock();
                blk.classes  = toStringList(aoi.optJSONArray("classes"));
                blk.streams  = toStringList(aoi.optJSONArray("streams"));
                blk.subjects = toStringList(aoi.optJSONArray("subjects"));
                blk.lastUpdated = aoi.optString("lastUpdated", "");
                sf.aoi = blk;
            }

            // A subject whose value is not a JSON object is skipped, and one without a "chapters"
            // array loads as an empty list.
            JSONObject chObj = sj.optJSONObject("aoi_chapters");
            if (chObj != null) {
                Iterator<String> it = chObj.keys();
                while (it.hasNext()) {
                    String subj = it.next();
                    JSONObject obj = chObj.optJSONObject(subj);
                    if (obj != null) {
                        sf.aoiChapters.put(subj, toStringList(obj.optJSONArray("chapters")));
                    }
                }
            }
        } catch (Exception ignored) { }
        return sf;
    }
}
