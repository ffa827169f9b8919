/*
 * Reads and writes O-Level marks and the O-Level filter caches through the shared DatabaseHelper.
 * Marks for one context (class, stream, subject, year, term, exam type, school) are saved as a
 * batch by saveScores and read back as a lin-to-mark map by getMarks. markSynced flips the synced
 * flag for a context, while each save sets it back to 0. Exam sets, subject optionality and
 * class-stream pairs live in small lookup tables that clearFilterCache empties per school and the
 * upsert and insert methods fill.
 */
package com.lannoto.gigsms.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * O-Level database operations as named methods.
 */
public class OLevelRepository {

    /**
     * Each method opens the database through this helper on every call and leaves the connection
     * to the helper.
     */
    private final DatabaseHelper helper;

    public OLevelRepository(DatabaseHelper helper) {
        this.helper = helper;
    }

    // ── Batch save ────────────────────────────────────────────────

    /**
     * Persists a list of scores in a single transaction using UPSERT.
     * Rows with null mark are deleted instead of upserted.
     */
    public void saveScores(String className, String stream, String subject,
                           String year, String term, String examType,
                           String schoolCode, List<ScoreRow> rows) {
        // The whole batch runs in one transaction: if any statement throws, endTransaction runs
        // without setTransactionSuccessful and every row in the batch is rolled back.
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (ScoreRow r : rows) {
                // The delete's WHERE uses exactly the table's UNIQUE columns, not class or stream,
                // so blanking a mark removes the learner's score even if it was stored under
                // another class.
                if (r.mark == null) {
                    // Blank mark: delete the stored row
                    db.delete(DatabaseHelper.T_EXAM_SCORES,
                            "lin=? AND subject=? AND year=? AND term=? AND type=? AND school_code=?",
                            new String[]{r.lin, subject, year, term, examType, schoolCode});
                } else {
                    ContentValues cv = new ContentValues();
                    cv.put("lin", r.lin);
                    cv.put("subject", subject);
                    cv.put("class", className);
                    cv.put("stream", stream);
                    cv.put("year", year);
                    cv.put("term", term);
                    cv.put("type", examType);
                    cv.put("mark", r.mark);
                    cv.put("school_code", schoolCode);
                    // Every write sets synced back to 0, so a changed mark no longer counts as
                    // synced until markSynced runs again for its context.
                    cv.put("synced", 0);
                    // CONFLICT_REPLACE deletes the row that clashes on the UNIQUE key and inserts
                    // a new one with a fresh id. Example: rows (A, 55) and (B, null) leave A with
                    // mark 55 and synced 0, and remove any stored row for B.
                    db.insertWithOnConflict(DatabaseHelper.T_EXAM_SCORES, null, cv,
                            SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // ── Reads ─────────────────────────────────────────────────────

    /**
     * Returns a map of lin -> mark for all non-null saved scores
     * matching the given context. Null-mark rows are excluded.
     */
    public Map<String, Integer> getMarks(String className, String stream, String subject,
                                         String year, String term, String examType,
                                         String schoolCode) {
        SQLiteDatabase db = helper.getReadableDatabase();
        Map<String, Integer> marks = new HashMap<>();
        // Unlike the delete in saveScores, this also filters on class and stream, so a mark saved
        // for the same learner under another class is not returned.
        Cursor c = db.rawQuery(
                "SELECT lin, mark FROM " + DatabaseHelper.T_EXAM_SCORES +
                " WHERE class=? AND stream=? AND subject=? AND year=? AND term=?" +
                " AND type=? AND school_code=?",
                new String[]{className, stream, subject, year, term, examType, schoolCode});
        try {
            while (c.moveToNext()) {
                // Rows with a NULL mark are skipped, so a lin missing from the map can mean either
                // no row or a NULL mark.
                if (!c.isNull(1)) {
                    marks.put(c.getString(0), c.getInt(1));
                }
            }
        } finally {
            c.close();
        }
        return marks;
    }

    // ── Sync ──────────────────────────────────────────────────────

    /** Marks all rows for this context as synced. */
    public void markSynced(String className, String stream, String subject,
                           String year, String term, String examType, String schoolCode) {
        ContentValues cv = new ContentValues();
        cv.put("synced", 1);
        // Sets synced to 1 on every row matching the context, whatever its current value, and
        // reports no row count back to the caller.
        helper.getWritableDatabase().update(DatabaseHelper.T_EXAM_SCORES, cv,
                "class=? AND stream=? AND subject=? AND year=? AND term=? AND type=? AND school_code=?",
                new String[]{className, stream, subject, year, term, examType, schoolCode});
    }

    // ── Filter cache writes ───────────────────────────────────────

    public void upsertExamSet(String name, int outOf, String schoolCode) {
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        cv.put("out_of", outOf);
        cv.put("school_code", schoolCode);
        // Replaces any exam set with the same name, which is the table's only primary key column.
        helper.getWritableDatabase().insertWithOnConflict(
                DatabaseHelper.T_EXAM_SETS, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void upsertSubjectMeta(String name, boolean isOptional, String schoolCode) {
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        cv.put("is_optional", isOptional ? 1 : 0);
        cv.put("school_code", schoolCode);
        helper.getWritableDatabase().insertWithOnConflict(
                DatabaseHelper.T_SUBJECTS_CACHE, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public boolean isOptionalSubject(String name, String schoolCode) {
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c = db.rawQuery(
                "SELECT is_optional FROM " + DatabaseHelper.T_SUBJECTS_CACHE +
                " WHERE name=? AND school_code=?",
                new String[]{name, schoolCode});
        try {
            // Returns false both when the subject is cached as compulsory and when it is not
            // cached at all.
            return c.moveToFirst() && c.getInt(0) == 1;
        } finally {
            c.close();
        }
    }

    public int getExamSetOutOf(String name, String schoolCode, int defaultValue) {
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c = db.rawQuery(
                "SELECT out_of FROM " + DatabaseHelper.T_EXAM_SETS +
                " WHERE name=? AND school_code=?",
                new String[]{name, schoolCode});
        try {
            // Falls back to defaultValue when no exam set matches; for example,
            // getExamSetOutOf("Mid", code, 100) returns 100 before any upsert of "Mid".
            return c.moveToFirst() ? c.getInt(0) : defaultValue;
        } finally {
            c.close();
        }
    }

    /** Clears all cached filter data (exam sets, class-streams, subjects) for a school. */
    public void clearFilterCache(String schoolCode) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // The three deletes are not wrapped in a transaction, so each one commits on its own.
        db.delete(DatabaseHelper.T_EXAM_SETS, "school_code=?", new String[]{schoolCode});
        db.delete(DatabaseHelper.T_CLASSES_STREAMS, "school_code=?", new String[]{schoolCode});
        db.delete(DatabaseHelper.T_SUBJECTS_CACHE, "school_code=?", new String[]{schoolCode});
    }

    public void insertClassStream(String className, String streamName, String schoolCode) {
        ContentValues cv = new ContentValues();
        cv.put("class_name", className);
        cv.put("stream_name", streamName);
        cv.put("school_code", schoolCode);
        // The whole row is the primary key, so replacing on conflict keeps a single copy of a pair
        // that is inserted twice.
        helper.getWritableDatabase().insertWithOnConflict(
                DatabaseHelper.T_CLASSES_STREAMS, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    // ── Value objects ─────────────────────────────────────────────

    /** Single row in a save batch. mark == null means the score was blanked. */
    public static class ScoreRow {
        public final String lin;
        /**
         * A boxed Integer, so null can mark a blanked score, which saveScores turns into a delete.
         */
        public final Integer mark;

        public ScoreRow(String lin, Integer mark) {
            this.lin = lin;
            this.mark = mark;
        }
    }
}
