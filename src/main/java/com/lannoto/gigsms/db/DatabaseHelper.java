/*
 * Creates and versions the app's local SQLite database of O-Level and A-Level learners, scores and
 * filter-cache tables, every one of which carries a school_code column to scope its rows.
 * getInstance hands out one shared helper, and the repositories open the database through it. On
 * first open, onConfigure turns on foreign key enforcement and then onCreate builds every table
 * and index. onUpgrade reruns the same CREATE ... IF NOT EXISTS statements, so a version bump only
 * adds tables and indexes that don't exist yet.
 */
package com.lannoto.gigsms.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Singleton SQLiteOpenHelper managing all local tables and indexes.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = "DatabaseHelper";

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing installs, which simply reruns
     * onCreate.
     */
    public static final int DB_VERSION = 2;
    public static final String DB_NAME = "examApp.db";

    /**
     * Table names shared with the repositories; StudentRepository writes the literal "students"
     * rather than T_STUDENTS, so renaming the constant would not reach it.
     */
    public static final String T_STUDENTS              = "students";
    public static final String T_EXAM_SCORES           = "exam_scores";
    public static final String T_EXAM_SETS             = "exam_sets";
    public static final String T_CLASSES_STREAMS       = "classes_streams";
    public static final String T_SUBJECTS_CACHE        = "subjects_cache";
    public static final String T_ALEVEL_EXAM_SETS      = "a_level_exam_sets";
    public static final String T_ALEVEL_CLASSES_STREAMS = "a_level_classes_streams";
    public static final String T_ALEVEL_SUBJECTS       = "a_level_subjects";
    public static final String T_ALEVEL_SCORES         = "a_level_exam_scores";
    public static final String T_AOI_SCORES            = "aoi_scores";
    public static final String T_AOI_CHAPTERS_CACHE    = "aoi_chapters_cache";
    public static final String T_ALEVEL_COMBOS         = "a_level_subject_combinations";

    // Double-checked locking singleton
    private static volatile DatabaseHelper instance;

    /**
     * Creates the helper lazily on first call. The volatile field plus the second null check
     * inside the lock stop two threads from each building a helper, and storing the application
     * context keeps the helper from holding on to whatever shorter-lived Context the caller
     * passed.
     */
    public static DatabaseHelper getInstance(Context ctx) {
        if (instance == null) {
            synchronized (DatabaseHelper.class) {
                if (instance == null) {
                    instance = new DatabaseHelper(ctx.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Private so getInstance is the only way to obtain a helper; the null factory means the
     * default cursor type is used.
     */
    private DatabaseHelper(Context ctx) {
        super(ctx, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        // SQLiteOpenHelper calls this while configuring the connection, before onCreate or
        // onUpgrade, so foreign key checks are on for every statement made through this helper.
        super.onConfigure(db);
        db.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // lin is the primary key, so each learner has exactly one row, and re-saving a lin
        // overwrites its class, stream and school.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + T_STUDENTS + " (" +
                "lin TEXT PRIMARY KEY, " +
                "name TEXT NOT NULL, " +
                "class TEXT NOT NULL, " +
                "stream TEXT NOT NULL, " +
                "school_code TEXT NOT NULL)");

        // The UNIQUE key leaves out class and stream, so a learner has one mark per subject, year,
        // term, exam type and school; OLevelRepository.saveScores relies on this key for its
        // replace-style upsert. synced defaults to 0 and markSynced sets it to 1.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + T_EXAM_SCORES + " (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "lin TEXT NOT NULL, " +
                "subject TEXT NOT NULL, " +
                "class TEXT NOT NULL, " +
                "stream TEXT NOT NULL, " +
                "year TEXT NOT NULL, " +
                "term TEXT NOT NULL, " +
                "type TEXT NOT NULL, " +
                "mark INTEGER, " +
                "school_code TEXT NOT NULL, " +
                "synced INTEGER DEFAULT 0, " +
                "UNIQUE(lin, subject, year, term, type, school_code))");

        // Keyed by name alone, so an exam set with the same name under another school_code
        // replaces this one on upsert.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + T_EXAM_SETS + " (" +
                "name TEXT PRIMARY KEY, " +
                "out_of INTEGER NOT NULL, " +
                "school_code TEXT NOT NULL)");

        db.execSQL("CREATE TABLE IF NOT EXISTS " + T_CLASSES_STREAMS + " (" +
                "class_name TEXT NOT NULL, " +
                "stream_name TEXT NOT NULL, " +
                "school_code TEXT NOT NULL, " +
                "PRIMARY KEY(class_name, stream_name, school_code))");

        // Also keyed by name only, so the same subject name for two schools shares one row and the
        // last upsert wins.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + T_SUBJECTS_CACHE + " (" +
                "name TEXT PRIMARY KEY, " +
                "is_optional INTEGER NOT NULL, " +
                "school_code TEXT NOT NULL)");

        db.execSQL("CREATE TABLE IF NOT EXISTS " + T_ALEVEL_EXAM_SETS + " (" +
                "name TEXT PRIMARY KEY, " +
                "out_of INTEGER NOT NULL, " +
                "school_code TEXT NOT NULL)");

        db.execSQL("CREATE TABLE IF NOT EXISTS " + T_ALEVEL_CLASSES_STREAMS + " (" +
                "class_name TEXT NOT NULL, " +
                "stream_name TEXT NOT NULL, " +
                "school_code TEXT NOT NULL, " +
                "PRIMARY KEY(class_name, stream_name, school_code))");

        db.execSQL("CREATE TABLE IF NOT EXISTS " + T_ALEVEL_SUBJECTS + " (" +
                "name TEXT PRIMARY KEY, " +
                "school_code TEXT NOT NULL)");

        // Same columns and uniqueness as the O-Level scores table except that mark is REAL, so
        // fractional marks are kept.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + T_ALEVEL_SCORES + " (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "lin TEXT NOT NULL, " +
                "subject TEXT NOT NULL, " +
                "class TEXT NOT NULL, " +
                "stream TEXT NOT NULL, " +
                "year TEXT NOT NULL, " +
                "term TEXT NOT NULL, " +
                "type TEXT NOT NULL, " +
                "mark REAL, " +
                "school_code TEXT NOT NULL, " +
                "synced INTEGER DEFAULT 0, " +
                "UNIQUE(lin, subject, year, term, type, school_code))");

        // Has no exam type column; uniqueness is per learner, chapter, subject, year, term and
        // school.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + T_AOI_SCORES + " (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "lin TEXT NOT NULL, " +
                "chapter TEXT NOT NULL, " +
                "subject TEXT NOT NULL, " +
                "class TEXT NOT NULL, " +
                "stream TEXT NOT NULL, " +
                "year TEXT NOT NULL, " +
                "term TEXT NOT NULL, " +
                "mark REAL, " +
                "school_code TEXT NOT NULL, " +
                "synced INTEGER DEFAULT 0, " +
                "UNIQUE(lin, chapter, subject, year, term, school_code))");

        db.execSQL("CREATE TABLE IF NOT EXISTS " + T_AOI_CHAPTERS_CACHE + " (" +
                "subject TEXT NOT NULL, " +
                "chapter TEXT NOT NULL, " +
                "school_code TEXT NOT NULL, " +
                "PRIMARY KEY(subject, chapter, school_code))");

        // One row per learner and school; the subject columns are nullable so a partial
        // combination can be stored.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + T_ALEVEL_COMBOS + " (" +
                "lin TEXT NOT NULL, " +
                "subject1 TEXT, " +
                "subject2 TEXT, " +
                "subject3 TEXT, " +
                "subsidiary TEXT, " +
                "school_code TEXT NOT NULL, " +
                "PRIMARY KEY(lin, school_code))");

        // Indexes for O-Level
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_students_class_stream " +
                "ON " + T_STUDENTS + " (class, stream, school_code)");
        // Column order matches the WHERE clauses of OLevelRepository.getMarks and markSynced; type
        // is not part of the index.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_scores_context " +
                "ON " + T_EXAM_SCORES + " (class, stream, subject, year, term, school_code)");

        // Indexes for A-Level
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_alevel_scores_context " +
                "ON " + T_ALEVEL_SCORES + " (class, stream, subject, year, term, school_code)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_aoi_scores_ctx " +
                "ON " + T_AOI_SCORES + " (class, stream, subject, chapter, year, term, school_code)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_alevel_combos_lin " +
                "ON " + T_ALEVEL_COMBOS + " (lin, school_code)");

        Log.i(TAG, "Database created with all tables");
    }

    /**
     * oldVersion and newVersion are ignored, so a move from version 1 to 2 and any later bump run
     * the same full DDL.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The DDLs in onCreate use CREATE IF NOT EXISTS, so existing tables
        // are untouched.
        onCreate(db);
    }
}
