/*
 * Runs a marks-entry screen for one O-Level subject and exam. Picker choices come from filters
 * cached per school in CentralStore. Loading builds one row per student from the local student and
 * marks tables, after first pulling both from the server when asked. Edits are written back per
 * row when a field loses focus, in bulk on Save, or posted to the server on Sync. Loading, blur
 * saves, Save and Sync each run on a new background thread and report back through runOnUiThread.
 * The loaded array records the picks at load time and is the key every later write uses, so a load
 * must come before any of them.
 */
package com.lannoto.gigsms.ui;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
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
import com.lannoto.gigsms.db.DatabaseHelper;
import com.lannoto.gigsms.db.OLevelRepository;
import com.lannoto.gigsms.db.StudentRepository;
import com.lannoto.gigsms.net.Api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * O-Level marks screen.
 *
 * - Filter dropdowns from saved filters; max mark derived from the selected exam set
 * - Students loaded from the local database, or pulled from the server first
 * - Save Locally: bulk save to the local database
 * - Sync to Server: send all marks, blank marks are sent as deletions
 */
public class OLevelActivity extends AppCompatActivity {

    private static final String TAG = "OLevel";

    // ---- filter spinners ----
    private Spinner spClass, spStream, spSubject, spYear, spTerm, spType;
    /**
     * Backing lists for the keyed pickers. Each picker shows a placeholder at position 0, so
     * picker position p maps to index p - 1 in its list.
     */
    private final List<String> classes = new ArrayList<>();
    private final List<String> streams = new ArrayList<>();
    private final List<String> subjects = new ArrayList<>();
    private final List<String> examSets = new ArrayList<>();
    /**
     * Exam set name to its out-of value, filled together with examSets in loadFilters and read
     * when the exam type picker changes.
     */
    private final Map<String, Integer> examSetOutOf = new HashMap<>();
    /**
     * Top of the mark range handed to the adapter. It stays 100 until an exam type with a known
     * out-of is picked, and keeps its last value when the picker returns to the placeholder.
     */
    private int maxMark = 100;
    /**
     * Class, stream, subject, year, term and exam type of the rows shown, as picked at their load.
     * Blur, Save and Sync write under these, so a picker changed without a reload moves no marks.
     */
    private String[] loaded;

    // ---- list ----
    private RecyclerView rv;
    /**
     * Holds the rows and their mark text; its warning flags, non-empty count and persisted LIN set
     * drive the score counter and the Save and Sync guards.
     */
    private OLevelStudentAdapter adapter;
    private TextView tvMaxMark, tvOptional, tvScoreCount, tvEmpty;

    // ---- action buttons ----
    private Button btnLoad, btnServer, btnSave, btnSync, btnClear;

    // ---- sync overlay ----
    private View syncOverlay;
    private TextView tvSyncTitle, tvSyncMessage;

    /**
     * Set from the signed-in user in onCreate; every repository call and server request is scoped
     * by it.
     */
    private String schoolCode;
    private CentralStore store;
    private OLevelRepository oLevelRepo;
    private StudentRepository studentRepo;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_olevel);

        AuthManager auth = new AuthManager(this);
        AuthManager.UserData u = auth.getUser();
        // Without a signed-in user there is no school code to scope data by, so the screen closes
        // before any view is bound.
        if (u == null) { finish(); return; }
        schoolCode = u.schoolCode;
        store = new CentralStore(this);
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(this);
        oLevelRepo = new OLevelRepository(dbHelper);
        studentRepo = new StudentRepository(dbHelper);

        spClass = findViewById(R.id.spClass);
        spStream = findViewById(R.id.spStream);
        spSubject = findViewById(R.id.spSubject);
        spYear = findViewById(R.id.spYear);
        spTerm = findViewById(R.id.spTerm);
        spType = findViewById(R.id.spType);
        tvMaxMark = findViewById(R.id.tvMaxMark);
        tvOptional = findViewById(R.id.tvOptional);
        tvScoreCount = findViewById(R.id.tvScoreCount);
        tvEmpty = findViewById(R.id.tvEmpty);
        rv = findViewById(R.id.rvStudents);
        btnLoad = findViewById(R.id.btnLoad);
        btnServer = findViewById(R.id.btnServer);
        btnSave = findViewById(R.id.btnSave);
        btnSync = findViewById(R.id.btnSync);
        btnClear = findViewById(R.id.btnClear);

        // The progress layout is inflated with no parent and added over the content at full size;
        // it stays hidden until showOverlay.
        syncOverlay = LayoutInflater.from(this).inflate(R.layout.dialog_sync_progress, null);
        syncOverlay.setVisibility(View.GONE);
        addContentView(syncOverlay, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
        tvSyncTitle = syncOverlay.findViewById(R.id.tvSyncTitle);
        tvSyncMessage = syncOverlay.findViewById(R.id.tvSyncMessage);

        adapter = new OLevelStudentAdapter();
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(adapter);
        // Typing only refreshes the counter; the row reaches the database when its field loses
        // focus.
        adapter.setListener(new OLevelStudentAdapter.Listener() {
            @Override public void onMarkChanged(int pos, String v) {
                updateScoreCount();
            }
            @Override public void onMarkBlur(int pos) {
                handleMarkBlur(pos);
            }
        });

        btnLoad.setOnClickListener(v -> loadStudents(false));
        btnServer.setOnClickListener(v -> loadStudents(true));
        btnSave.setOnClickListener(v -> saveLocally());
        btnSync.setOnClickListener(v -> confirmSync());
        btnClear.setOnClickListener(v -> clearForm());

        // Year and term pickers have no placeholder, so loadStudents reads their selected item
        // directly rather than through pickerValue.
        setupPicker(spYear, new String[]{"2024", "2025", "2026"});
        setupPicker(spTerm, new String[]{"I", "II", "III"});

        // Runs last because it attaches selection listeners that use the buttons, labels and
        // adapter bound above.
        loadFilters();
    }

    /**
     * Also disables every action button, so no second load, save or sync can start while one runs;
     * bringToFront raises the overlay above its sibling views.
     */
    private void showOverlay(String title, String msg) {
        tvSyncTitle.setText(title);
        tvSyncMessage.setText(msg);
        syncOverlay.setVisibility(View.VISIBLE);
        syncOverlay.bringToFront();
        disableButtons(true);
    }
    private void updateOverlay(String msg) {
        tvSyncMessage.setText(msg);
    }
    /**
     * Re-enables all five buttons whatever the picker state, so loadStudents itself rejects picks
     * still on a placeholder.
     */
    private void hideOverlay() {
        syncOverlay.setVisibility(View.GONE);
        disableButtons(false);
    }
    private void disableButtons(boolean disable) {
        btnLoad.setEnabled(!disable);
        btnServer.setEnabled(!disable);
        btnSave.setEnabled(!disable);
        btnSync.setEnabled(!disable);
        btnClear.setEnabled(!disable);
    }

    /**
     * With no cached O-Level block, both load buttons are disabled and no picker listeners are
     * attached, so nothing can be loaded.
     */
    private void loadFilters() {
        CentralStore.SchoolFilters f = store.get(schoolCode);
        if (f == null || f.oLevel == null) {
            Toast.makeText(this, "No O-Level filters. Run Update Data first.", Toast.LENGTH_LONG).show();
            btnLoad.setEnabled(false); btnServer.setEnabled(false);
            return;
        }
        CentralStore.OLevelBlock o = f.oLevel;
        classes.clear(); classes.addAll(o.classes);
        streams.clear(); streams.addAll(o.streams);
        subjects.clear(); subjects.addAll(o.subjects);
        // Names and out-of values are rebuilt in the same loop, so each name in examSets has its
        // entry in examSetOutOf.
        examSets.clear(); examSetOutOf.clear();
        for (CentralStore.ExamSet es : o.examSets) {
            examSets.add(es.name);
            examSetOutOf.put(es.name, es.outOf);
        }

        setupPicker(spClass, toArray(classes), "Select Class");
        setupPicker(spStream, toArray(streams), "Select Stream");
        setupPicker(spSubject, toArray(subjects), "Select Subject");
        setupPicker(spType, toArray(examSets), "Select Exam Type");

        // Class, stream and subject changes only refresh the load buttons.
        AdapterView.OnItemSelectedListener ls = new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) { updateLoadButtons(); }
            @Override public void onNothingSelected(AdapterView<?> p) {}
        };
        spClass.setOnItemSelectedListener(ls);
        spStream.setOnItemSelectedListener(ls);
        spSubject.setOnItemSelectedListener(ls);
        spType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                updateLoadButtons();
                // Position 0 is the placeholder. For example, picking the second exam set, at
                // position 2, reads examSets index 1 and its out-of, and falls back to 100 when
                // the map holds no value.
                if (pos > 0) {
                    String selected = examSets.get(pos - 1);
                    Integer o = examSetOutOf.get(selected);
                    maxMark = o != null ? o : 100;
                    tvMaxMark.setText("\uD83D\uDCCC Max: " + maxMark);
                    tvMaxMark.setVisibility(View.VISIBLE);
                    // The new max goes to the adapter right away, as well as on every load.
                    adapter.setMaxMark(maxMark);
                } else {
                    tvMaxMark.setVisibility(View.GONE);
                }
            }
            @Override public void onNothingSelected(AdapterView<?> p) { tvMaxMark.setVisibility(View.GONE); }
        });
        // Sets the initial button state; all four keyed pickers start on their placeholders, so
        // both load buttons start disabled.
        updateLoadButtons();
    }

    // prefix, if given, is shown as the first (placeholder) entry
    private void setupPicker(Spinner sp, String[] values, String... prefix) {
        List<String> items = new ArrayList<>();
        // Only the first prefix entry is used. With no prefix the picker shows just the values, as
        // for year and term.
        if (prefix.length > 0) items.add(prefix[0]);
        for (String v : values) items.add(v);
        ArrayAdapter<String> a = new ArrayAdapter<>(this,
            android.R.layout.simple_spinner_item, items);
        a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp.setAdapter(a);
    }

    private static String[] toArray(List<String> l) { return l.toArray(new String[0]); }

    /**
     * Maps a picker position back into its backing list past the placeholder. The placeholder, or
     * no selection at -1, gives an empty string.
     */
    private String pickerValue(Spinner sp, List<String> backing) {
        int pos = sp.getSelectedItemPosition();
        return pos <= 0 ? "" : backing.get(pos - 1);
    }

    private void updateLoadButtons() {
        // All four keyed pickers must be past their placeholders; year and term always hold a
        // value.
        boolean ready = spClass.getSelectedItemPosition() > 0
            && spStream.getSelectedItemPosition() > 0
            && spSubject.getSelectedItemPosition() > 0
            && spType.getSelectedItemPosition() > 0;
        btnLoad.setEnabled(ready); btnServer.setEnabled(ready);
    }

    private void loadStudents(boolean fromServer) {
        String cls = pickerValue(spClass, classes);
        String stream = pickerValue(spStream, streams);
        String subject = pickerValue(spSubject, subjects);
        String year = (String) spYear.getSelectedItem();
        String term = (String) spTerm.getSelectedItem();
        String type = pickerValue(spType, examSets);
        // Rejects a call made while class, stream or exam type is still on its placeholder, before
        // any overlay or thread starts.
        if (TextUtils.isEmpty(cls) || TextUtils.isEmpty(stream) || TextUtils.isEmpty(type)) {
            Toast.makeText(this, "Pick Class, Stream, Exam Type", Toast.LENGTH_SHORT).show(); return;
        }

        showOverlay(fromServer ? "Pulling from server..." : "Loading students...",
                    fromServer ? "Fetching data from server" : "Reading from local database");
        // The worker captures the values read above, so it uses the picks as they were at the
        // click even if the pickers change meanwhile.
        new Thread(() -> {
            try {
                if (fromServer) {
                    runOnUiThread(() -> updateOverlay("Downloading students..."));
                    // The pull writes into the same local tables this worker reads next, so the
                    // rows built below are read back from the database rather than taken from the
                    // response.
                    pullFromServer(cls, stream, subject, year, term, type);
                    runOnUiThread(() -> updateOverlay("Saving to local database..."));
                }
                List<StudentRepository.Student> ss =
                    studentRepo.getStudents(cls, stream, schoolCode);
                Map<String, Integer> localScores =
                    oLevelRepo.getMarks(cls, stream, subject, year, term, type, schoolCode);
                boolean optionalFlag = oLevelRepo.isOptionalSubject(subject, schoolCode);

                List<OLevelStudentAdapter.Row> rows = new ArrayList<>();
                // LINs that already have a stored mark; the adapter is told these rows are
                // persisted.
                Set<String> locallyHeld = new HashSet<>();
                for (StudentRepository.Student s : ss) {
                    OLevelStudentAdapter.Row r = new OLevelStudentAdapter.Row(s.lin, s.name);
                    Integer m = localScores.get(s.lin);
                    // For example, a stored mark of 67 becomes the text "67". A student with no
                    // stored mark keeps the mark its Row was created with.
                    if (m != null) { r.mark = String.valueOf(m); locallyHeld.add(s.lin); }
                    rows.add(r);
                }
                runOnUiThread(() -> {
                    // The key, persisted set, max and rows are all replaced in one UI-thread step,
                    // so the key always matches the rows on screen.
                    loaded = new String[]{cls, stream, subject, year, term, type};
                    adapter.setPersistedLins(locallyHeld);
                    adapter.setMaxMark(maxMark);
                    adapter.setRows(rows);
                    tvOptional.setVisibility(optionalFlag ? View.VISIBLE : View.GONE);
                    updateScoreCount();
                    tvEmpty.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
                    hideOverlay();
                    // An empty result shows the empty view and also a toast that points to the
                    // server pull.
                    if (rows.isEmpty()) {
                        Toast.makeText(this, "No students locally. Use 'Server' to pull.",
                            Toast.LENGTH_LONG).show();
                    }
                });
            } catch (final Exception ex) {
                // Any failure, including a server rejection thrown by pullFromServer, ends here
                // and its message becomes the dialog text.
                Log.e(TAG, "loadStudents", ex);
                runOnUiThread(() -> {
                    hideOverlay();
                    // A screen left while this ran gets no dialog.
                    if (isFinishing() || isDestroyed()) return;
                    new AlertDialog.Builder(this).setTitle("Load Failed")
                        .setMessage(ex.getMessage()).setPositiveButton("OK", null).show();
                });
            }
        }).start();
    }

    private void pullFromServer(String cls, String stream, String subject, String year, String term, String type) throws Exception {
        // Class, stream, subject and type are URL-encoded; the school code, year and term are
        // appended as they are.
        JSONObject resp = Api.get("https://exams.school.example/api" + "/api_get_exam_data.php"
                + "?school_code=" + schoolCode
                + "&class=" + Uri.encode(cls)
                + "&stream=" + Uri.encode(stream)
                + "&subject=" + Uri.encode(subject)
                + "&year=" + year
                + "&term=" + term
                + "&type=" + Uri.encode(type));
        // A reply without success true throws with the server's message, which loadStudents shows
        // in its failure dialog.
        if (!resp.optBoolean("success")) throw new Exception(resp.optString("message", "server rejected"));
        JSONObject data = resp.getJSONObject("data");
        JSONArray arr = data.optJSONArray("students");
        // A reply with no students array leaves the local tables untouched.
        if (arr == null) return;
        List<StudentRepository.Student> sList = new ArrayList<>();
        List<OLevelRepository.ScoreRow> marks = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.getJSONObject(i);
            String lin = o.optString("lin"); String name = o.optString("name");
            // Entries with an empty LIN are skipped entirely: they are neither stored as students
            // nor given a mark.
            if (lin.isEmpty()) continue;
            sList.add(new StudentRepository.Student(lin, name));
            String mk = o.optString("mark", "");
            // A missing, empty or literal "null" mark becomes null. Other values are parsed as
            // decimals and rounded, so "72.5" becomes 73 and "72.4" becomes 72. A non-numeric
            // value throws and aborts the whole pull.
            Integer mv = !mk.isEmpty() && !mk.equals("null") ? (int) Math.round(Double.parseDouble(mk)) : null;
            marks.add(new OLevelRepository.ScoreRow(lin, mv));
        }
        // Students are stored before their marks, and all marks for the selection, null ones
        // included, go to the repository in one call.
        studentRepo.upsertAll(sList, cls, stream, schoolCode);
        oLevelRepo.saveScores(cls, stream, subject, year, term, type, schoolCode, marks);
    }

    /**
     * Writes one row as soon as its field loses focus, under the loaded key rather than the
     * current picks.
     */
    private void handleMarkBlur(int pos) {
        List<OLevelStudentAdapter.Row> rows = adapter.getRows();
        // Positions past the end of the current rows are ignored.
        if (pos >= rows.size()) return;
        OLevelStudentAdapter.Row r = rows.get(pos);
        // A row the adapter has flagged invalid is not saved on blur.
        if (r.warning) return;
        String cls = loaded[0];
        String stream = loaded[1];
        String subject = loaded[2];
        String year = loaded[3];
        String term = loaded[4];
        String type = loaded[5];
        // Blank text becomes null, the same mapping the bulk save uses.
        Integer mark = r.mark.isEmpty() ? null : Integer.parseInt(r.mark);
        new Thread(() -> {
            oLevelRepo.saveScores(cls, stream, subject, year, term, type, schoolCode,
                Collections.singletonList(
                    new OLevelRepository.ScoreRow(r.lin, mark)));
            // Redraws just this row once the write returns.
            runOnUiThread(() -> adapter.notifyItemChanged(pos));
        }).start();
    }

    /**
     * For example, 12 rows with 9 filled shows 9 / 12.
     */
    private void updateScoreCount() {
        int n = adapter.countNonEmpty();
        tvScoreCount.setText("\uD83D\uDCCA Scores: " + n + " / " + adapter.getItemCount());
    }

    private void saveLocally() {
        if (adapter.getItemCount() == 0) {
            Toast.makeText(this, "No students", Toast.LENGTH_SHORT).show(); return;
        }
        // Invalid marks block the whole save, so no row is written while any is flagged.
        if (adapter.hasWarnings()) {
            Toast.makeText(this, "Fix invalid marks first", Toast.LENGTH_LONG).show();
            return;
        }
        String cls = loaded[0];
        String stream = loaded[1];
        String subject = loaded[2];
        String year = loaded[3];
        String term = loaded[4];
        String type = loaded[5];
        // Every row is sent, blanks as null. The toast therefore counts students, not marks.
        List<OLevelRepository.ScoreRow> marks = new ArrayList<>();
        for (OLevelStudentAdapter.Row r : adapter.getRows()) {
            Integer mark = r.mark.isEmpty() ? null : Integer.parseInt(r.mark);
            marks.add(new OLevelRepository.ScoreRow(r.lin, mark));
        }
        showOverlay("Saving locally...", "Writing to database");
        new Thread(() -> {
            try {
                oLevelRepo.saveScores(cls, stream, subject, year, term, type, schoolCode, marks);
                Set<String> written = new HashSet<>();
                // Only rows with text count as persisted, and this set replaces the adapter's
                // previous one.
                for (OLevelStudentAdapter.Row r : adapter.getRows()) if (!r.mark.isEmpty()) written.add(r.lin);
                runOnUiThread(() -> {
                    adapter.setPersistedLins(written);
                    hideOverlay();
                    Toast.makeText(this, "Saved " + marks.size() + " students",
                        Toast.LENGTH_SHORT).show();
                });
            } catch (final Exception ex) {
                runOnUiThread(() -> {
                    hideOverlay();
                    if (isFinishing() || isDestroyed()) return;
                    new AlertDialog.Builder(this).setTitle("Save Failed")
                        .setMessage(ex.getMessage()).setPositiveButton("OK", null).show();
                });
            }
        }).start();
    }

    private void confirmSync() {
        if (adapter.getItemCount() == 0) {
            Toast.makeText(this, "Load students first", Toast.LENGTH_SHORT).show(); return;
        }
        if (adapter.hasWarnings()) {
            Toast.makeText(this, "Fix invalid marks first", Toast.LENGTH_LONG).show(); return;
        }
        int nonEmpty = adapter.countNonEmpty();
        // Blank rows count as deletions. For example, 30 rows with 25 marks ask to sync 25 scores
        // and delete 5 blank marks.
        int blank = adapter.getItemCount() - nonEmpty;
        if (nonEmpty == 0 && blank == 0) { Toast.makeText(this, "Nothing to sync", Toast.LENGTH_SHORT).show(); return; }
        String msg = "Sync " + nonEmpty + " scores";
        if (blank > 0) msg += " and delete " + blank + " blank marks";
        msg += " to server?";
        new AlertDialog.Builder(this)
            .setTitle("Confirm Sync").setMessage(msg)
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Sync", (d, w) -> doSync())
            .show();
    }

    private void doSync() {
        // Like Save, Sync sends under the selection captured at load time.
        String cls = loaded[0];
        String stream = loaded[1];
        String subject = loaded[2];
        String year = loaded[3];
        String term = loaded[4];
        String type = loaded[5];

        showOverlay("Syncing to server...", "Preparing data");
        new Thread(() -> {
            try {
                JSONArray scores = new JSONArray();
                // Each row becomes one entry. A filled row sends its mark text as the score; a
                // blank row sends an empty score with delete set to 1.
                for (OLevelStudentAdapter.Row r : adapter.getRows()) {
                    JSONObject o = new JSONObject();
                    o.put("lin", r.lin);
                    if (r.mark.isEmpty()) { o.put("score", ""); o.put("delete", 1); }
                    else o.put("score", r.mark);
                    scores.put(o);
                }
                runOnUiThread(() -> updateOverlay("Uploading " + scores.length() + " records..."));
                JSONObject body = new JSONObject();
                body.put("school_code", schoolCode);
                body.put("class", cls);
                body.put("stream", stream);
                body.put("subject", subject);
                body.put("year", year);
                body.put("term", term);
                body.put("type", type);
                body.put("scores", scores);
                body.put("converter_from", 0);

                JSONObject resp = Api.postJson(
                    "https://exams.school.example/api" + "/api_save_exam_marks.php", body.toString());
                // Only a success reply marks the loaded selection as synced locally. The counts
                // shown come from the reply and default to 0 when absent.
                if (resp.optBoolean("success")) {
                    runOnUiThread(() -> updateOverlay("Updating local cache..."));
                    oLevelRepo.markSynced(cls, stream, subject, year, term, type, schoolCode);
                    int ins = resp.optInt("inserted", 0);
                    int upd = resp.optInt("updated", 0);
                    int del = resp.optInt("deleted", 0);
                    int total = resp.optInt("success_count", 0);
                    runOnUiThread(() -> {
                        hideOverlay();
                        if (isFinishing() || isDestroyed()) return;
                        new AlertDialog.Builder(this).setTitle("\u2705 Synced")
                            .setMessage("Inserted: " + ins + "\nUpdated: " + upd
                                + "\nDeleted: " + del + "\nTotal: " + total)
                            .setPositiveButton("OK", null).show();
                    });
                } else {
                    // A reply without success true leaves local sync state unchanged and shows the
                    // server's message.
                    String serverMsg = resp.optString("message", "Server rejected");
                    runOnUiThread(() -> {
                        hideOverlay();
                        if (isFinishing() || isDestroyed()) return;
                        new AlertDialog.Builder(this).setTitle("Sync Failed")
                            .setMessage(serverMsg).setPositiveButton("OK", null).show();
                    });
                }
            } catch (final Exception ex) {
                // Network, JSON and repository errors all land here, including a failure in
                // markSynced after the server has accepted the marks.
                Log.e(TAG, "sync error", ex);
                runOnUiThread(() -> {
                    hideOverlay();
                    if (isFinishing() || isDestroyed()) return;
                    new AlertDialog.Builder(this).setTitle("Sync Error")
                        .setMessage(ex.getMessage()).setPositiveButton("OK", null).show();
                });
            }
        }).start();
    }

    private void clearForm() {
        // Returns all six pickers to their first entry. For year and term that is the first value,
        // since they have no placeholder.
        spClass.setSelection(0); spStream.setSelection(0);
        spSubject.setSelection(0); spType.setSelection(0);
        spYear.setSelection(0); spTerm.setSelection(0);
        // The rows and persisted set are emptied, but the loaded key is kept as it was.
        adapter.setRows(new ArrayList<>());
        adapter.setPersistedLins(new HashSet<>());
        tvEmpty.setVisibility(View.VISIBLE);
        // Refreshes the counter to 0 / 0. Picker resets that change a selection go through the
        // listeners, which disable the load buttons again.
        updateScoreCount();
    }
}
