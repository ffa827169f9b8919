/*
 * Runs an A-Level mark-entry screen. A school picks class, stream, subject, paper, year and term,
 * loads a student roster with any stored marks into a grid that scrolls sideways, edits one mark
 * per exam set, writes the marks to the local database and uploads them. Filter lists and per-exam
 * maximums come from the central store once, at creation. loadStudents reads the local
 * repositories, after pullFromServer has cached a fresh roster and scores when asked, and records
 * the chosen filters in loaded. Database and network work runs on background threads and returns
 * through runOnUiThread, while a full-screen overlay disables the buttons.
 */
package com.lannoto.gigsms.ui;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lannoto.gigsms.R;
import com.lannoto.gigsms.auth.AuthManager;
import com.lannoto.gigsms.data.CentralStore;
import com.lannoto.gigsms.db.ALevelRepository;
import com.lannoto.gigsms.db.DatabaseHelper;
import com.lannoto.gigsms.db.StudentRepository;
import com.lannoto.gigsms.net.Api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A-Level Marks Entry.
 *
 * Flow:
 *   1. School picks Class, Stream, Subject, Paper, Year+Term
 *   2. LOAD → local DB (+ optional server pull for fresh roster + existing scores)
 *   3. Capture marks (per student per exam, scrollable horizontally)
 *   4. SAVE → local DB only
 *   5. SYNC → push to server
 *
 * Server endpoint (request):
 *   POST api_save_alevel_marks.php
 *   { school_code, class, stream, subject, paper, year, term,
 *     scores: [ {lin, type, score, delete?} ]  // empty score with delete=1 = DELETE on server
 *   }
 *
 * Response (expected):
 *   { success:true, inserted, updated, deleted, success_count }
 */
public class ALevelActivity extends AppCompatActivity {

    private static final String TAG = "ALevel";

    /**
     * Paper choices for the paper picker. loadStudents rebuilds a list from this array to read the
     * pick, so picker position i+1 always maps to PAPERS[i].
     */
    private static final String[] PAPERS = {"Paper1", "Paper2", "Paper3", "Paper4", "Paper5", "Paper6"};
    /**
     * Year and term pickers get no placeholder, so position 0 of each ("2024", "I") is both the
     * default shown and the value clearForm returns to.
     */
    private static final String[] YEARS  = {"2024", "2025", "2026"};
    private static final String[] TERMS  = {"I", "II", "III"};

    /**
     * School code of the signed-in user, set once in onCreate. It scopes every repository read and
     * write and every server request made here.
     */
    private String schoolCode;
    private CentralStore store;
    private ALevelRepository aLevelRepo;
    private StudentRepository studentRepo;

    // Filter spinners (class / stream / subject populated from central store)
    private Spinner spClass, spStream, spSubject, spPaper, spYear, spTerm;
    private TextView tvStrict, tvEmpty;
    private RecyclerView rv;
    private Button btnLoad, btnServer, btnSave, btnSync, btnClear;

    // Frozen header cells (mark columns horizontally scrollable together)
    private LinearLayout headerCellsContainer;
    private HorizontalScrollView headerScroll;
    private HorizontalScrollView bodyScroll;

    // Sync overlay
    private View syncOverlay;
    private TextView tvSyncTitle, tvSyncMessage;

    /**
     * Grid adapter whose rows are the single source that blur, Save and Sync read marks from.
     */
    private ALevelStudentAdapter adapter;

    // Dynamic data (from central store)
    private final List<String> classes  = new ArrayList<>();
    private final List<String> streams  = new ArrayList<>();
    private final List<String> subjects = new ArrayList<>();
    /**
     * Exam-set names in central-store order. They fix the grid columns, the header cells and the
     * inner loop of every build, save and sync, so the three always line up.
     */
    private final List<String> examSets = new ArrayList<>();
    /**
     * Maximum mark per exam set. It is filled first from each exam set's outOf and then
     * overwritten by any explicit entry in the store's examMaxMarks map.
     */
    private final Map<String, Integer> examMaxMarks = new HashMap<>();

    /**
     * Class, stream, subject, paper, year and term of the rows shown, as picked at their load.
     * Blur, Save and Sync write under these, so a picker changed without a reload moves no marks.
     */
    private String[] loaded;

    /**
     * Strict toggle, on at start. It narrows the roster only on a Server load, because a local
     * load has no server LIN set to filter by.
     */
    private boolean strictMode = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alevel);

        AuthManager auth = new AuthManager(this);
        AuthManager.UserData ud = auth.getUser();
        // Without a signed-in user there is no school code to scope data, so the screen closes
        // before any view is wired.
        if (ud == null) { finish(); return; }
        schoolCode = ud.schoolCode;

        store = new CentralStore(this);
        // Both repositories wrap the same shared database helper instance.
        DatabaseHelper db = DatabaseHelper.getInstance(this);
        aLevelRepo  = new ALevelRepository(db);
        studentRepo = new StudentRepository(db);

        // Spinners
        spClass   = findViewById(R.id.spClass);
        spStream  = findViewById(R.id.spStream);
        spSubject = findViewById(R.id.spSubject);
        spYear    = findViewById(R.id.spYear);
        spTerm    = findViewById(R.id.spTerm);
        spPaper   = findViewById(R.id.spPaper);

        tvStrict = findViewById(R.id.tvStrict);
        tvEmpty  = findViewById(R.id.tvEmpty);
        rv       = findViewById(R.id.rvStudents);

        btnLoad   = findViewById(R.id.btnLoad);
        btnServer = findViewById(R.id.btnServer);
        btnSave   = findViewById(R.id.btnSave);
        btnSync   = findViewById(R.id.btnSync);
        btnClear  = findViewById(R.id.btnClear);

        headerCellsContainer = findViewById(R.id.headerCellsContainer);
        headerScroll         = findViewById(R.id.headerScroll);
        bodyScroll           = findViewById(R.id.bodyScroll);

        // Sync horizontal scroll between header & rows
        if (bodyScroll != null && headerScroll != null) {
            bodyScroll.setOnScrollChangeListener(
                    (v, sx, sy, ox, oy) -> headerScroll.scrollTo(sx, 0));
        }

        // Sync overlay
        syncOverlay = LayoutInflater.from(this).inflate(R.layout.dialog_sync_progress, null);
        syncOverlay.setVisibility(View.GONE);
        addContentView(syncOverlay, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        tvSyncTitle   = syncOverlay.findViewById(R.id.tvSyncTitle);
        tvSyncMessage = syncOverlay.findViewById(R.id.tvSyncMessage);

        // RecyclerView
        adapter = new ALevelStudentAdapter(examMaxMarks);
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(adapter);
        adapter.setListener(new ALevelStudentAdapter.Listener() {
            // Edits are not persisted while typing; only a blur writes a mark.
            @Override public void onMarkChanged(int pos, String examSet, String value) {}
            @Override public void onMarkBlur(int pos, String examSet) { handleMarkBlur(pos, examSet); }
        });

        // Buttons
        btnLoad.setOnClickListener(v -> {
            Log.i(TAG, "=== LOAD clicked, enabled=" + btnLoad.isEnabled() + " ===");
            // Load reads only the local database; Server pulls from the server first and then
            // reads locally.
            loadStudents(false);
        });
        btnServer.setOnClickListener(v -> {
            Log.i(TAG, "=== SERVER clicked, enabled=" + btnServer.isEnabled() + " ===");
            loadStudents(true);
        });
        btnSave.setOnClickListener(v -> saveLocally());
        btnSync.setOnClickListener(v -> confirmSync());
        btnClear.setOnClickListener(v -> clearForm());

        tvStrict.setText(strictMode ? "🔒 Strict" : "🔓 All");
        tvStrict.setOnClickListener(v -> {
            strictMode = !strictMode;
            tvStrict.setText(strictMode ? "🔒 Strict" : "🔓 All");
        });

        // Runs after the adapter exists, because loadFilters passes the exam sets to it.
        loadFilters();
    }

    // ================================================================
    // OVERLAY HELPERS
    // ================================================================
    private void showOverlay(String title, String message) {
        tvSyncTitle.setText(title);
        tvSyncMessage.setText(message);
        syncOverlay.setVisibility(View.VISIBLE);
        syncOverlay.bringToFront();
        // All five buttons are blocked, so no second load, save or sync can start while a
        // background job is running.
        disableButtons(true);
    }
    private void updateOverlay(String message) { tvSyncMessage.setText(message); }
    /**
     * Re-enables every button, then updateLoadButtons turns Load and Server off again unless the
     * four required pickers are set. That order must stay.
     */
    private void hideOverlay() {
        syncOverlay.setVisibility(View.GONE);
        disableButtons(false);
        updateLoadButtons();
    }
    private void disableButtons(boolean disabled) {
        btnLoad.setEnabled(!disabled); btnServer.setEnabled(!disabled);
        btnSave.setEnabled(!disabled); btnSync.setEnabled(!disabled);
        btnClear.setEnabled(!disabled);
    }

    // ================================================================
    // LOAD FILTERS FROM CENTRAL STORE + populate spinners
    // ================================================================
    private void loadFilters() {
        // A null result or a missing A-Level section means the filters were never downloaded,
        // which leads to the else branch.
        CentralStore.SchoolFilters f = store.get(schoolCode);
        if (f != null && f.aLevel != null) {
            classes.clear();  classes.addAll(f.aLevel.classes);
            streams.clear();  streams.addAll(f.aLevel.streams);
            subjects.clear(); subjects.addAll(f.aLevel.subjects);

            examSets.clear();
            examMaxMarks.clear();
            for (CentralStore.ALevelExamSet es : f.aLevel.examSets) {
                examSets.add(es.examSet);
                examMaxMarks.put(es.examSet, es.outOf);
            }
            // Explicit maximums win over outOf. For example, an exam set with outOf 100 and an
            // entry of 80 here ends up at 80.
            if (f.aLevel.examMaxMarks != null) {
                for (Map.Entry<String,Integer> e : f.aLevel.examMaxMarks.entrySet()) {
                    examMaxMarks.put(e.getKey(), e.getValue());
                }
            }
            // Columns go to the adapter first, then the pickers are filled and the header cells
            // are built from the same examSets order.
            adapter.setExamSets(examSets);
            setupAllPickers();
            buildExamSetHeader();
        } else {
            Toast.makeText(this, "No A-Level filters. Run Update Data first.", Toast.LENGTH_LONG).show();
            // The lists stay empty, so the pickers show only placeholders and setupAllPickers'
            // call to updateLoadButtons also leaves Load and Server off.
            btnLoad.setEnabled(false);
            btnServer.setEnabled(false);
            setupAllPickers();
        }
    }

    // ================================================================
    // SPINNER SETUP
    // ================================================================
    private void setupAllPickers() {
        setAdapter(spClass,   "Select Class",  classes);
        setAdapter(spStream,  "Select Stream", streams);
        setAdapter(spSubject, "Select Subject", subjects);
        // listOf makes a fresh list each time, so the picker gets its own copy of the paper names.
        setAdapter(spPaper,   "Select Paper",  listOf(PAPERS));

        // Year/Term always have defaults (no placeholder)
        setAdapter(spYear, null, listOf(YEARS));
        setAdapter(spTerm, null, listOf(TERMS));

        // One listener is shared by all six pickers, so any change of selection rechecks whether
        // loading is allowed.
        AdapterView.OnItemSelectedListener sel = new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                updateLoadButtons();
            }
            @Override public void onNothingSelected(AdapterView<?> p) {}
        };
        spClass.setOnItemSelectedListener(sel);
        spStream.setOnItemSelectedListener(sel);
        spSubject.setOnItemSelectedListener(sel);
        spPaper.setOnItemSelectedListener(sel);
        spYear.setOnItemSelectedListener(sel);
        spTerm.setOnItemSelectedListener(sel);

        updateLoadButtons();
    }

    /** @param placeholder shown as position 0; pass null if no placeholder */
    private void setAdapter(Spinner sp, String placeholder, List<String> items) {
        List<String> data = new ArrayList<>();
        if (placeholder != null) data.add(placeholder);
        data.addAll(items);
        ArrayAdapter<String> a = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, data);
        a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp.setAdapter(a);
    }

    private static List<String> listOf(String[] arr) {
        List<String> out = new ArrayList<>();
        for (String s : arr) out.add(s);
        return out;
    }

    /** Returns the user-selected value, or empty string if at placeholder position 0. */
    private String pickerValue(Spinner sp, List<String> items) {
        // With "Select Paper" first, position 2 gives items.get(1) = "Paper2". Position 0, or -1
        // when nothing is selected, gives "".
        int pos = sp.getSelectedItemPosition();
        if (pos <= 0) return "";
        return items.get(pos - 1);
    }

    /**
     * Year and term are left out of the check because they always hold a real value.
     */
    private void updateLoadButtons() {
        // Class, Stream, Subject, Paper must be picked. Year/Term have defaults.
        boolean ready = spClass.getSelectedItemPosition() > 0
                && spStream.getSelectedItemPosition() > 0
                && spSubject.getSelectedItemPosition() > 0
                && spPaper.getSelectedItemPosition() > 0;
        Log.i(TAG, "updateLoadButtons: ready=" + ready
                + " [class=" + spClass.getSelectedItemPosition()
                + " stream=" + spStream.getSelectedItemPosition()
                + " subject=" + spSubject.getSelectedItemPosition()
                + " paper=" + spPaper.getSelectedItemPosition() + "]");
        btnLoad.setEnabled(ready);
        btnServer.setEnabled(ready);
    }

    // ================================================================
    // BUILD HEADER (exam set columns)
    // ================================================================
    private void buildExamSetHeader() {
        // A layout without the header container simply gets no column header.
        if (headerCellsContainer == null) return;
        headerCellsContainer.removeAllViews();
        LayoutInflater inf = LayoutInflater.from(this);
        for (String es : examSets) {
            View cell = inf.inflate(R.layout.item_alevel_header_cell, headerCellsContainer, false);
            TextView tvName = cell.findViewById(R.id.tvHeaderName);
            TextView tvMax  = cell.findViewById(R.id.tvHeaderMax);
            tvName.setText(es);
            Integer max = examMaxMarks.get(es);
            // Shows the column's maximum, for example "/80", or "/100" when the exam set has no
            // maximum on record.
            tvMax.setText("/" + (max != null ? max : 100));
            headerCellsContainer.addView(cell);
        }
    }

    // ================================================================
    // LOAD STUDENTS (local DB + optional server pull)
    // ================================================================
    private void loadStudents(boolean fromServer) {
        // Picks are read on the UI thread before the worker starts, and the worker lambda captures
        // them.
        String cls     = pickerValue(spClass,   classes);
        String stream  = pickerValue(spStream,  streams);
        String subject = pickerValue(spSubject, subjects);
        String paper   = pickerValue(spPaper,   listOf(PAPERS));
        // Year and term have no placeholder, so the selected item is the value itself.
        String year    = (String) spYear.getSelectedItem();
        String term    = (String) spTerm.getSelectedItem();

        Log.i(TAG, ">>> loadStudents(" + fromServer + ") strict=" + strictMode
                + " cls=[" + cls + "] stream=[" + stream + "] subject=[" + subject
                + "] paper=[" + paper + "] year=[" + year + "] term=[" + term + "]");

        // Also guards direct calls, because Load and Server can be enabled by the readiness check
        // alone.
        if (TextUtils.isEmpty(cls) || TextUtils.isEmpty(stream)
                || TextUtils.isEmpty(subject) || TextUtils.isEmpty(paper)) {
            Toast.makeText(this, "Pick Class, Stream, Subject, Paper", Toast.LENGTH_SHORT).show();
            return;
        }

        showOverlay(fromServer ? "Pulling from server..." : "Loading students...",
                fromServer ? "Fetching A-Level data" : "Reading from local database");

        // Snapshot of the toggle, so flipping it during a load does not change this load's filter
        // or message.
        final boolean strictFinal = strictMode;

        new Thread(() -> {
            try {
                Set<String> serverLins = null;

                if (fromServer) {
                    runOnUiThread(() -> updateOverlay("Downloading students..."));
                    // The pull writes roster and scores into the local database. The local read
                    // below then picks them up by the same path as a plain load.
                    serverLins = pullFromServer(cls, stream, subject, paper, year, term, strictFinal);
                    runOnUiThread(() -> updateOverlay("Saving to local database..."));
                }

                // Read full roster from local DB
                List<StudentRepository.Student> fullRoster =
                        studentRepo.getStudents(cls, stream, schoolCode);
                Log.i(TAG, "full roster in DB: " + fullRoster.size());

                // Strict filter
                List<StudentRepository.Student> roster = fullRoster;
                // serverLins is null on local loads, so strict mode filters nothing there. A
                // strict Server pull that returned no students leaves an empty roster.
                if (strictFinal && serverLins != null) {
                    roster = new ArrayList<>();
                    for (StudentRepository.Student s : fullRoster) {
                        if (serverLins.contains(s.lin)) roster.add(s);
                    }
                    Log.i(TAG, "strict filter: " + fullRoster.size()
                            + " -> " + roster.size() + " students");
                }

                // Load existing scores for THIS subject (paper encoded)
                String subjectKey = subject + ":" + paper;
                // Marks are stored per "Subject:Paper" key, so "Physics" with "Paper2" reads
                // "Physics:Paper2" and each paper keeps its own marks.
                List<ALevelRepository.RawScore> rawScores =
                        aLevelRepo.getScoresForSubject(cls, stream, year, term, schoolCode, subjectKey);
                Log.i(TAG, "scores for subject [" + subjectKey + "]: " + rawScores.size());
                // Groups the scores by LIN and then by exam set. A repeated LIN and exam-set pair
                // keeps the last mark read.
                Map<String, Map<String, Double>> scoresByLin = new HashMap<>();
                for (ALevelRepository.RawScore r : rawScores) {
                    scoresByLin.computeIfAbsent(r.lin, k -> new HashMap<>()).put(r.type, r.mark);
                }

                // Build rows + persisted set
                List<ALevelStudentAdapter.Row> rows = new ArrayList<>();
                Set<String> persistedKeys = new HashSet<>();

                // One row per roster student, with one cell per exam set, even when no mark is
                // stored.
                for (StudentRepository.Student s : roster) {
                    ALevelStudentAdapter.Row row =
                            new ALevelStudentAdapter.Row(s.lin, s.name);
                    Map<String, Double> saved = scoresByLin.get(s.lin);
                    for (String es : examSets) {
                        String mark = "";
                        if (saved != null && saved.containsKey(es)) {
                            Double m = saved.get(es);
                            if (m != null) {
                                // Whole numbers drop the decimal: 75.0 shows as "75", while 72.5
                                // stays "72.5". A null stored mark stays blank.
                                mark = (m == Math.floor(m)) ? String.valueOf(m.intValue()) : String.valueOf(m);
                                // Keys take the form "lin|examSet" and mark cells that already
                                // hold a stored value.
                                persistedKeys.add(s.lin + "|" + es);
                            }
                        }
                        row.marks.put(es, mark);
                        row.warnings.put(es, false);
                    }
                    rows.add(row);
                }

                Log.i(TAG, "built " + rows.size() + " rows");

                // Screen state changes only here on the UI thread. loaded is set together with the
                // rows, so it always describes what is shown.
                runOnUiThread(() -> {
                    loaded = new String[]{cls, stream, subject, paper, year, term};
                    adapter.setExamSets(examSets);
                    adapter.setPersistedKeys(persistedKeys);
                    adapter.setRows(rows);
                    tvEmpty.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
                    hideOverlay();
                    if (rows.isEmpty()) {
                        Toast.makeText(this,
                                strictFinal ? "No students for this subject. Try 🔓 All." :
                                        "No students locally. Use 'Server' to pull.",
                                Toast.LENGTH_LONG).show();
                    }
                });

            } catch (Exception e) {
                // A failed load leaves the previous rows and loaded untouched.
                Log.e(TAG, "loadStudents FAILED", e);
                runOnUiThread(() -> {
                    hideOverlay();
                    // A screen left while this ran gets no dialog.
                    if (isFinishing() || isDestroyed()) return;
                    new AlertDialog.Builder(this)
                            .setTitle("Load Failed")
                            .setMessage(e.getMessage())
                            .setPositiveButton("OK", null).show();
                });
            }
        }).start();
    }

    /**
     * GET api_get_alevel_students.php
     * Returns SET of LINs from server. Caches students + scores into local DB.
     */
    private Set<String> pullFromServer(String cls, String stream, String subject, String paper,
                                       String year, String term, boolean strict) throws Exception {
        // Class, stream, subject and paper go through Uri.encode; the school code, year and term
        // are appended as they stand.
        String url = "https://marks.example/ams/api/api_get_alevel_students.php"
                + "?school_code=" + schoolCode
                + "&class=" + Uri.encode(cls)
                + "&stream=" + Uri.encode(stream)
                + "&subject=" + Uri.encode(subject)
                + "&year=" + year + "&term=" + term
                + "&paper=" + Uri.encode(paper)
                + "&strict_mode=" + (strict ? 1 : 0);

        Log.i(TAG, "GET " + url);
        JSONObject resp = Api.get(url);

        // The server's own message becomes the exception text, which the Load Failed dialog in
        // loadStudents then shows.
        if (!resp.optBoolean("success")) {
            throw new Exception(resp.optString("message", "server rejected"));
        }
        // A response without a data object throws here and surfaces through the same Load Failed
        // dialog.
        JSONObject data = resp.getJSONObject("data");
        JSONArray studentsArr = data.optJSONArray("students");
        JSONObject scoresObj = data.optJSONObject("scores");
        // total_students is read only for the log line.
        int totalStudentsField = data.optInt("total_students", -1);

        Log.i(TAG, "server returned: students=" + (studentsArr == null ? "null" : studentsArr.length())
                + " total_students=" + totalStudentsField);

        Set<String> seen = new HashSet<>();
        // With no students array, the method returns before any database write, so scores in that
        // response are not cached either.
        if (studentsArr == null) return seen;

        List<StudentRepository.Student> students = new ArrayList<>();
        for (int i = 0; i < studentsArr.length(); i++) {
            JSONObject s = studentsArr.getJSONObject(i);
            String lin = s.optString("lin");
            String name = s.optString("name");
            // optString gives "" for a missing key, so a student without a LIN is skipped, is not
            // stored and is kept out of the returned set.
            if (lin == null || lin.isEmpty()) {
                Log.w(TAG, "  skip student[" + i + "] empty lin, name=[" + name + "]");
                continue;
            }
            students.add(new StudentRepository.Student(lin, name));
            seen.add(lin);
        }
        Log.i(TAG, "upserting " + students.size()
                + " students for class=[" + cls + "] stream=[" + stream + "]");
        // Students are written under the picked class, stream and school, where
        // studentRepo.getStudents later finds them.
        studentRepo.upsertAll(students, cls, stream, schoolCode);

        // Save scores into local DB (subjectKey = "Subject:Paper")
        String subjectKey = subject + ":" + paper;
        List<ALevelRepository.ScoreRow> scoreRows = new ArrayList<>();
        if (scoresObj != null) {
            // The scores object is keyed by LIN, and each value is an object keyed by exam set
            // whose values are read as strings.
            Iterator<String> lins = scoresObj.keys();
            while (lins.hasNext()) {
                String lin = lins.next();
                JSONObject studentScores = scoresObj.optJSONObject(lin);
                if (studentScores == null) continue;
                Iterator<String> types = studentScores.keys();
                while (types.hasNext()) {
                    String type = types.next();
                    String v = studentScores.optString(type, "");
                    // An empty value, a missing value or the literal "null" becomes a null mark.
                    // Anything else is parsed, so "67.5" becomes 67.5. An unparsable value throws
                    // and ends the load in the dialog.
                    Double mark = (v == null || v.isEmpty() || v.equals("null")) ? null :
                            Double.parseDouble(v);
                    // Each score is tagged with subjectKey, the key getScoresForSubject filters
                    // on.
                    scoreRows.add(new ALevelRepository.ScoreRow(lin, type, mark, subjectKey));
                }
            }
        }
        Log.i(TAG, "upserting " + scoreRows.size()
                + " scores for subjectKey [" + subjectKey + "]");
        // The returned set holds only students with a non-empty LIN.
        aLevelRepo.saveScores(cls, stream, year, term, schoolCode, scoreRows);
        return seen;
    }

    // ================================================================
    // MARK BLUR → persist single mark to DB
    // ================================================================
    private void handleMarkBlur(int pos, String examSet) {
        List<ALevelStudentAdapter.Row> rows = adapter.getRows();
        // Drops a blur whose position no longer exists after the rows were replaced.
        if (pos >= rows.size()) return;
        ALevelStudentAdapter.Row row = rows.get(pos);
        Boolean warn = row.warnings.get(examSet);
        // A cell flagged invalid is not written; it is stored on a later valid blur or on Save.
        if (warn != null && warn) return; // skip if invalid

        String cls     = loaded[0];
        String stream  = loaded[1];
        String subject = loaded[2];
        String paper   = loaded[3];
        String year    = loaded[4];
        String term    = loaded[5];
        String subjectKey = subject + ":" + paper;

        String valStr = row.marks.get(examSet);
        // A blank cell is stored as a null mark, which replaces any earlier value.
        Double mark = (valStr == null || valStr.isEmpty()) ? null : Double.parseDouble(valStr);

        // A single-row write on its own thread, with no overlay and no result reported back.
        new Thread(() ->
                aLevelRepo.saveScores(cls, stream, year, term, schoolCode,
                        Collections.singletonList(
                                new ALevelRepository.ScoreRow(row.lin, examSet, mark, subjectKey)))
        ).start();
    }

    // ================================================================
    // SAVE LOCALLY
    // ================================================================
    private void saveLocally() {
        // Also catches Save pressed before any load or after Clear, since rows are empty then.
        if (adapter.getItemCount() == 0) {
            Toast.makeText(this, "No students", Toast.LENGTH_SHORT).show();
            return;
        }
        if (adapter.hasWarnings()) {
            Toast.makeText(this, "Fix invalid marks first", Toast.LENGTH_LONG).show();
            return;
        }

        String cls     = loaded[0];
        String stream  = loaded[1];
        String subject = loaded[2];
        String paper   = loaded[3];
        String year    = loaded[4];
        String term    = loaded[5];
        String subjectKey = subject + ":" + paper;

        // Every cell is written, blanks as null, so Save also clears marks emptied in the grid.
        // Only filled cells become persisted keys. With 10 students and 3 exam sets, 30 rows are
        // written and the toast reads "Saved 30 marks", even if only 25 were filled.
        List<ALevelRepository.ScoreRow> toSave = new ArrayList<>();
        Set<String> newPersisted = new HashSet<>();
        for (ALevelStudentAdapter.Row row : adapter.getRows()) {
            for (String es : examSets) {
                String v = row.marks.get(es);
                Double mark = (v == null || v.isEmpty()) ? null : Double.parseDouble(v);
                toSave.add(new ALevelRepository.ScoreRow(row.lin, es, mark, subjectKey));
                if (mark != null) newPersisted.add(row.lin + "|" + es);
            }
        }

        showOverlay("Saving locally...", "Writing to database");
        new Thread(() -> {
            try {
                aLevelRepo.saveScores(cls, stream, year, term, schoolCode, toSave);
                runOnUiThread(() -> {
                    // Persisted keys are replaced only after the database write succeeded.
                    adapter.setPersistedKeys(newPersisted);
                    hideOverlay();
                    Toast.makeText(this, "Saved " + toSave.size() + " marks", Toast.LENGTH_SHORT).show();
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    hideOverlay();
                    if (isFinishing() || isDestroyed()) return;
                    new AlertDialog.Builder(this)
                            .setTitle("Save Failed").setMessage(e.getMessage())
                            .setPositiveButton("OK", null).show();
                });
            }
        }).start();
    }

    // ================================================================
    // SYNC → POST to server
    // ================================================================
    private void confirmSync() {
        if (adapter.getItemCount() == 0) {
            Toast.makeText(this, "Load students first", Toast.LENGTH_SHORT).show();
            return;
        }
        if (adapter.hasWarnings()) {
            Toast.makeText(this, "Fix invalid marks first", Toast.LENGTH_LONG).show();
            return;
        }

        // With 10 rows, 3 exam sets and 25 non-empty cells, empty is 5 and the prompt reads "Sync
        // 25 scores and delete 5 blank marks to server?". Since rows exist, both counts can be
        // zero only when there are no exam sets.
        int nonEmpty = adapter.countNonEmpty();
        int empty = (adapter.getItemCount() * examSets.size()) - nonEmpty;
        if (nonEmpty == 0 && empty == 0) {
            Toast.makeText(this, "Nothing to sync", Toast.LENGTH_SHORT).show();
            return;
        }

        String msg = "Sync " + nonEmpty + " scores";
        if (empty > 0) msg += " and delete " + empty + " blank marks";
        msg += " to server?";

        new AlertDialog.Builder(this)
                .setTitle("Confirm Sync").setMessage(msg)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Sync", (d, w) -> doSync())
                .show();
    }

    private void doSync() {
        // The request uses the filters of the last successful load, not the pickers' current
        // values.
        String cls     = loaded[0];
        String stream  = loaded[1];
        String subject = loaded[2];
        String paper   = loaded[3];
        String year    = loaded[4];
        String term    = loaded[5];

        showOverlay("Syncing to server...", "Preparing data");

        new Thread(() -> {
            try {
                // Builds one record per grid cell on the worker thread, so 10 rows by 3 exam sets
                // gives 30 records.
                JSONArray scores = new JSONArray();
                for (ALevelStudentAdapter.Row row : adapter.getRows()) {
                    for (String es : examSets) {
                        JSONObject o = new JSONObject();
                        o.put("lin", row.lin);
                        o.put("type", es);
                        String v = row.marks.get(es);
                        if (v != null && !v.isEmpty()) {
                            // The score is sent as the typed text, without parsing.
                            o.put("score", v);
                        } else {
                            // A blank cell is sent with an empty score and delete=1, which the
                            // request format treats as a deletion on the server.
                            o.put("score", "");
                            o.put("delete", 1);
                        }
                        scores.put(o);
                    }
                }

                final int totalRecords = scores.length();
                runOnUiThread(() -> updateOverlay("Uploading " + totalRecords + " records..."));

                JSONObject body = new JSONObject();
                body.put("school_code", schoolCode);
                body.put("class", cls);
                body.put("stream", stream);
                body.put("subject", subject);
                body.put("paper", paper);
                body.put("year", year);
                body.put("term", term);
                body.put("scores", scores);

                JSONObject resp = Api.postJson("https://marks.example/ams/api/api_save_alevel_marks.php",
                        body.toString());

                if (resp.optBoolean("success")) {
                    runOnUiThread(() -> updateOverlay("Updating local cache..."));
                    // Counts missing from the response default to 0.
                    int inserted = resp.optInt("inserted", 0);
                    int updated  = resp.optInt("updated", 0);
                    int deleted  = resp.optInt("deleted", 0);
                    int total    = resp.optInt("success_count", 0);

                    runOnUiThread(() -> {
                        hideOverlay();
                        // The overlay is always hidden, but no dialog is shown once the screen is
                        // finishing or destroyed.
                        if (isFinishing() || isDestroyed()) return;
                        new AlertDialog.Builder(this)
                                .setTitle("✅ Synced")
                                .setMessage("Inserted: " + inserted + "\nUpdated: " + updated +
                                        "\nDeleted: " + deleted + "\nTotal: " + total)
                                .setPositiveButton("OK", null).show();
                    });
                } else {
                    // Used when the server reports failure without giving a message.
                    final String msg = resp.optString("message", "Server rejected");
                    runOnUiThread(() -> {
                        hideOverlay();
                        if (isFinishing() || isDestroyed()) return;
                        new AlertDialog.Builder(this)
                                .setTitle("Sync Failed").setMessage(msg)
                                .setPositiveButton("OK", null).show();
                    });
                }

            } catch (Exception e) {
                Log.e(TAG, "sync error", e);
                runOnUiThread(() -> {
                    hideOverlay();
                    if (isFinishing() || isDestroyed()) return;
                    new AlertDialog.Builder(this)
                            .setTitle("Sync Error").setMessage(e.getMessage())
                            .setPositiveButton("OK", null).show();
                });
            }
        }).start();
    }

    // ================================================================
    // CLEAR FORM
    // ================================================================
    private void clearForm() {
        // The four filter pickers return to their placeholders, and year and term return to their
        // first entries. The grid and persisted keys are emptied, while loaded keeps its last
        // value; updateLoadButtons then turns Load and Server off.
        spClass.setSelection(0);
        spStream.setSelection(0);
        spSubject.setSelection(0);
        spPaper.setSelection(0);
        spYear.setSelection(0);
        spTerm.setSelection(0);
        adapter.setRows(new ArrayList<>());
        adapter.setPersistedKeys(new HashSet<>());
        tvEmpty.setVisibility(View.VISIBLE);
        updateLoadButtons();
    }
}
