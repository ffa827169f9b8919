/*
 * Stores each learner's A-level subject combination in the SQLite table
 * a_level_subject_combinations, scoped by school code. A school's rows are replaced as a whole
 * set, and the table is queried to find which learners (by lin) take a given subject, and how many
 * rows a school has.
 */
package com.lannoto.gigsms.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ALevelCombinationRepository {

    /**
     * One learner's combination: three subjects plus a subsidiary, keyed by lin.
     */
    public static class Combo {
        public final String lin;
        public final String subject1;
        public final String subject2;
        public final String subject3;
        public final String subsidiary;
        public Combo(String lin, String s1, String s2, String s3, String ss) {
            this.lin = lin; subject1 = s1; subject2 = s2; subject3 = s3; subsidiary = ss;
        }
    }

    private final DatabaseHelper helper;
    public ALevelCombinationRepository(DatabaseHelper h) { helper = h; }

    /**
     * Deletes every row for the school and inserts the given list in a single transaction. If an
     * exception is thrown, the transaction ends without being marked successful, so the old rows
     * remain. An empty list leaves the school with no rows.
     */
    public void replaceAll(List<Combo> combos, String schoolCode) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("a_level_subject_combinations",
                    "school_code = ?",
                    new String[]{ schoolCode });

            for (Combo c : combos) {
                ContentValues cv = new ContentValues();
                cv.put("lin",        c.lin);
                cv.put("subject1",   c.subject1);
                cv.put("subject2",   c.subject2);
                cv.put("subject3",   c.subject3);
                cv.put("subsidiary", c.subsidiary);
                cv.put("school_code", schoolCode);
                // CONFLICT_REPLACE means a row that clashes with a unique key of the table
                // replaces the earlier one, so a duplicate in the list keeps the last copy.
                db.insertWithOnConflict("a_level_subject_combinations", null, cv,
                        SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Matches the subject against all four columns, ignoring case, so "physics" finds a learner
     * with subject2 = "PHYSICS". A null or empty key returns an empty set without querying. The
     * Set removes duplicate lins.
     */
    public Set<String> getLinsForSubject(String subjectKey, String schoolCode) {
        Set<String> lins = new HashSet<>();
        if (subjectKey == null || subjectKey.isEmpty()) return lins;
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c = db.rawQuery(
                "SELECT lin" +
                        " FROM a_level_subject_combinations" +
                        " WHERE school_code = ?" +
                        " AND ( " +
                        "   UPPER(subject1) = UPPER(?) OR " +
                        "   UPPER(subject2) = UPPER(?) OR " +
                        "   UPPER(subject3) = UPPER(?) OR " +
                        "   UPPER(subsidiary) = UPPER(?)" +
                        ")",
                new String[]{ schoolCode, subjectKey, subjectKey, subjectKey, subjectKey });
        try {
            while (c.moveToNext()) {
                lins.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        return lins;
    }

    /**
     * Returns the number of rows for the school, or 0 when there are none.
     */
    public int count(String schoolCode) {
        Cursor c = helper.getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM a_level_subject_combinations" +
                        " WHERE school_code = ?",
                new String[]{ schoolCode });
        try { return c.moveToFirst() ? c.getInt(0) : 0; }
        finally { c.close(); }
    }
}
