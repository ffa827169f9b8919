/*
 * Reads and writes A-level marks in a_level_exam_scores, and keeps per-school lookup tables of
 * exam sets, subjects and class/stream pairs. Marks are written in batches inside one transaction,
 * where a null mark deletes the row and other marks are inserted with synced set to 0. Reads
 * filter by class, year, term and school, optionally narrowed by stream or subject, and drop rows
 * whose mark is NULL. clearFilterCache empties the three lookup tables for one school.
 */
package com.lannoto.gigsms.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ALevelRepository {

    private static final String TAG = "ALevelRepo";

    /**
     * One pending change to a mark. type is stored in the "type" column and is part of the delete
     * key together with lin and subject.
     */
    public static class ScoreRow {
        public final String   lin;
        public final String   type;
        public final Double   mark;      // null = delete
        public final String   subjectKey; // stored in the subject column
        public ScoreRow(String l, String t, Double m, String s) {
            lin = l; type = t; mark = m; subjectKey = s;
        }
    }

    public static class RawScore {
        public final String lin;
        public final String subjectKey;   // read from the subject column
        public final String type;
        public final double mark;
        public RawScore(String l, String s, String t, double m) {
            lin = l; subjectKey = s; type = t; mark = m;
        }
    }

    private final DatabaseHelper helper;
    public ALevelRepository(DatabaseHelper h) { helper = h; }


    /**
     * A null or empty list returns before the database is opened. All rows share one transaction,
     * so an exception rolls back every delete and insert in the batch.
     */
    public void saveScores(String className, String stream,
                           String year, String term,
                           String schoolCode,
                           List<ScoreRow> rows) {
        if (rows == null || rows.isEmpty()) return;
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (ScoreRow r : rows) {
                // The delete matches on lin, subject, year, term, type and school but not on class
                // or stream, so it removes the mark whatever class or stream it was saved under.
                if (r.mark == null) {
                    db.delete("a_level_exam_scores",
                            "lin=? AND " +
                                    "subject=? AND " +
                                    "year=? AND " +
                                    "term=? AND " +
                                    "type=? AND " +
                                    "school_code=?",
                            new String[]{ r.lin, r.subjectKey, year, term, r.type, schoolCode });
                    continue;
                }
                ContentValues cv = new ContentValues();
                cv.put("lin",        r.lin);
                cv.put("subject",    r.subjectKey);
                cv.put("class",      className);
                cv.put("stream",     stream);
                cv.put("year",       year);
                cv.put("term",       term);
                cv.put("type",       r.type);
                cv.put("mark",       r.mark);
                cv.put("school_code", schoolCode);
                // Every insert or replace resets synced to 0, so a mark edited after an upload
                // counts as unsynced again.
                cv.put("synced",     0);
                db.insertWithOnConflict("a_level_exam_scores", null, cv,
                        SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }


    /**
     * A null or empty stream selects the whole class across all streams. Otherwise only that
     * stream is read.
     */
    public List<RawScore> getScores(String className, String stream,
                                    String year, String term,
                                    String schoolCode) {
        SQLiteDatabase db = helper.getReadableDatabase();
        List<RawScore> out = new ArrayList<>();
        Cursor c;
        if (stream == null || stream.isEmpty()) {
            c = db.rawQuery(
                    "SELECT lin, subject, type, mark" +
                            " FROM a_level_exam_scores" +
                            " WHERE class=? AND "
                            + "year=? AND "
                            + "term=? AND "
                            + "school_code=?",
                    new String[]{ className, year, term, schoolCode });
        } else {
            c = db.rawQuery(
                    "SELECT lin, subject, type, mark" +
                            " FROM a_level_exam_scores" +
                            " WHERE class=? AND "
                            + "stream=? AND "
                            + "year=? AND "
                            + "term=? AND "
                            + "school_code=?",
                    new String[]{ className, stream, year, term, schoolCode });
        }
        try {
            while (c.moveToNext()) {
                // Rows with a NULL mark are skipped, so every RawScore carries a real number.
                if (!c.isNull(3)) {
                    out.add(new RawScore(c.getString(0), c.getString(1),
                            c.getString(2), c.getDouble(3)));
                }
            }
        } finally { c.close(); }
        Log.i(TAG, "getScores(" + className + "," + stream + "," + year + "," + term + ") returned " + out.size() + " rows");
        return out;
    }


    /**
     * Unlike getScores, the stream is always part of the filter here, and results are narrowed
     * further to one subject key.
     */
    public List<RawScore> getScoresForSubject(String className, String stream,
                                              String year, String term,
                                              String schoolCode,
                                              String subjectKey) {
        SQLiteDatabase db = helper.getReadableDatabase();
        List<RawScore> out = new ArrayList<>();
        Cursor c = db.rawQuery(
                "SELECT lin, subject, type, mark" +
                        " FROM a_level_exam_scores" +
                        " WHERE class=? AND "
                        + "stream=? AND "
                        + "year=? AND "
                        + "term=? AND "
                        + "school_code=? AND "
                        + "subject=?",
                new String[]{ className, stream, year, term, schoolCode, subjectKey });
        try {
            while (c.moveToNext()) {
                if (!c.isNull(3)) {
                    out.add(new RawScore(c.getString(0), c.getString(1),
                            c.getString(2), c.getDouble(3)));
                }
            }
        } finally { c.close(); }
        Log.i(TAG, "getScoresForSubject(subject=" + subjectKey + ") returned " + out.size() + " rows");
        return out;
    }


    /**
     * Maps each exam set name to its out_of value for the school. If several rows share a name,
     * the last one read wins.
     */
    public Map<String, Integer> getOutOfMap(String schoolCode) {
        Map<String, Integer> out = new HashMap<>();
        Cursor c = helper.getReadableDatabase().rawQuery(
                "SELECT name, out_of" +
                        " FROM a_level_exam_sets" +
                        " WHERE school_code=?",
                new String[]{ schoolCode });
        try {
            while (c.moveToNext()) out.put(c.getString(0), c.getInt(1));
        } finally { c.close(); }
        return out;
    }

    /**
     * CONFLICT_REPLACE makes this an upsert whenever the table has a unique key covering the name
     * and school. The same holds for upsertSubject and insertClassStream below.
     */
    public void upsertExamSet(String name, int outOf, String schoolCode) {
        ContentValues cv = new ContentValues();
        cv.put("name",        name);
        cv.put("out_of",      outOf);
        cv.put("school_code", schoolCode);
        helper.getWritableDatabase().insertWithOnConflict(
                "a_level_exam_sets", null, cv,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void upsertSubject(String name, String schoolCode) {
        ContentValues cv = new ContentValues();
        cv.put("name",        name);
        cv.put("school_code", schoolCode);
        helper.getWritableDatabase().insertWithOnConflict(
                "a_level_subjects", null, cv,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void insertClassStream(String className, String streamName, String schoolCode) {
        ContentValues cv = new ContentValues();
        cv.put("class_name",  className);
        cv.put("stream_name", streamName);
        cv.put("school_code", schoolCode);
        helper.getWritableDatabase().insertWithOnConflict(
                "a_level_classes_streams", null, cv,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Empties the exam set, class/stream and subject lookup tables for this school only. The score
     * table is untouched.
     */
    public void clearFilterCache(String schoolCode) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete("a_level_exam_sets",
                "school_code=?", new String[]{ schoolCode });
        db.delete("a_level_classes_streams",
                "school_code=?", new String[]{ schoolCode });
        db.delete("a_level_subjects",
                "school_code=?", new String[]{ schoolCode });
    }
}
