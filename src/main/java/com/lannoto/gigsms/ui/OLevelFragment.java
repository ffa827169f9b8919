/*
 * Runs the O-Level mark entry screen for the signed-in user's school. Class, stream, subject and
 * exam-type choices come from the school's filters in CentralStore; year and term come from fixed
 * lists. Load reads students and stored marks from the local repositories, and Server first pulls
 * that selection from the portal into them. Marks are written locally when a field loses focus or
 * on Save, and Sync posts every row to the portal before marking the local marks synced. Each slow
 * step runs on its own thread and posts results back through runOnUi, while a full-screen overlay
 * disables the buttons until the work ends.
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
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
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

public class OLevelFragment extends Fragment {

    private static final String TAG = "OLevelFragment";

    /**
     * Class, stream, subject and type pickers put a hint at position 0, so a selected position p
     * maps to index p-1 of the matching list below. Year and term pickers have no hint.
     */
    private Spinner spClass, spStream, spSubject, spYear, spTerm, spType;
    private TextView tvMaxMark, tvOptional, tvScoreCount, tvEmpty;
    private RecyclerView rv;
    private ProgressBar progress;
    private Button btnLoad, btnServer, btnSave, btnSync, btnClear;

    private View syncOverlay;
    private TextView tvSyncTitle, tvSyncMessage;

    private String schoolCode;
    private OLevelRepository oLevelRepo;
    private StudentRepository studentRepo;

    private CentralStore store;
    /**
     * The classes, streams, subjects and examSets lists are filled by loadFilters in the same
     * order as their picker items after the hint, which is what lets pickerValue index them
     * directly.
     */
    private final List<String> classes = new ArrayList<>();
    private final List<String> streams = new ArrayList<>();
    private final List<String> subjects = new ArrayList<>();
    private final List<String> examSets = new ArrayList<>();
    /**
     * Maps each exam set name to its out-of mark. If two sets share a name, the later one's value
     * is kept.
     */
    private final Map<String, Integer> examSetOutOf = new HashMap<>();
    /**
     * Maximum mark for the chosen exam type. It stays 100 until a type with a known out-of value
     * is picked, and it is handed to the adapter both on type pick and at each load.
     */
    private int maxMark = 100;
    /**
     * Class, stream, subject, year, term and exam type of the rows shown, as picked at their load.
     * Blur, Save and Sync write under these, so a picker changed without a reload moves no marks.
     */
    private String[] loaded;

    private OLevelStudentAdapter adapter;

    /**
     * If no user is signed in, the activity is finished and the bare view is returned with nothing
     * wired. Otherwise the buttons and adapter are bound before loadFilters runs, because
     * loadFilters enables and disables buttons and reads the pickers.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_olevel, container, false);

        AuthManager auth = new AuthManager(requireContext());
        AuthManager.UserData user = auth.getUser();
        if (user == null) {
            requireActivity().finish();
            return v;
        }
        schoolCode = user.schoolCode;

        store = new CentralStore(requireContext());
        DatabaseHelper dbh = DatabaseHelper.getInstance(requireContext());
        oLevelRepo = new OLevelRepository(dbh);
        studentRepo = new StudentRepository(dbh);

        spClass = v.findViewById(R.id.spClass);
        spStream = v.findViewById(R.id.spStream);
        spSubject = v.findViewById(R.id.spSubject);
        spYear = v.findViewById(R.id.spYear);
        spTerm = v.findViewById(R.id.spTerm);
        spType = v.findViewById(R.id.spType);
        tvMaxMark = v.findViewById(R.id.tvMaxMark);
        tvOptional = v.findViewById(R.id.tvOptional);
        tvScoreCount = v.findViewById(R.id.tvScoreCount);
        tvEmpty = v.findViewById(R.id.tvEmpty);
        rv = v.findViewById(R.id.rvStudents);
        progress = v.findViewById(R.id.progress);
        btnLoad = v.findViewById(R.id.btnLoad);
        btnServer = v.findViewById(R.id.btnServer);
        btnSave = v.findViewById(R.id.btnSave);
        btnSync = v.findViewById(R.id.btnSync);
        btnClear = v.findViewById(R.id.btnClear);

        // Overlay
        syncOverlay = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_sync_progress, null);
        // The overlay is added to the activity's content view rather than this fragment's layout,
        // so it covers the whole screen. That is also why onDestroyView has to remove it by hand.
        syncOverlay.setVisibility(View.GONE);
        ((ViewGroup) requireActivity().findViewById(android.R.id.content)).addView(syncOverlay,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        tvSyncTitle = syncOverlay.findViewById(R.id.tvSyncTitle);
        tvSyncMessage = syncOverlay.findViewById(R.id.tvSyncMessage);

        adapter = new OLevelStudentAdapter();
        rv.setLayoutManager(new LinearLayoutManager(requireContext()));
        rv.setAdapter(adapter);
        // Each edit only refreshes the filled count; the local database write happens on blur, one
        // row at a time.
        adapter.setListener(new OLevelStudentAdapter.Listener() {
            @Override
            public void onMarkChanged(int pos, String value) {
                updateScoreCount();
            }

            @Override
            public void onMarkBlur(int pos) {
                handleMarkBlur(pos);
            }
        });

        // Load reads only the local database, while Server pulls from the portal, stores the
        // result locally, and then reads it back the same way.
        btnLoad.setOnClickListener(x -> {
            Log.i(TAG, "=== LOAD clicked ===");
            loadStudents(false);
        });
        btnServer.setOnClickListener(x -> {
            Log.i(TAG, "=== SERVER clicked ===");
            loadStudents(true);
        });
        btnSave.setOnClickListener(x -> {
            Log.i(TAG, "=== SAVE clicked ===");
            saveLocally();
        });
        btnSync.setOnClickListener(x -> {
            Log.i(TAG, "=== SYNC clicked ===");
            confirmSync();
        });
        btnClear.setOnClickListener(x -> {
            Log.i(TAG, "=== CLEAR clicked ===");
            clearForm();
        });

        // With no hint item, selection 0 means the first year and term "I", which is also what
        // clearForm resets these two pickers to.
        setupPicker(spYear, new String[]{"2024","2025","2026"});
        setupPicker(spTerm, new String[]{"I","II","III"});

        loadFilters();
        return v;
    }

    /**
     * Posts r to the UI thread, where it runs only while this fragment still has its view: a
     * thread's result that arrives after the view is destroyed touches none of it.
     */
    private void runOnUi(Runnable r) {
        requireActivity().runOnUiThread(() -> { if (getView() != null) r.run(); });
    }

    /**
     * Disables all five buttons for as long as the overlay is visible, so a second load, save or
     * sync can't start on top of a running one.
     */
    private void showOverlay(String title, String message) {
        tvSyncTitle.setText(title);
        tvSyncMessage.setText(message);
        syncOverlay.setVisibility(View.VISIBLE);
        syncOverlay.bringToFront();
        disableButtons(true);
    }

    private void updateOverlay(String message) {
        tvSyncMessage.setText(message);
    }

    /**
     * updateLoadButtons must run after the blanket re-enable, so Load and Server turn back off
     * unless all four hint pickers have a real choice.
     */
    private void hideOverlay() {
        syncOverlay.setVisibility(View.GONE);
        disableButtons(false);
        updateLoadButtons();
    }

    private void disableButtons(boolean disable) {
        btnLoad.setEnabled(!disable);
        btnServer.setEnabled(!disable);
        btnSave.setEnabled(!disable);
        btnSync.setEnabled(!disable);
        btnClear.setEnabled(!disable);
    }

    /**
     * If the school has no stored O-Level block, a toast is shown and Load and Server are
     * disabled. The pickers keep no adapter in that case, so their selected position stays invalid
     * and updateLoadButtons keeps both buttons off.
     */
    private void loadFilters() {
        CentralStore.SchoolFilters f = store.get(schoolCode);
        if (f == null || f.oLevel == null) {
            Toast.makeText(requireContext(), "No O-Level filters. Run Update Data first.", Toast.LENGTH_LONG).show();
            btnLoad.setEnabled(false);
            btnServer.setEnabled(false);
            return;
        }
        CentralStore.OLevelBlock ol = f.oLevel;
        classes.clear();
        classes.addAll(ol.classes);
        streams.clear();
        streams.addAll(ol.streams);
        subjects.clear();
        subjects.addAll(ol.subjects);
        examSets.clear();
        examSetOutOf.clear();
        // Example: sets named A (out of 50) and B (out of 100) give examSets [A, B] and the map
        // {A=50, B=100}.
        for (CentralStore.ExamSet s : ol.examSets) {
            examSets.add(s.name);
            examSetOutOf.put(s.name, s.outOf);
        }

        setupPicker(spClass, toArray(classes), "Select Class");
        setupPicker(spStream, toArray(streams), "Select Stream");
        setupPicker(spSubject, toArray(subjects), "Select Subject");
        setupPicker(spType, toArray(examSets), "Select Exam Type");

        // One listener is shared by the class, stream and subject pickers; it only re-checks
        // whether loading is allowed.
        AdapterView.OnItemSelectedListener updater = new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> a, View v, int p, long id) {
                updateLoadButtons();
            }

            public void onNothingSelected(AdapterView<?> a) {
            }
        };
        spClass.setOnItemSelectedListener(updater);
        spStream.setOnItemSelectedListener(updater);
        spSubject.setOnItemSelectedListener(updater);
        // Position 0 is the hint and hides the max label. Otherwise the type is examSets[p-1]:
        // with [A, B], position 2 reads B and its out-of value.
        spType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> a, View v, int p, long id) {
                updateLoadButtons();
                if (p <= 0) {
                    tvMaxMark.setVisibility(View.GONE);
                    return;
                }
                String t = examSets.get(p - 1);
                Integer outOf = examSetOutOf.get(t);
                // A set with no out-of entry falls back to 100.
                maxMark = outOf != null ? outOf : 100;
                tvMaxMark.setText("\uD83D\uDCCC Max: " + maxMark);
                tvMaxMark.setVisibility(View.VISIBLE);
                adapter.setMaxMark(maxMark);
            }

            public void onNothingSelected(AdapterView<?> a) {
                tvMaxMark.setVisibility(View.GONE);
            }
        });
        updateLoadButtons();
    }

    /**
     * Only the first hint argument is used. Calling with no hint adds the items alone, as the year
     * and term pickers do.
     */
    private void setupPicker(Spinner sp, String[] items, String... hint) {
        List<String> data = new ArrayList<>();
        if (hint.length > 0) data.add(hint[0]);
        for (String it : items) data.add(it);
        ArrayAdapter<String> a = new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_item, data);
        a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp.setAdapter(a);
    }

    private static String[] toArray(List<String> l) {
        return l.toArray(new String[0]);
    }

    /**
     * Returns an empty string for the hint (0) or for no selection (-1). Example: p=3 returns
     * src.get(2).
     */
    private String pickerValue(Spinner sp, List<String> src) {
        int p = sp.getSelectedItemPosition();
        return p <= 0 ? "" : src.get(p - 1);
    }

    private void updateLoadButtons() {
        // Guards the calls that can arrive before the buttons are bound.
        if (btnLoad == null) return;
        // Year and term always have a value, so only the four hint pickers decide whether Load and
        // Server are enabled.
        boolean ready = spClass.getSelectedItemPosition() > 0
                && spStream.getSelectedItemPosition() > 0
                && spSubject.getSelectedItemPosition() > 0
                && spType.getSelectedItemPosition() > 0;
        btnLoad.setEnabled(ready);
        btnServer.setEnabled(ready);
    }

    /**
     * The selection is read on the UI thread before the worker starts. The worker optionally pulls
     * from the server, then reads students, their marks keyed by LIN, and the subject's optional
     * flag. Rows and the set of LINs that already have a stored mark are built off the UI thread
     * and handed to the adapter in one post.
     */
    private void loadStudents(boolean fromServer) {
        String cls = pickerValue(spClass, classes);
        String str = pickerValue(spStream, streams);
        String sub = pickerValue(spSubject, subjects);
        String year = (String) spYear.getSelectedItem();
        String term = (String) spTerm.getSelectedItem();
        String type = pickerValue(spType, examSets);
        if (TextUtils.isEmpty(cls) || TextUtils.isEmpty(str) || TextUtils.isEmpty(type)) {
            Toast.makeText(requireContext(), "Pick Class, Stream, Exam Type", Toast.LENGTH_SHORT).show();
            return;
        }

        showOverlay(fromServer ? "Pulling from server..." : "Loading...",
                fromServer ? "Fetching O-Level data" : "Reading from local database");

        new Thread(() -> {
            try {
                if (fromServer) {
                    // If the fragment is detached, the worker stops before posting or downloading.
                    if (!isAdded()) return;
                    runOnUi(() -> updateOverlay("Downloading..."));
                    pullFromServer(cls, str, sub, year, term, type);
                }
                List<StudentRepository.Student> students = studentRepo.getStudents(cls, str, schoolCode);
                Map<String, Integer> marks = oLevelRepo.getMarks(cls, str, sub, year, term, type, schoolCode);
                boolean optional = oLevelRepo.isOptionalSubject(sub, schoolCode);

                List<OLevelStudentAdapter.Row> rows = new ArrayList<>();
                Set<String> persisted = new HashSet<>();
                for (StudentRepository.Student s : students) {
                    OLevelStudentAdapter.Row r = new OLevelStudentAdapter.Row(s.lin, s.name);
                    Integer m = marks.get(s.lin);
                    // A student with no stored mark keeps the Row's own default mark and stays out
                    // of the persisted set.
                    if (m != null) {
                        r.mark = String.valueOf(m);
                        persisted.add(s.lin);
                    }
                    rows.add(r);
                }

                if (!isAdded()) return;
                runOnUi(() -> {
                    // loaded is set only after a successful read, on the UI thread. Later blur,
                    // Save and Sync writes then target the selection whose rows are actually on
                    // screen.
                    loaded = new String[]{cls, str, sub, year, term, type};
                    adapter.setPersistedLins(persisted);
                    adapter.setMaxMark(maxMark);
                    adapter.setRows(rows);
                    tvOptional.setVisibility(optional ? View.VISIBLE : View.GONE);
                    updateScoreCount();
                    tvEmpty.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
                    hideOverlay();
                    if (rows.isEmpty()) {
                        Toast.makeText(requireContext(), "No students locally. Use 'Server' to pull.", Toast.LENGTH_LONG).show();
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "loadStudents", e);
                if (!isAdded()) return;
                runOnUi(() -> {
                    hideOverlay();
                    new AlertDialog.Builder(requireContext())
                            .setTitle("Load Failed").setMessage(e.getMessage())
                            .setPositiveButton("OK", null).show();
                });
            }
        }).start();
    }

    /**
     * Builds a GET request for the selection; the picker-derived values are URI-encoded. A
     * response without success=true throws its message, or "server rejected" if there is none. A
     * missing students array returns without writing anything locally.
     */
    private void pullFromServer(String cls, String str, String sub, String year, String term, String type) throws Exception {
        String url = "https://school-portal.example/ams/api/api_get_exam_data.php?school_code=" + schoolCode
                + "&class=" + Uri.encode(cls)
                + "&stream=" + Uri.encode(str)
                + "&subject=" + Uri.encode(sub)
                + "&year=" + year + "&term=" + term + "&type=" + Uri.encode(type);
        JSONObject resp = Api.get(url);
        if (!resp.optBoolean("success")) {
            throw new Exception(resp.optString("message", "server rejected"));
        }
        JSONObject data = resp.getJSONObject("data");
        JSONArray arr = data.optJSONArray("students");
        if (arr == null) return;

        List<StudentRepository.Student> stud = new ArrayList<>();
        List<OLevelRepository.ScoreRow> scores = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.getJSONObject(i);
            String lin = o.optString("lin");
            String name = o.optString("name");
            // Entries with an empty LIN are skipped, so they never reach either repository.
            if (lin.isEmpty()) continue;
            stud.add(new StudentRepository.Student(lin, name));
            String m = o.optString("mark", "");
            Integer mark = null;
            // A blank mark, or a JSON null (which optString returns as the text "null"), is stored
            // as a null mark. Otherwise the number is rounded half up: "67.5" becomes 68 and
            // "67.4" becomes 67.
            if (!m.isEmpty() && !m.equals("null")) {
                mark = (int) Math.round(Double.parseDouble(m));
            }
            scores.add(new OLevelRepository.ScoreRow(lin, mark));
        }
        // Students are upserted before their scores are saved for the same class, stream and
        // school.
        studentRepo.upsertAll(stud, cls, str, schoolCode);
        oLevelRepo.saveScores(cls, str, sub, year, term, type, schoolCode, scores);
    }

    /**
     * Writes the single row at pos to the local database under the loaded selection. Positions
     * past the end are ignored, and rows the adapter has flagged with a warning are not saved.
     */
    private void handleMarkBlur(int pos) {
        List<OLevelStudentAdapter.Row> rows = adapter.getRows();
        if (pos >= rows.size()) return;
        OLevelStudentAdapter.Row r = rows.get(pos);
        if (r.warning) return;
        final String cls = loaded[0];
        final String str = loaded[1];
        final String sub = loaded[2];
        final String year = loaded[3];
        final String term = loaded[4];
        final String type = loaded[5];
        // An empty field is saved as a null mark. The loaded values are read here on the UI thread
        // before the worker starts.
        final Integer mark = r.mark.isEmpty() ? null : Integer.parseInt(r.mark);
        new Thread(() -> {
            oLevelRepo.saveScores(cls, str, sub, year, term, type, schoolCode,
                    Collections.singletonList(new OLevelRepository.ScoreRow(r.lin, mark)));
            if (!isAdded()) return;
            // After the write, only that row is redrawn.
            runOnUi(() -> adapter.notifyItemChanged(pos));
        }).start();
    }

    /**
     * Shows filled versus total rows, for example 18 of 25 when 7 fields are blank.
     */
    private void updateScoreCount() {
        int filled = adapter.countNonEmpty();
        int total = adapter.getItemCount();
        tvScoreCount.setText("\uD83D\uDCCA Scores: " + filled + " / " + total);
    }

    /**
     * Refuses to run with no rows or with any flagged mark. Score rows are built on the UI thread,
     * with a blank field becoming a null mark.
     */
    private void saveLocally() {
        if (adapter.getItemCount() == 0) {
            Toast.makeText(requireContext(), "No students", Toast.LENGTH_SHORT).show();
            return;
        }
        if (adapter.hasWarnings()) {
            Toast.makeText(requireContext(), "Fix invalid marks first", Toast.LENGTH_LONG).show();
            return;
        }
        final String cls = loaded[0];
        final String str = loaded[1];
        final String sub = loaded[2];
        final String year = loaded[3];
        final String term = loaded[4];
        final String type = loaded[5];

        final List<OLevelStudentAdapter.Row> rows = adapter.getRows();
        final List<OLevelRepository.ScoreRow> scores = new ArrayList<>();
        for (OLevelStudentAdapter.Row r : rows) {
            Integer m = r.mark.isEmpty() ? null : Integer.parseInt(r.mark);
            scores.add(new OLevelRepository.ScoreRow(r.lin, m));
        }

        showOverlay("Saving locally...", "Writing to database");

        new Thread(() -> {
            try {
                oLevelRepo.saveScores(cls, str, sub, year, term, type, schoolCode, scores);
                // The persisted set is rebuilt from the rows that have a mark, so rows saved as
                // null are left out of it.
                final Set<String> persisted = new HashSet<>();
                for (OLevelStudentAdapter.Row r : adapter.getRows()) {
                    if (!r.mark.isEmpty()) persisted.add(r.lin);
                }
                if (!isAdded()) return;
                runOnUi(() -> {
                    adapter.setPersistedLins(persisted);
                    hideOverlay();
                    Toast.makeText(requireContext(), "Saved " + scores.size() + " students", Toast.LENGTH_SHORT).show();
                });
            } catch (Exception e) {
                if (!isAdded()) return;
                runOnUi(() -> {
                    hideOverlay();
                    new AlertDialog.Builder(requireContext())
                            .setTitle("Save Failed").setMessage(e.getMessage())
                            .setPositiveButton("OK", null).show();
                });
            }
        }).start();
    }

    /**
     * Example: 30 rows with 27 filled asks "Sync 27 scores and delete 3 blank marks to server?";
     * with none blank, the delete clause is dropped.
     */
    private void confirmSync() {
        if (adapter.getItemCount() == 0) {
            Toast.makeText(requireContext(), "Load students first", Toast.LENGTH_SHORT).show();
            return;
        }
        if (adapter.hasWarnings()) {
            Toast.makeText(requireContext(), "Fix invalid marks first", Toast.LENGTH_LONG).show();
            return;
        }
        int filled = adapter.countNonEmpty();
        int deleting = adapter.getItemCount() - filled;
        if (filled == 0 && deleting == 0) {
            Toast.makeText(requireContext(), "Nothing to sync", Toast.LENGTH_SHORT).show();
            return;
        }
        String msg = "Sync " + filled + " scores";
        if (deleting > 0) msg += " and delete " + deleting + " blank marks";
        msg += " to server?";
        new AlertDialog.Builder(requireContext())
                .setTitle("Confirm Sync").setMessage(msg)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Sync", (d, w) -> doSync())
                .show();
    }

    /**
     * Each row becomes an object holding its LIN and score. A blank mark is sent as an empty score
     * with delete set to 1. The rows go to the server together with the loaded selection and
     * school code in a single POST.
     */
    private void doSync() {
        final String cls = loaded[0];
        final String str = loaded[1];
        final String sub = loaded[2];
        final String year = loaded[3];
        final String term = loaded[4];
        final String type = loaded[5];

        showOverlay("Syncing to server...", "Preparing data");

        new Thread(() -> {
            try {
                JSONArray scores = new JSONArray();
                for (OLevelStudentAdapter.Row r : adapter.getRows()) {
                    JSONObject o = new JSONObject();
                    o.put("lin", r.lin);
                    if (r.mark.isEmpty()) {
                        o.put("score", "");
                        o.put("delete", 1);
                    } else {
                        o.put("score", r.mark);
                    }
                    scores.put(o);
                }

                if (!isAdded()) return;
                runOnUi(() -> updateOverlay("Uploading " + scores.length() + " records..."));

                JSONObject body = new JSONObject();
                body.put("school_code", schoolCode);
                body.put("class", cls);
                body.put("stream", str);
                body.put("subject", sub);
                body.put("year", year);
                body.put("term", term);
                body.put("type", type);
                body.put("scores", scores);
                body.put("converter_from", 0);

                JSONObject resp = Api.postJson("https://school-portal.example/ams/api/api_save_exam_marks.php", body.toString());
                // Local marks are marked synced only after the server reports success. Counts the
                // response leaves out are shown as 0.
                if (resp.optBoolean("success")) {
                    if (!isAdded()) return;
                    runOnUi(() -> updateOverlay("Updating cache..."));
                    oLevelRepo.markSynced(cls, str, sub, year, term, type, schoolCode);
                    final int ins = resp.optInt("inserted", 0);
                    final int upd = resp.optInt("updated", 0);
                    final int del = resp.optInt("deleted", 0);
                    final int total = resp.optInt("success_count", 0);
                    if (!isAdded()) return;
                    runOnUi(() -> {
                        hideOverlay();
                        new AlertDialog.Builder(requireContext())
                                .setTitle("\u2705 Synced")
                                .setMessage("Inserted: " + ins + "\nUpdated: " + upd + "\nDeleted: " + del + "\nTotal: " + total)
                                .setPositiveButton("OK", null).show();
                    });
                } else {
                    // A response without success=true shows the server's message, or "Server
                    // rejected" if it has none.
                    final String msg = resp.optString("message", "Server rejected");
                    if (!isAdded()) return;
                    runOnUi(() -> {
                        hideOverlay();
                        new AlertDialog.Builder(requireContext())
                                .setTitle("Sync Failed").setMessage(msg)
                                .setPositiveButton("OK", null).show();
                    });
                }
            } catch (Exception e) {
                Log.e(TAG, "sync error", e);
                if (!isAdded()) return;
                runOnUi(() -> {
                    hideOverlay();
                    new AlertDialog.Builder(requireContext())
                            .setTitle("Sync Error").setMessage(e.getMessage())
                            .setPositiveButton("OK", null).show();
                });
            }
        }).start();
    }

    /**
     * Resetting the four hint pickers to position 0 fires their listeners, which turns Load and
     * Server off. Emptying the adapter and its persisted set then leaves an empty list with a 0 /
     * 0 count.
     */
    private void clearForm() {
        spClass.setSelection(0);
        spStream.setSelection(0);
        spSubject.setSelection(0);
        spType.setSelection(0);
        spYear.setSelection(0);
        spTerm.setSelection(0);
        adapter.setRows(new ArrayList<>());
        adapter.setPersistedLins(new HashSet<>());
        tvEmpty.setVisibility(View.VISIBLE);
        updateScoreCount();
    }

    /**
     * The overlay lives in the activity's content view, so it must be removed here or it would
     * outlive this fragment's view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (syncOverlay != null && syncOverlay.getParent() != null) {
            ((ViewGroup) syncOverlay.getParent()).removeView(syncOverlay);
        }
        syncOverlay = null;
    }
}
