/*
 * Stores learner lists per school and answers roster queries over them. upsertAll writes a batch
 * of students for one class and stream, and the read methods return the names in a class, the
 * streams and classes present, and a head count, each scoped by school_code.
 */
package com.lannoto.gigsms.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * All student-related database operations.
 */
public class StudentRepository {

    private final DatabaseHelper helper;

    public StudentRepository(DatabaseHelper helper) {
        this.helper = helper;
    }

    /**
     * Bulk-inserts or replaces a list of students in a single transaction.
     */
    public void upsertAll(List<Student> students, String className, String streamName,
                          String schoolCode) {
        // Returns before opening the writable database, so a null or empty list is a no-op rather
        // than an error.
        if (students == null || students.isEmpty()) return;
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (Student s : students) {
                ContentValues cv = new ContentValues();
                // lin is the primary key and every student in the batch takes the same className
                // and streamName, so a student already stored under another class or stream is
                // moved to the one given here.
                cv.put("lin", s.lin);
                cv.put("name", s.name);
                cv.put("class", className);
                cv.put("stream", streamName);
                cv.put("school_code", schoolCode);
                db.insertWithOnConflict("students", null, cv,
                        SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns all students in the given class+stream (a null or empty stream means all streams),
     * ordered by name ascending.
     */
    public List<Student> getStudents(String className, String stream, String schoolCode) {
        SQLiteDatabase db = helper.getReadableDatabase();
        List<Student> list = new ArrayList<>();
        Cursor c;
        // A null or empty stream drops the stream filter; for example, class "S1" with streams
        // East and West returns both streams' learners merged into one list sorted by name.
        if (stream == null || stream.isEmpty()) {
            c = db.rawQuery(
                    "SELECT lin, name FROM students WHERE class = ? AND school_code = ? ORDER BY name ASC",
                    new String[]{className, schoolCode});
        } else {
            c = db.rawQuery(
                    "SELECT lin, name FROM students WHERE class = ? AND stream = ? AND school_code = ? ORDER BY name ASC",
                    new String[]{className, stream, schoolCode});
        }
        try {
            while (c.moveToNext()) {
                list.add(new Student(c.getString(0), c.getString(1)));
            }
        } finally {
            c.close();
        }
        return list;
    }

    public List<String> getPresentStreams(String className, String schoolCode) {
        SQLiteDatabase db = helper.getReadableDatabase();
        List<String> streams = new ArrayList<>();
        // DISTINCT with no ORDER BY, so the order of the returned streams is whatever SQLite
        // produces.
        Cursor c = db.rawQuery(
                "SELECT DISTINCT stream FROM students WHERE class = ? AND school_code = ?",
                new String[]{className, schoolCode});
        try {
            while (c.moveToNext()) streams.add(c.getString(0));
        } finally {
            c.close();
        }
        return streams;
    }

    public List<String> getDistinctClasses(String schoolCode) {
        SQLiteDatabase db = helper.getReadableDatabase();
        List<String> classes = new ArrayList<>();
        // ORDER BY compares the class names as text, so "S10" sorts before "S2".
        Cursor c = db.rawQuery(
                "SELECT DISTINCT class FROM students WHERE school_code = ? ORDER BY class",
                new String[]{schoolCode});
        try {
            while (c.moveToNext()) classes.add(c.getString(0));
        } finally {
            c.close();
        }
        return classes;
    }

    public int countStudents(String schoolCode) {
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c = db.rawQuery(
                "SELECT COUNT(*) FROM students WHERE school_code = ?",
                new String[]{schoolCode});
        try {
            // COUNT(*) always yields one row, so the 0 fallback only covers an empty cursor.
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    /** Lightweight value object. */
    public static class Student {
        public final String lin;
        public final String name;

        public Student(String lin, String name) {
            this.lin = lin;
            this.name = name;
        }
    }
}
