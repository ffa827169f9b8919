/*
 * Keeps AOI marks per learner, for each chapter of a subject, in aoi_scores, along with a
 * per-subject chapter list cached in aoi_chapters_cache, both scoped by school code. saveScores
 * writes a batch and sets synced to 0. getMarks reads the same class, stream, subject, chapter,
 * year and term slice back as a lin-to-mark map, and markSynced sets synced to 1 across that
 * slice. replaceChapters and getChapters swap in and read back a subject's chapter list.
 */
package com.lannoto.gigsms.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AoiRepository {

    private final DatabaseHelper helper;

    public AoiRepository(DatabaseHelper h) {
        helper = h;
    }


    /**
     * linMarks maps lin to mark. A null mark deletes that learner's row; others are inserted or
     * replaced with synced=0. Everything runs in one transaction, so any exception rolls back the
     * batch. The delete ignores class and stream.
     */
    public void saveScores(String className, String stream,
                           String subject, String chapter,
                           String year, String term,
                           String schoolCode,
                           Map<String, Double> linMarks) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (Map.Entry<String, Double> entry : linMarks.entrySet()) {
                if (entry.getValue() == null) {
                    db.delete("aoi_scores",
                            "lin=? AND " +
                                    "chapter=? AND " +
                                    "subject=? AND " +
                                    "year=? AND " +
                                    "term=? AND " +
                                    "school_code=?",
                            new String[]{entry.getKey(), chapter, subject, year, term, schoolCode});
                    continue;
                }
                ContentValues cv = new ContentValues();
                cv.put("lin", entry.getKey());
                cv.put("chapter", chapter);
                cv.put("subject", subject);
                cv.put("class", className);
                cv.put("stream", stream);
                cv.put("year", year);
                cv.put("term", term);
                cv.put("mark", entry.getValue());
                cv.put("school_code", schoolCode);
                cv.put("synced", 0);
                db.insertWithOnConflict("aoi_scores", null, cv,
                        SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Every argument must match exactly, stream included. Rows with a NULL mark are left out, so a
     * learner absent from the map has no mark stored.
     */
    public Map<String, Double> getMarks(String className, String stream,
                                        String subject, String chapter,
                                        String year, String term,
                                        String schoolCode) {
        SQLiteDatabase db = helper.getReadableDatabase();
        Map<String, Double> out = new HashMap<>();
        Cursor c = db.rawQuery(
                "SELECT lin, mark" +
                        " FROM aoi_scores" +
                        " WHERE class=? AND stream=? AND " +
                        "subject=? AND chapter=? AND " +
                        "year=? AND term=? AND " +
                        "school_code=?",
                new String[]{className, stream, subject, chapter, year, term, schoolCode});
        try {
            while (c.moveToNext()) {
                if (!c.isNull(1)) out.put(c.getString(0), c.getDouble(1));
            }
        } finally {
            c.close();
        }
        return out;
    }


    /**
     * Deletes the subject's cached chapters and inserts the new list in one transaction, so
     * readers see either the old list or the new one. An empty list clears the subject.
     */
    public void replaceChapters(String subject, List<String> chapters, String schoolCode) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("aoi_chapters_cache",
                    "subject=? AND school_code=?",
                    new String[]{subject, schoolCode});
            for (String ch : chapters) {
                ContentValues cv = new ContentValues();
                cv.put("subject", subject);
                cv.put("chapter", ch);
                cv.put("school_code", schoolCode);
                db.insertWithOnConflict("aoi_chapters_cache", null, cv,
                        SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Chapters come back in SQLite text order, not insertion order. With the default BINARY
     * collation, "Chapter 10" sorts before "Chapter 2".
     */
    public List<String> getChapters(String subject, String schoolCode) {
        List<String> out = new ArrayList<>();
        Cursor c = helper.getReadableDatabase().rawQuery(
                "SELECT chapter" +
                        " FROM aoi_chapters_cache" +
                        " WHERE subject=? AND school_code=?" +
                        " ORDER BY chapter ASC",
                new String[]{subject, schoolCode});
        try {
            while (c.moveToNext()) out.add(c.getString(0));
        } finally {
            c.close();
        }
        return out;
    }

    /**
     * Sets synced = 1 on every row in the slice, whichever learner it belongs to, and returns
     * nothing. A mark saved into this slice after the upload and before this call is also flagged
     * as synced.
     */
    public void markSynced(String className, String stream, String subject,
                           String chapter, String year, String term,
                           String schoolCode) {
        ContentValues cv = new ContentValues();
        cv.put("synced", 1);
        helper.getWritableDatabase().update("aoi_scores", cv,
                "class=? AND stream=? AND " +
                        "subject=? AND chapter=? AND " +
                        "year=? AND term=? AND " +
                        "school_code=?",
                new String[]{className, stream, subject, chapter, year, term, schoolCode});
    }
}
