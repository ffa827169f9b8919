/*
 * Lets a user pick a class, stream, subject, chapter, year and term, load the matching students
 * and their AOI marks from the local database, edit the marks in a list, then save them locally or
 * post them to the server. The pickers are filled from CentralStore's cached filters for the
 * signed-in user's school. The "Server" button first pulls students and marks into the local
 * database, then reads them back by the same local path as "Load". loadStudents records the picked
 * key in `loaded`, and the per-row blur save, Save and Sync all write under that key. Database and
 * network work runs on plain threads and reports back through runOnUi, while a full-screen overlay
 * disables the buttons. onCreateView must run first, because it sets the repositories, views and
 * schoolCode that every other method reads.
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lannoto.gigsms.R;
import com.lannoto.gigsms.auth.AuthManager;
import com.lannoto.gigsms.data.CentralStore;
import com.lannoto.gigsms.db.AoiRepository;
import com.lannoto.gigsms.db.DatabaseHelper;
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

public class AoiFragment extends Fragment {

    private static final String TAG = "AoiFragment";
    /**
     * Max mark used whenever the converter field gives no positive whole number; getEffectiveMax
     * falls back to it.
     */
    private static final double DEFAULT_AOI_MAX = 3;

    private AoiRepository aoiRepo;
    private StudentRepository studentRepo;
    private CentralStore store;
    private String schoolCode;
    private AoiStudentAdapter adapter;

    /**
     * Class, stream, subject and chapter spinners get a header entry at position 0, so a selected
     * position p maps to index p - 1 in the matching list below; year and term have no header.
     */
    private Spinner spClass, spStream, spSubject, spChapter, spYear, spTerm;
    private EditText etConverter;
    private TextView tvMaxInfo, tvScoreCount, tvEmpty;
    private RecyclerView rv;
    private Button btnLoad, btnServer, btnSave, btnSync, btnClear;

    // Overlay views
    private View syncOverlay;
    private TextView tvSyncTitle, tvSyncMessage;
    /**
     * Backing lists for the header-prefixed spinners; their order must match the spinner adapters
     * built from them, or pickerValue returns the wrong entry.
     */
    private final List<String> classes = new ArrayList<>();
    private final List<String> streams = new ArrayList<>();
    private final List<String> subjects = new ArrayList<>();
    private final List<String> chapters = new ArrayList<>();
    /**
     * Class, stream, subject, chapter, year and term of the rows shown, as picked at their load.
     * Blur, Save and Sync write under these, so a picker changed without a reload moves no marks.
     */
    private String[] loaded;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_aoi, container, false);

        // With no signed-in user the activity is finished and the bare view returned before any
        // field is set, so no other setup runs.
        AuthManager auth = new AuthManager(requireContext());
        AuthManager.UserData u = auth.getUser();
        if (u == null) {
            requireActivity().finish();
            return v;
        }
        schoolCode = u.schoolCode;

        store = new CentralStore(requireContext());

        DatabaseHelper dbHelper = DatabaseHelper.getInstance(requireContext());
        aoiRepo = new AoiRepository(dbHelper);
        studentRepo = new StudentRepository(dbHelper);

        spClass = v.findViewById(R.id.spClass);
        spStream = v.findViewById(R.id.spStream);
        spSubject = v.findViewById(R.id.spSubject);
        spChapter = v.findViewById(R.id.spChapter);
        spYear = v.findViewById(R.id.spYear);
        spTerm = v.findViewById(R.id.spTerm);
        etConverter = v.findViewById(R.id.etConverter);
        tvMaxInfo = v.findViewById(R.id.tvMaxInfo);
        tvScoreCount = v.findViewById(R.id.tvScoreCount);
        tvEmpty = v.findViewById(R.id.tvEmpty);
        rv = v.findViewById(R.id.rvStudents);
        btnLoad = v.findViewById(R.id.btnLoad);
        btnServer = v.findViewById(R.id.btnServer);
        btnSave = v.findViewById(R.id.btnSave);
        btnSync = v.findViewById(R.id.btnSync);
        btnClear = v.findViewById(R.id.btnClear);


        // Overlay — inflate into the Activity's content root
        syncOverlay = LayoutInflater.from(requireContext())
                .inflate(R.layout.dialog_sync_progress, null);
        syncOverlay.setVisibility(View.GONE);

        // The overlay is added to the activity's content root, so it covers the whole screen
        // rather than only this fragment's layout, and onDestroyView has to remove it again.
        ViewGroup root = requireActivity().findViewById(android.R.id.content);
        root.addView(syncOverlay, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        tvSyncTitle = syncOverlay.findViewById(R.id.tvSyncTitle);
        tvSyncMessage = syncOverlay.findViewById(R.id.tvSyncMessage);


        adapter = new AoiStudentAdapter();
        rv.setLayoutManager(new LinearLayoutManager(requireContext()));
        rv.setAdapter(adapter);
        // Typing in a row only refreshes the filled count; leaving the field persists that single
        // row through handleMarkBlur.
        adapter.setListener(new AoiStudentAdapter.Listener() {
            @Override
            public void onMarkChanged(int position, String value) {
                updateScoreCount();
            }

            @Override
            public void onMarkBlur(int position) {
                handleMarkBlur(position);
            }
        });

        btnLoad.setOnClickListener(x -> loadStudents(false));
        btnServer.setOnClickListener(x -> loadStudents(true));
        btnSave.setOnClickListener(x -> saveLocally());
        btnSync.setOnClickListener(x -> confirmSync());
        btnClear.setOnClickListener(x -> clearForm());

        // Year and term have no header entry, so one value is always selected and loadStudents
        // reads it with getSelectedItem instead of pickerValue.
        setupPicker(spYear, new String[]{"2024", "2025", "2026"});
        setupPicker(spTerm, new String[]{"I", "II", "III"});

        // The max label and the adapter's max are refreshed only when the converter field gains or
        // loses focus, not on each keystroke.
        etConverter.setOnFocusChangeListener((vv, hasFocus) -> updateMaxInfo());

        // loadFilters comes last because it calls updateMaxInfo and updateLoadButtons, which need
        // the adapter and buttons bound above.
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

    // ─── OVERLAY HELPERS ──────────────────────────────────────────────

    private void showOverlay(String title, String message) {
        tvSyncTitle.setText(title);
        tvSyncMessage.setText(message);
        syncOverlay.setVisibility(View.VISIBLE);
        syncOverlay.bringToFront();
        // All five buttons are disabled while the overlay shows; hideOverlay re-enables them and
        // then lets updateLoadButtons disable Load and Server again if the pickers are incomplete.
        disableButtons(true);
    }

    private void updateOverlay(String message) {
        tvSyncMessage.setText(message);
    }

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

    // ─── SETUP ────────────────────────────────────────────────────────

    private void loadFilters() {
        CentralStore.SchoolFilters data = store.get(schoolCode);
        // Without cached AOI filters for this school, both load buttons are disabled and the
        // pickers are left without lists.
        if (data == null || data.aoi == null) {
            Toast.makeText(requireContext(), "No AOI filters. Run Update Data first.",
                    Toast.LENGTH_LONG).show();
            btnLoad.setEnabled(false);
            btnServer.setEnabled(false);
            return;
        }

        classes.clear();
        classes.addAll(data.aoi.classes);
        streams.clear();
        streams.addAll(data.aoi.streams);
        subjects.clear();
        subjects.addAll(data.aoi.subjects);

        setupPicker(spClass, toArray(classes), "Select Class");
        setupPicker(spStream, toArray(streams), "Select Stream");
        setupPicker(spSubject, toArray(subjects), "Select Subject");

        AdapterView.OnItemSelectedListener refresh = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                updateLoadButtons();
            }

            @Override
            public void onNothingSelected(AdapterView<?> p) {
            }
        };
        spClass.setOnItemSelectedListener(refresh);
        spStream.setOnItemSelectedListener(refresh);

        spSubject.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                // Position 0 is the header, which passes an empty subject and so leaves the
                // chapter list empty; any other position loads that subject's chapters.
                loadChapters(pos <= 0 ? "" : subjects.get(pos - 1));
                updateLoadButtons();
            }

            @Override
            public void onNothingSelected(AdapterView<?> p) {
            }
        });

        // Starts with an empty chapter picker holding only its header, so Load stays disabled
        // until a subject and then a chapter are picked.
        loadChapters("");
        updateMaxInfo();
        updateLoadButtons();
    }

    private void loadChapters(String subject) {
        chapters.clear();
        if (subject != null && !subject.isEmpty()) {
            CentralStore.SchoolFilters data = store.get(schoolCode);
            // Chapters come from the cached filters first; the local repository is asked only when
            // the cache has no entry, or an empty one, for this subject.
            if (data != null && data.aoiChapters.containsKey(subject))
                chapters.addAll(data.aoiChapters.get(subject));
            if (chapters.isEmpty()) chapters.addAll(aoiRepo.getChapters(subject, schoolCode));
        }
        // A new adapter puts the chapter spinner back on its header entry, so a subject change
        // always requires picking a chapter again.
        setupPicker(spChapter, toArray(chapters), "Select Chapter");
        spChapter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                updateLoadButtons();
            }

            @Override
            public void onNothingSelected(AdapterView<?> p) {
            }
        });
    }

    /**
     * Example: converter "20" shows "📌 Max: 20.0 (raw out of 20)" and sets the adapter max to 20;
     * an empty field shows "📌 Max: 3.0" with no suffix.
     */
    private void updateMaxInfo() {
        double max = getEffectiveMax();
        String txt = "📌 Max: " + max;
        int convFrom = getConverterFrom();
        if (convFrom > 0) txt += " (raw out of " + convFrom + ")";
        tvMaxInfo.setText(txt);
        adapter.setMaxMark(max);
    }

    /**
     * Returns 0 for an empty field or for text that Integer.parseInt rejects, such as "abc" or a
     * number above int range; a negative entry such as "-5" is returned as -5.
     */
    private int getConverterFrom() {
        try {
            String s = etConverter.getText().toString().trim();
            return s.isEmpty() ? 0 : Integer.parseInt(s);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Only a positive converter value replaces the default, so 0 or -5 both give 3.
     */
    private double getEffectiveMax() {
        int c = getConverterFrom();
        return c > 0 ? c : DEFAULT_AOI_MAX;
    }

    /**
     * Only the first header string is used; with no header the spinner lists the items alone.
     */
    private void setupPicker(Spinner spinner, String[] items, String... headers) {
        List<String> list = new ArrayList<>();
        if (headers.length > 0) list.add(headers[0]);
        Collections.addAll(list, items);
        ArrayAdapter<String> a = new ArrayAdapter<>(requireContext(),
                android.R.layout.simple_spinner_item, list);
        a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(a);
    }

    private static String[] toArray(List<String> list) {
        return list.toArray(new String[0]);
    }

    /**
     * Position 0 is the header and -1 means nothing is selected (an empty spinner); both give "".
     */
    private String pickerValue(Spinner spinner, List<String> list) {
        int pos = spinner.getSelectedItemPosition();
        if (pos <= 0) return "";
        return list.get(pos - 1);
    }

    private void updateLoadButtons() {
        // Returns when the buttons have not been bound yet, as happens when onCreateView returned
        // early with no user.
        if (btnLoad == null) return;
        boolean ready = spClass.getSelectedItemPosition() > 0
                && spStream.getSelectedItemPosition() > 0
                && spSubject.getSelectedItemPosition() > 0
                && spChapter.getSelectedItemPosition() > 0;
        btnLoad.setEnabled(ready);
        btnServer.setEnabled(ready);
    }

    // ─── LOAD (local or server) ───────────────────────────────────────

    private void loadStudents(final boolean fromServer) {
        // All picker and converter values are read here on the UI thread, so the worker thread
        // uses a fixed snapshot even if the user changes a picker while it runs.
        final String cls = pickerValue(spClass, classes);
        final String str = pickerValue(spStream, streams);
        final String sub = pickerValue(spSubject, subjects);
        final String chp = pickerValue(spChapter, chapters);
        final String year = (String) spYear.getSelectedItem();
        final String term = (String) spTerm.getSelectedItem();
        final int convFrom = getConverterFrom();

        if (TextUtils.isEmpty(cls) || TextUtils.isEmpty(str)
                || TextUtils.isEmpty(sub) || TextUtils.isEmpty(chp)) {
            Toast.makeText(requireContext(), "Pick Class, Stream, Subject, Chapter",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        showOverlay(fromServer ? "Pulling from server..." : "Loading students...",
                fromServer ? "Fetching AOI data" : "Reading from local database");

        new Thread(() -> {
            try {
                if (fromServer) {
                    // Stops quietly if the fragment was detached before the thread started; the
                    // overlay is then never hidden.
                    if (!isAdded()) return;
                    runOnUi(() -> updateOverlay("Downloading..."));
                    // The pull writes into the local database, and the code below then reads from
                    // it, so both buttons show exactly what is stored locally.
                    pullFromServer(cls, str, sub, chp, year, term, convFrom);
                }

                List<StudentRepository.Student> students =
                        studentRepo.getStudents(cls, str, schoolCode);
                Map<String, Double> marks =
                        aoiRepo.getMarks(cls, str, sub, chp, year, term, schoolCode);

                List<AoiStudentAdapter.Row> rows = new ArrayList<>();
                Set<String> persisted = new HashSet<>();
                for (StudentRepository.Student s : students) {
                    AoiStudentAdapter.Row r = new AoiStudentAdapter.Row(s.lin, s.name);
                    Double score = marks.get(s.lin);
                    if (score != null) {
                        // Whole scores are shown without a decimal part: 2.0 becomes "2" while 2.5
                        // stays "2.5".
                        r.mark = (score == Math.floor(score))
                                ? String.valueOf(score.intValue())
                                : String.valueOf(score);
                        // LINs that already had a stored mark are passed to the adapter as
                        // persisted.
                        persisted.add(s.lin);
                    }
                    rows.add(r);
                }

                if (isAdded()) {
                    runOnUi(() -> {
                        // The key is recorded only after a successful read and on the UI thread,
                        // together with the rows, so `loaded` always describes the rows currently
                        // shown.
                        loaded = new String[]{cls, str, sub, chp, year, term};
                        adapter.setMaxMark(getEffectiveMax());
                        adapter.setPersistedLins(persisted);
                        adapter.setRows(rows);
                        updateScoreCount();
                        tvEmpty.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
                        hideOverlay();
                        if (rows.isEmpty())
                            Toast.makeText(requireContext(),
                                    "No students locally. Use 'Server' to pull.",
                                    Toast.LENGTH_LONG).show();
                    });
                }
            } catch (Exception e) {
                // Any failure, including a server rejection thrown by pullFromServer, ends here
                // and is shown as a "Load Failed" dialog with the exception message.
                Log.e(TAG, "loadStudents", e);
                if (isAdded()) {
                    runOnUi(() -> {
                        hideOverlay();
                        new AlertDialog.Builder(requireContext())
                                .setTitle("Load Failed").setMessage(e.getMessage())
                                .setPositiveButton("OK", null).show();
                    });
                }
            }
        }).start();
    }


    private void pullFromServer(String cls, String str, String sub, String chp,
                                String year, String term, int convFrom) throws Exception {
        // Class, stream, subject and chapter are URI-encoded because they come from free-form
        // filter data; year, term and the converter come from fixed lists or an int.
        String url = "https://portal.example/api/api_get_aoi_students.php"
                + "?school_code=" + schoolCode
                + "&class=" + Uri.encode(cls)
                + "&stream=" + Uri.encode(str)
                + "&subject=" + Uri.encode(sub)
                + "&chapter=" + Uri.encode(chp)
                + "&year=" + year + "&term=" + term
                + "&converter_from=" + convFrom;
        JSONObject resp = Api.get(url);
        // A response without success true becomes an exception carrying the server message, or
        // "server rejected" when there is none.
        if (!resp.optBoolean("success")) throw new Exception(resp.optString("message", "server rejected"));

        JSONObject data = resp.getJSONObject("data");
        JSONArray sArr = data.optJSONArray("students");
        JSONObject existing = data.optJSONObject("existing_marks");

        if (sArr != null) {
            List<StudentRepository.Student> toSave = new ArrayList<>();
            Map<String, Double> existingMap = new HashMap<>();
            for (int i = 0; i < sArr.length(); i++) {
                JSONObject s = sArr.getJSONObject(i);
                String lin = s.optString("lin"), name = s.optString("name");
                // Students with an empty LIN are skipped entirely, both for the student table and
                // for marks.
                if (!lin.isEmpty()) {
                    toSave.add(new StudentRepository.Student(lin, name));
                    if (existing != null && existing.has(lin))
                        existingMap.put(lin, existing.optDouble(lin));
                }
            }
            // Students are upserted under the class and stream before any marks are written.
            studentRepo.upsertAll(toSave, cls, str, schoolCode);
            aoiRepo.saveScores(cls, str, sub, chp, year, term, schoolCode, existingMap);
            // Pulled students with no server mark are written again with a null score. Example:
            // students A, B and C with existing marks {A: 2.5} give a first call with {A: 2.5} and
            // this call with {B: null, C: null}.
            Map<String, Double> pad = new HashMap<>();
            for (StudentRepository.Student s : toSave)
                if (!existingMap.containsKey(s.lin)) pad.put(s.lin, null);
            if (!pad.isEmpty())
                aoiRepo.saveScores(cls, str, sub, chp, year, term, schoolCode, pad);
        }
    }

    // ─── PER-ROW SAVE ON BLUR ─────────────────────────────────────────

    private void handleMarkBlur(int position) {
        List<AoiStudentAdapter.Row> rows = adapter.getRows();
        // A position past the end is ignored, which happens when the list was cleared or reloaded
        // after the field lost focus.
        if (position >= rows.size()) return;
        AoiStudentAdapter.Row row = rows.get(position);
        // Rows the adapter flags as invalid are not written.
        if (row.warning) return;

        // Writes under the key of the last load, not the pickers' current values.
        String cls = loaded[0];
        String str = loaded[1];
        String sub = loaded[2];
        String chp = loaded[3];
        String year = loaded[4];
        String term = loaded[5];
        // An empty mark is saved as null.
        Double val = row.mark.isEmpty() ? null : Double.parseDouble(row.mark);

        Map<String, Double> m = new HashMap<>();
        m.put(row.lin, val);
        new Thread(() -> {
            aoiRepo.saveScores(cls, str, sub, chp, year, term, schoolCode, m);
            if (!isAdded()) return;
            // The saved row is rebound so the adapter can redraw it after the write.
            runOnUi(() -> adapter.notifyItemChanged(position));
        }).start();
    }

    private void updateScoreCount() {
        int filled = adapter.countNonEmpty();
        tvScoreCount.setText("📊 Scores: " + filled + " / " + adapter.getItemCount());
    }

    // ─── SAVE LOCALLY ─────────────────────────────────────────────────

    private void saveLocally() {
        // With no rows there is no load key to write under, so Save stops here.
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
        final String chp = loaded[3];
        final String year = loaded[4];
        final String term = loaded[5];

        // The map holds every row, with blank marks as null, so "Saved N students" counts all
        // rows: 30 rows with 25 filled still report 30.
        final Map<String, Double> marks = new HashMap<>();
        for (AoiStudentAdapter.Row r : adapter.getRows())
            marks.put(r.lin, r.mark.isEmpty() ? null : Double.parseDouble(r.mark));

        showOverlay("Saving locally...", "Writing to database");

        new Thread(() -> {
            try {
                aoiRepo.saveScores(cls, str, sub, chp, year, term, schoolCode, marks);
                // After the write, exactly the rows with a non-empty mark count as persisted.
                Set<String> nowPersisted = new HashSet<>();
                for (AoiStudentAdapter.Row r : adapter.getRows())
                    if (!r.mark.isEmpty()) nowPersisted.add(r.lin);

                if (isAdded()) {
                    runOnUi(() -> {
                        adapter.setPersistedLins(nowPersisted);
                        hideOverlay();
                        Toast.makeText(requireContext(), "Saved " + marks.size() + " students",
                                Toast.LENGTH_SHORT).show();
                    });
                }
            } catch (Exception e) {
                if (isAdded())
                    runOnUi(() -> {
                        hideOverlay();
                        new AlertDialog.Builder(requireContext())
                                .setTitle("Save Failed").setMessage(e.getMessage())
                                .setPositiveButton("OK", null).show();
                    });
            }
        }).start();
    }

    // ─── SYNC ─────────────────────────────────────────────────────────

    private void confirmSync() {
        if (adapter.getItemCount() == 0) {
            Toast.makeText(requireContext(), "Load students first", Toast.LENGTH_SHORT).show();
            return;
        }
        if (adapter.hasWarnings()) {
            Toast.makeText(requireContext(), "Fix invalid marks first", Toast.LENGTH_LONG).show();
            return;
        }
        int hasScore = adapter.countNonEmpty();
        // Blank rows are reported as deletions. Example: 30 rows with 25 filled give "Sync 25
        // scores and delete 5 blank marks to server?".
        int blanks = adapter.getItemCount() - hasScore;
        if (hasScore == 0 && blanks == 0) {
            Toast.makeText(requireContext(), "Nothing to sync", Toast.LENGTH_SHORT).show();
            return;
        }

        String summary = "Sync " + hasScore + " scores";
        if (blanks > 0) summary += " and delete " + blanks + " blank marks";
        summary += " to server?";

        new AlertDialog.Builder(requireContext())
                .setTitle("Confirm Sync")
                .setMessage(summary)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Sync", (d, w) -> doSync())
                .show();
    }

    private void doSync() {
        final String cls = loaded[0];
        final String str = loaded[1];
        final String sub = loaded[2];
        final String chp = loaded[3];
        final String year = loaded[4];
        final String term = loaded[5];
        // The converter is read fresh from the field at sync time, unlike the other values, which
        // come from the last load.
        final int convFrom = getConverterFrom();

        showOverlay("Syncing to server...", "Preparing data");

        new Thread(() -> {
            try {
                JSONArray all = new JSONArray();
                for (AoiStudentAdapter.Row r : adapter.getRows()) {
                    JSONObject o = new JSONObject();
                    o.put("lin", r.lin);
                    // A blank row is sent with an empty score and a delete flag of 1; a filled row
                    // sends its mark text unchanged.
                    if (r.mark.isEmpty()) {
                        o.put("score", "");
                        o.put("delete", 1);
                    } else {
                        o.put("score", r.mark);
                    }
                    all.put(o);
                }

                // If the fragment was detached during the build, the upload is skipped.
                if (!isAdded()) return;
                runOnUi(() ->
                        updateOverlay("Uploading " + all.length() + " records..."));

                JSONObject body = new JSONObject();
                body.put("school_code", schoolCode);
                body.put("class", cls);
                body.put("stream", str);
                body.put("subject", sub);
                body.put("chapter", chp);
                body.put("year", year);
                body.put("term", term);
                body.put("converter_from", convFrom);
                body.put("marks", all);

                JSONObject resp = Api.postJson(
                        "https://portal.example/api/api_save_aoi_marks.php",
                        body.toString());

                if (resp.optBoolean("success")) {
                    if (!isAdded()) return;
                    runOnUi(() -> updateOverlay("Updating cache..."));
                    // Only after the server reports success are the local marks for the loaded key
                    // marked as synced; a rejection or an exception leaves them unchanged.
                    aoiRepo.markSynced(cls, str, sub, chp, year, term, schoolCode);

                    // Any count missing from the response is shown as 0.
                    int inserted = resp.optInt("inserted", 0);
                    int updated = resp.optInt("updated", 0);
                    int deleted = resp.optInt("deleted", 0);
                    int total = resp.optInt("success_count", 0);

                    if (isAdded()) {
                        runOnUi(() -> {
                            hideOverlay();
                            new AlertDialog.Builder(requireContext())
                                    .setTitle("✅ Synced")
                                    .setMessage("Inserted: " + inserted +
                                            "\nUpdated: " + updated +
                                            "\nDeleted: " + deleted +
                                            "\nTotal: " + total)
                                    .setPositiveButton("OK", null).show();
                        });
                    }
                } else {
                    // A rejected sync shows the server's message, or "Server rejected" when it
                    // gives none.
                    String msg = resp.optString("message", "Server rejected");
                    if (isAdded()) {
                        runOnUi(() -> {
                            hideOverlay();
                            new AlertDialog.Builder(requireContext())
                                    .setTitle("Sync Failed").setMessage(msg)
                                    .setPositiveButton("OK", null).show();
                        });
                    }
                }
            } catch (Exception e) {
                // Network and JSON errors end here as a "Sync Error" dialog with the exception
                // message.
                Log.e(TAG, "sync error", e);
                if (isAdded()) {
                    runOnUi(() -> {
                        hideOverlay();
                        new AlertDialog.Builder(requireContext())
                                .setTitle("Sync Error").setMessage(e.getMessage())
                                .setPositiveButton("OK", null).show();
                    });
                }
            }
        }).start();
    }

    private void clearForm() {
        // Position 0 is the header for the first four pickers and the first year and term for the
        // last two.
        spClass.setSelection(0);
        spStream.setSelection(0);
        spSubject.setSelection(0);
        spChapter.setSelection(0);
        spYear.setSelection(0);
        spTerm.setSelection(0);
        etConverter.setText("");
        // `loaded` keeps its old key; with no rows, Save and Sync still stop at their empty-list
        // checks.
        adapter.setRows(new ArrayList<>());
        adapter.setPersistedLins(new HashSet<>());
        tvEmpty.setVisibility(View.VISIBLE);
        updateScoreCount();
    }

    @Override
    public void onDestroyView() {
        // The overlay lives in the activity's content root, not in this fragment's view, so it has
        // to be removed by hand, or it would stay on screen after the fragment's view is gone.
        super.onDestroyView();
        // Detach the overlay from the activity's content root
        if (syncOverlay != null && syncOverlay.getParent() != null)
            ((ViewGroup) syncOverlay.getParent()).removeView(syncOverlay);
        syncOverlay = null;
    }
}
