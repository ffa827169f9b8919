/*
 * Lets a user pick an A-Level class, stream, subject, paper, year and term, then shows each
 * matching student with one editable mark per exam set, reading from the local database and
 * optionally refreshing it from the server first. Filters cached in CentralStore fill the pickers
 * and fix the exam-set columns, and the same examSets list and examMaxMarks map feed both the
 * header and the adapter. A load builds rows on a worker thread and hands them to the adapter on
 * the UI thread, recording the picked filters in `loaded` at that moment. Blur, Save and Sync all
 * write under `loaded`. Blur stores one cell, Save stores every cell locally, and Sync posts every
 * cell to the server with blank cells flagged for deletion.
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
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lannoto.gigsms.R;
import com.lannoto.gigsms.auth.AuthManager;
import com.lannoto.gigsms.data.CentralStore;
import com.lannoto.gigsms.db.ALevelCombinationRepository;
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
 * Screen state lives in these fields and is shared with worker threads started by load, blur, save
 * and sync, which hand their results back through runOnUi.
 */
public class ALevelFragment extends Fragment {

    private static final String TAG = "ALevelFragment";

    /**
     * Fixed paper choices; the Paper picker puts a hint before them, so picker position n maps to
     * PAPERS[n - 1].
     */
    private static final String[] PAPERS = {"Paper1","Paper2","Paper3","Paper4","Paper5","Paper6"};
    /**
     * Year and term pickers get no hint entry, so their first value is selected by default and
     * they never block loading.
     */
    private static final String[] YEARS  = {"2024","2025","2026"};
    private static final String[] TERMS  = {"I","II","III"};

    // Filter masters
    private final List<String> classes = new ArrayList<>();
    /**
     * Classes, streams and subjects are refilled from the cached A-Level filters; each picker
     * shows them after a hint at position 0.
     */
    private final List<String> streams = new ArrayList<>();
    private final List<String> subjects = new ArrayList<>();
    /**
     * Order of exam sets fixes the column order in the header, in each row's marks and in the
     * saved and synced records.
     */
    private final List<String> examSets   = new ArrayList<>();
    /**
     * This map object is handed to the adapter in bindViews and is later cleared and refilled in
     * place by loadFilters, never replaced.
     */
    private final Map<String,Integer> examMaxMarks = new HashMap<>();

    // Views
    private Spinner spClass, spStream, spSubject, spYear, spTerm, spPaper;
    private TextView tvStrict, tvEmpty;
    private RecyclerView rv;
    private Button btnLoad, btnServer, btnSave, btnSync, btnClear;
    private LinearLayout headerCellsContainer;
    private HorizontalScrollView headerScroll, bodyScroll;
    private View syncOverlay;
    private TextView tvSyncTitle, tvSyncMessage;

    private ALevelStudentAdapter adapter;

    private CentralStore store;
    private ALevelRepository aLevelRepo;
    private StudentRepository studentRepo;
    private ALevelCombinationRepository combosRepo;
    private String schoolCode;
    /**
     * Read once at the start of each load, so toggling it only affects the next Load or Server
     * press, not the rows already shown.
     */
    private boolean strictMode = true;
    /**
     * Class, stream, subject, paper, year and term of the rows shown, as picked at their load.
     * Blur, Save and Sync write under these, so a picker changed without a reload moves no marks.
     */
    private String[] loaded;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_alevel, container, false);

        AuthManager.UserData user = new AuthManager(requireContext()).getUser();
        // Without a signed-in user the activity is closed and the view is returned unbound, so
        // every view and repository field stays null.
        if (user == null) { requireActivity().finish(); return v; }
        schoolCode = user.schoolCode;

        store = new CentralStore(requireContext());
        DatabaseHelper dbh = DatabaseHelper.getInstance(requireContext());
        aLevelRepo = new ALevelRepository(dbh);
        studentRepo = new StudentRepository(dbh);
        combosRepo = new ALevelCombinationRepository(dbh);

        // bindViews must run before loadFilters, which relies on the adapter, buttons and header
        // container it sets up.
        bindViews(v);
        loadFilters();

        return v;
    }

    private void bindViews(View v) {
        spClass    = v.findViewById(R.id.spClass);
        spStream   = v.findViewById(R.id.spStream);
        spSubject  = v.findViewById(R.id.spSubject);
        spYear     = v.findViewById(R.id.spYear);
        spTerm     = v.findViewById(R.id.spTerm);
        spPaper = v.findViewById(R.id.spPaper);
        tvStrict   = v.findViewById(R.id.tvStrict);
        tvEmpty    = v.findViewById(R.id.tvEmpty);
        rv         = v.findViewById(R.id.rvStudents);
        btnLoad    = v.findViewById(R.id.btnLoad);
        btnServer  = v.findViewById(R.id.btnServer);
        btnSave    = v.findViewById(R.id.btnSave);
        btnSync    = v.findViewById(R.id.btnSync);
        btnClear   = v.findViewById(R.id.btnClear);

        headerCellsContainer = v.findViewById(R.id.headerCellsContainer);
        headerScroll = v.findViewById(R.id.headerScroll);
        bodyScroll = v.findViewById(R.id.bodyScroll);

        // Sync header + body horizontal scroll
        if (bodyScroll != null && headerScroll != null) {
            // Only the horizontal offset is copied, so the header cells stay lined up with the
            // mark columns while the body scrolls.
            bodyScroll.setOnScrollChangeListener((vv, scrollX, scrollY, ol, ot) -> {
                headerScroll.scrollTo(scrollX, 0);
            });
        }

        // Sync progress overlay
        syncOverlay = LayoutInflater.from(requireContext())
                .inflate(R.layout.dialog_sync_progress, null);
        // The overlay is inflated without a parent and attached to the activity's content root
        // rather than this fragment's layout, so it covers the whole screen; onDestroyView has to
        // detach it.
        syncOverlay.setVisibility(View.GONE);
        ((ViewGroup) requireActivity().findViewById(android.R.id.content))
                .addView(syncOverlay, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        tvSyncTitle = syncOverlay.findViewById(R.id.tvSyncTitle);
        tvSyncMessage = syncOverlay.findViewById(R.id.tvSyncMessage);

        // The adapter receives the exam-set max marks map used for the header, the same object
        // loadFilters later fills.
        adapter = new ALevelStudentAdapter(examMaxMarks);
        rv.setLayoutManager(new LinearLayoutManager(requireContext()));
        rv.setAdapter(adapter);
        // Typing does nothing here; a mark reaches the database only when its cell loses focus or
        // on Save.
        adapter.setListener(new ALevelStudentAdapter.Listener() {
            @Override public void onMarkChanged(int pos, String examSet, String value) {}
            @Override public void onMarkBlur(int pos, String examSet) { handleMarkBlur(pos, examSet); }
        });

        btnLoad.setOnClickListener(x       -> { Log.i(TAG,"=== LOAD clicked ==="); loadStudents(false); });
        btnServer.setOnClickListener(x     -> { Log.i(TAG,"=== SERVER clicked ==="); loadStudents(true); });
        btnSave.setOnClickListener(x       -> { Log.i(TAG,"=== SAVE clicked ==="); saveLocally(); });
        btnSync.setOnClickListener(x       -> { Log.i(TAG,"=== SYNC clicked ==="); confirmSync(); });
        btnClear.setOnClickListener(x      -> { Log.i(TAG,"=== CLEAR clicked ==="); clearForm(); });

        // Changing strictness only updates the label and field; the rows shown are not reloaded.
        tvStrict.setText(strictMode ? "🔒 Strict" : "🔓 All");
        tvStrict.setOnClickListener(x -> {
            strictMode = !strictMode;
            tvStrict.setText(strictMode ? "🔒 Strict" : "🔓 All");
            Log.i(TAG, "strictMode = " + strictMode);
        });
    }

    /**
     * Posts r to the UI thread, where it runs only while this fragment still has its view: a
     * thread's result that arrives after the view is destroyed touches none of it.
     */
    private void runOnUi(Runnable r) {
        // requireActivity throws IllegalStateException once the fragment is detached, which is why
        // the worker threads check isAdded() before calling this.
        requireActivity().runOnUiThread(() -> { if (getView() != null) r.run(); });
    }

    // ===== Sync Overlay =====

    private void showOverlay(String title, String message) {
        tvSyncTitle.setText(title);
        tvSyncMessage.setText(message);
        syncOverlay.setVisibility(View.VISIBLE);
        // bringToFront keeps the overlay above views added to the content root after it.
        syncOverlay.bringToFront();
        // All five action buttons are locked while the overlay is shown, so a second load, save or
        // sync cannot start on top of a running one.
        disableButtons(true);
    }

    private void updateOverlay(String message) { tvSyncMessage.setText(message); }

    private void hideOverlay() {
        syncOverlay.setVisibility(View.GONE);
        disableButtons(false);
        // After re-enabling everything, Load and Server are switched back to depending on the four
        // required pickers.
        updateLoadButtons();
    }

    private void disableButtons(boolean disabled) {
        btnLoad.setEnabled(!disabled);
        btnServer.setEnabled(!disabled);
        btnSave.setEnabled(!disabled);
        btnSync.setEnabled(!disabled);
        btnClear.setEnabled(!disabled);
    }

    // ===== Filters =====

    private void loadFilters() {
        CentralStore.SchoolFilters f = store.get(schoolCode);
        // With no cached A-Level filters the pickers are still set up, but with only their hints,
        // so Load and Server stay disabled.
        if (f == null || f.aLevel == null) {
            Toast.makeText(requireContext(), "No A-Level filters. Run Update Data first.", Toast.LENGTH_LONG).show();
            btnLoad.setEnabled(false); btnServer.setEnabled(false);
            setupAllPickers();
            return;
        }

        classes.clear();      classes.addAll(f.aLevel.classes);
        streams.clear();      streams.addAll(f.aLevel.streams);
        subjects.clear();     subjects.addAll(f.aLevel.subjects);
        examSets.clear();     examMaxMarks.clear();
        // Each exam set's outOf becomes its default maximum. For example, an exam set with outOf
        // 50 maps to 50 before any override is applied.
        for (CentralStore.ALevelExamSet es : f.aLevel.examSets) {
            examSets.add(es.examSet);
            examMaxMarks.put(es.examSet, es.outOf);
        }
        // Applied after the exam-set loop, so an entry here replaces that exam set's outOf. For
        // example, an outOf of 50 becomes 100 if this map holds 100 for the same exam set.
        if (f.aLevel.examMaxMarks != null) examMaxMarks.putAll(f.aLevel.examMaxMarks);

        // Columns are given to the adapter before the header is rebuilt from the same list, so
        // both show the same exam sets in the same order.
        adapter.setExamSets(examSets);
        setupAllPickers();
        buildExamSetHeader();
    }

    /**
     * Rebuilds all six pickers. Class, stream, subject and paper get a hint at position 0, while
     * year and term do not. One shared listener re-checks the Load and Server buttons on any
     * change.
     */
    private void setupAllPickers() {
        setAdapter(spClass,   "Select Class",   classes);
        setAdapter(spStream,  "Select Stream",  streams);
        setAdapter(spSubject, "Select Subject", subjects);
        setAdapter(spPaper, "Select Paper", listOf(PAPERS));
        setAdapter(spYear,  null,               listOf(YEARS));
        setAdapter(spTerm,  null,               listOf(TERMS));

        AdapterView.OnItemSelectedListener l = new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> p1, View v, int p2, long id) { updateLoadButtons(); }
            @Override public void onNothingSelected(AdapterView<?> p1) {}
        };
        spClass.setOnItemSelectedListener(l);
        spStream.setOnItemSelectedListener(l);
        spSubject.setOnItemSelectedListener(l);
        spPaper.setOnItemSelectedListener(l);
        spYear.setOnItemSelectedListener(l);
        spTerm.setOnItemSelectedListener(l);

        updateLoadButtons();
    }

    /**
     * A new list is built each time, with the optional hint prepended at index 0, so the items
     * list passed in is never modified.
     */
    private void setAdapter(Spinner sp, String hint, List<String> items) {
        List<String> d = new ArrayList<>();
        if (hint != null) d.add(hint);
        d.addAll(items);
        ArrayAdapter<String> a = new ArrayAdapter<>(requireContext(),
                android.R.layout.simple_spinner_item, d);
        a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp.setAdapter(a);
    }

    private static List<String> listOf(String[] ss) {
        List<String> l = new ArrayList<>();
        for (String s : ss) l.add(s);
        return l;
    }

    /**
     * Position 0 is the hint and -1 means nothing is selected, and both give "". Otherwise the
     * offset for the hint is removed: Paper position 2 gives PAPERS[1], "Paper2". This works only
     * for pickers that have a hint.
     */
    private String pickerValue(Spinner sp, List<String> list) {
        int pos = sp.getSelectedItemPosition();
        return pos <= 0 ? "" : list.get(pos - 1);
    }

    private void updateLoadButtons() {
        // Returns early when the views are not yet bound.
        if (btnLoad == null) return;
        // Only the four pickers with hints can be left unset; year and term always hold a value.
        boolean ok = spClass.getSelectedItemPosition() > 0
                && spStream.getSelectedItemPosition() > 0
                && spSubject.getSelectedItemPosition() > 0
                && spPaper.getSelectedItemPosition() > 0;
        btnLoad.setEnabled(ok);
        btnServer.setEnabled(ok);
    }

    // ===== Headers =====

    private void buildExamSetHeader() {
        // Builds one header cell per exam set, in examSets order. An exam set with no known
        // maximum is shown as /100.
        if (headerCellsContainer == null) return;
        headerCellsContainer.removeAllViews();

        LayoutInflater inf = LayoutInflater.from(requireContext());
        for (String examSet : examSets) {
            View v = inf.inflate(R.layout.item_alevel_header_cell, headerCellsContainer, false);
            TextView name = v.findViewById(R.id.tvHeaderName);
            TextView max = v.findViewById(R.id.tvHeaderMax);
            name.setText(examSet);
            Integer m = examMaxMarks.get(examSet);
            max.setText("/" + (m == null ? 100 : m));
            headerCellsContainer.addView(v);
        }
    }

    // ===== Load =====

    private void loadStudents(boolean fromServer) {
        // All picker values are read here on the UI thread and captured by the worker lambda, so
        // later picker changes cannot alter this load.
        String cls = pickerValue(spClass, classes);
        String str = pickerValue(spStream, streams);
        String sub = pickerValue(spSubject, subjects);
        String pap = pickerValue(spPaper, listOf(PAPERS));
        // Year and term have no hint, so the selected item is the value itself.
        String yr  = (String) spYear.getSelectedItem();
        String tm  = (String) spTerm.getSelectedItem();
        Log.i(TAG, "loadStudents(" + fromServer + ") strict=" + strictMode + " cls=" + cls + " stream=" + str + " subject=" + sub + " paper=" + pap);

        if (TextUtils.isEmpty(cls) || TextUtils.isEmpty(str) || TextUtils.isEmpty(sub) || TextUtils.isEmpty(pap)) {
            Toast.makeText(requireContext(), "Pick Class, Stream, Subject, Paper", Toast.LENGTH_SHORT).show();
            return;
        }

        showOverlay(fromServer ? "Pulling from server..." : "Loading students...",
                fromServer ? "Fetching A-Level data" : "Reading from local database");

        // Snapshot of strictMode for the worker thread and the toasts shown after it.
        final boolean isStrict = strictMode;
        new Thread(() -> {
            try {
                // A server pull first writes students and scores into the local database, and the
                // rest of this method then reads from there, so both buttons show rows built the
                // same way.
                if (fromServer) {
                    if (!isAdded()) return;
                    runOnUi(() -> updateOverlay("Downloading..."));
                    pullFromServer(cls, str, sub, pap, yr, tm, isStrict);
                }

                // Get all students in this class+stream
                List<StudentRepository.Student> all =
                        studentRepo.getStudents(cls, str, schoolCode);
                Log.i(TAG, "students from DB: " + all.size());

                // Strict mode: keep only students whose A-Level combination includes the subject
                List<StudentRepository.Student> candidates = all;
                // Strict mode keeps only students whose LIN the combinations table links to the
                // subject. If that table has no LINs for the subject, every student in the class
                // and stream is kept and a toast is shown later.
                if (isStrict && !TextUtils.isEmpty(sub)) {
                    Set<String> includedLins =
                            combosRepo.getLinsForSubject(sub, schoolCode);
                    if (!includedLins.isEmpty()) {
                        candidates = new ArrayList<>();
                        for (StudentRepository.Student s : all) {
                            if (includedLins.contains(s.lin)) candidates.add(s);
                        }
                        Log.i(TAG, "strict filter: " + all.size() + " -> " + candidates.size());
                    } else {
                        Log.w(TAG, "no A-Level combinations data for subject=" + sub);
                    }
                }

                // Scores are stored under subject and paper joined by a colon, for example
                // "BIO:Paper1". Load, blur, save and server caching all build this key the same
                // way.
                String sub_paper = sub + ":" + pap;
                List<ALevelRepository.RawScore> scores = aLevelRepo.getScoresForSubject(
                        cls, str, yr, tm, schoolCode, sub_paper);
                Log.i(TAG, "scores for " + sub_paper + ": " + scores.size());

                // Groups scores by LIN and then by exam set. If the same LIN and exam set appear
                // twice, the later score wins.
                Map<String, Map<String, Double>> scoresByLin = new HashMap<>();
                for (ALevelRepository.RawScore sc : scores) {
                    scoresByLin.computeIfAbsent(sc.lin, k -> new HashMap<>()).put(sc.type, sc.mark);
                }

                List<ALevelStudentAdapter.Row> rows = new ArrayList<>();
                Set<String> loadedKeys = new HashSet<>();
                for (StudentRepository.Student s : candidates) {
                    ALevelStudentAdapter.Row r = new ALevelStudentAdapter.Row(s.lin, s.name);
                    Map<String, Double> sm = scoresByLin.get(s.lin);
                    // Every row gets an entry for every exam set, using "" when no mark is stored,
                    // so the adapter never finds a column missing.
                    for (String es : examSets) {
                        String mark = "";
                        if (sm != null && sm.containsKey(es)) {
                            Double m = sm.get(es);
                            if (m != null) {
                                // Whole numbers are shown without a fraction and others as parsed:
                                // 45.0 becomes "45", while 45.5 stays "45.5".
                                mark = (m == Math.floor(m)) ? String.valueOf(m.intValue()) : String.valueOf(m);
                                // Keys of the form LIN|examSet record which cells already held a
                                // stored mark; they are passed to the adapter as persisted keys.
                                loadedKeys.add(s.lin + "|" + es);
                            }
                        }
                        r.marks.put(es, mark);
                        // Every cell starts without a warning.
                        r.warnings.put(es, false);
                    }
                    rows.add(r);
                }
                Log.i(TAG, "built " + rows.size() + " rows");

                if (isAdded()) {
                    runOnUi(() -> {
                        // `loaded` is set in the same UI step that shows the rows. Whenever the
                        // adapter holds loaded rows, blur, save and sync therefore find the
                        // filters those rows came from.
                        loaded = new String[]{cls, str, sub, pap, yr, tm};
                        adapter.setExamSets(examSets);
                        adapter.setPersistedKeys(loadedKeys);   // 🔒 mark pre-existing marks
                        adapter.setRows(rows);
                        tvEmpty.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
                        hideOverlay();
                        // Queries the combinations table again to decide whether to warn that
                        // strict filtering had no data to work with.
                        if (isStrict && !TextUtils.isEmpty(sub)) {
                            Set<String> synced = combosRepo.getLinsForSubject(sub, schoolCode);
                            if (synced.isEmpty()) {
                                Toast.makeText(requireContext(),
                                        "A-Level combinations not synced. Tap Update Data on Home to enable strict filtering.",
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        if (rows.isEmpty())
                            Toast.makeText(requireContext(),
                                    isStrict ? "No students for this subject. Try 🔓 All."
                                            : "No students locally.",
                                    Toast.LENGTH_LONG).show();
                    });
                }
            } catch (Exception e) {
                // Any failure, including a server rejection thrown by pullFromServer, hides the
                // overlay and shows the exception message.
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

    /**
     * Pulls A-Level students and scores for class+stream+subject+paper from the server
     * and caches them locally. Returns the LINs of the students received.
     */
    private Set<String> pullFromServer(String cls, String str, String sub,
                                       String paper, String yr, String tm,
                                       boolean isStrict) throws Exception {
        // Class, stream, subject and paper are URL-encoded; year and term come from the fixed
        // lists.
        String url = "https://school-portal.example/api/api_get_alevel_students.php"
                + "?school_code=" + schoolCode
                + "&class=" + Uri.encode(cls)
                + "&stream=" + Uri.encode(str)
                + "&subject=" + Uri.encode(sub)
                + "&year=" + yr
                + "&term=" + tm
                + "&paper=" + Uri.encode(paper)
                + "&strict_mode=" + (isStrict ? 1 : 0);

        Log.i(TAG, "GET " + url);
        JSONObject resp = Api.get(url);
        // An unsuccessful response becomes an exception carrying the server's message, which
        // loadStudents shows in its failure dialog.
        if (!resp.optBoolean("success"))
            throw new Exception(resp.optString("message", "server rejected"));

        JSONObject data = resp.getJSONObject("data");
        JSONArray studentsArr = data.optJSONArray("students");
        JSONObject scoresObj = data.optJSONObject("scores");
        // Used only for logging.
        int totalStudents = data.optInt("total_students", -1);

        Log.i(TAG, "server returned: students=" + (studentsArr == null ? "null" : studentsArr.length())
                + " total=" + totalStudents);

        Set<String> filteredLins = new HashSet<>();

        // Without a students array, nothing is cached, including any scores in the response.
        if (studentsArr == null) return filteredLins;

        // Cache students and collect their LINs
        List<StudentRepository.Student> toSave = new ArrayList<>();
        // Entries without a LIN are skipped. optString returns "" for a missing key, so the
        // isEmpty check covers that case.
        for (int i = 0; i < studentsArr.length(); i++) {
            JSONObject s = studentsArr.getJSONObject(i);
            String lin  = s.optString("lin");
            String name = s.optString("name");
            if (lin == null || lin.isEmpty()) continue;
            toSave.add(new StudentRepository.Student(lin, name));
            filteredLins.add(lin);
        }
        // Upserts the students under the picked class and stream, so the local read that follows
        // includes them.
        studentRepo.upsertAll(toSave, cls, str, schoolCode);

        // Cache scores (key sub_paper set)
        String key = sub + ":" + paper;
        List<ALevelRepository.ScoreRow> scoresToSave = new ArrayList<>();
        if (scoresObj != null) {
            // The scores object maps each LIN to an object of exam-set marks. An empty value or
            // the text "null" is cached as a null mark, and anything else is parsed as a double.
            // For example, {"L1":{"BOT":"45","MOT":""}} caches BOT 45.0 and MOT null for L1.
            Iterator<String> it = scoresObj.keys();
            while (it.hasNext()) {
                String lin = it.next();
                JSONObject byType = scoresObj.optJSONObject(lin);
                if (byType == null) continue;
                Iterator<String> ti = byType.keys();
                while (ti.hasNext()) {
                    String type = ti.next();
                    String sv = byType.optString(type, "");
                    Double score = (sv == null || sv.isEmpty() || sv.equals("null")) ? null
                            : Double.parseDouble(sv);
                    scoresToSave.add(new ALevelRepository.ScoreRow(lin, type, score, key));
                }
            }
        }
        // Saved under the subject:paper key with the picked class, stream, year and term, matching
        // what getScoresForSubject reads next.
        aLevelRepo.saveScores(cls, str, yr, tm, schoolCode, scoresToSave);

        return filteredLins;
    }

    // ===== Save / Sync =====

    private void handleMarkBlur(int position, String examSet) {
        // Rows may have been replaced since the blur was queued, so a position past the current
        // list is ignored.
        List<ALevelStudentAdapter.Row> rows = adapter.getRows();
        if (position >= rows.size()) return;
        ALevelStudentAdapter.Row r = rows.get(position);
        Boolean warning = r.warnings.get(examSet);
        // A cell flagged by the adapter is not written; its value stays only in the row.
        if (warning != null && warning) return; // invalid stays in memory only

        // Save valid mark locally
        String cls = loaded[0];
        String str = loaded[1];
        String sub = loaded[2];
        String pap = loaded[3];
        String yr  = loaded[4];
        String tm  = loaded[5];
        String key = sub + ":" + pap;

        String value = r.marks.get(examSet);
        // An emptied cell is saved as a null mark for that student and exam set.
        Double mark = (value == null || value.isEmpty()) ? null : Double.parseDouble(value);
        // Writes one cell on its own thread, with no overlay and no result shown to the user.
        new Thread(() -> aLevelRepo.saveScores(cls, str, yr, tm, schoolCode,
                Collections.singletonList(
                        new ALevelRepository.ScoreRow(r.lin, examSet, mark, key)))).start();
    }

    /**
     * Refuses to save when there are no rows or when any cell carries a warning. Otherwise it
     * writes every cell of every row under the loaded filters, with blank cells written as null
     * marks.
     */
    private void saveLocally() {
        if (adapter.getItemCount() == 0) {
            Toast.makeText(requireContext(), "No students", Toast.LENGTH_SHORT).show();
            return;
        }
        if (adapter.hasWarnings()) {
            Toast.makeText(requireContext(),
                    "Fix invalid marks first",
                    Toast.LENGTH_LONG).show();
            return;
        }

        String cls = loaded[0];
        String str = loaded[1];
        String sub = loaded[2];
        String pap = loaded[3];
        String yr  = loaded[4];
        String tm  = loaded[5];
        String key = sub + ":" + pap;

        // One record per row and exam set, blanks included. For example, 30 rows and 4 exam sets
        // give 120 records and the toast "Saved 120 marks".
        List<ALevelRepository.ScoreRow> toSave = new ArrayList<>();
        Set<String> loadedKeys = new HashSet<>();
        for (ALevelStudentAdapter.Row r : adapter.getRows()) {
            for (String es : examSets) {
                String v = r.marks.get(es);
                Double m = (v == null || v.isEmpty()) ? null : Double.parseDouble(v);
                toSave.add(new ALevelRepository.ScoreRow(r.lin, es, m, key));
                // Persisted keys are rebuilt from the marks being saved, so only cells that now
                // hold a mark are marked as stored.
                if (m != null) loadedKeys.add(r.lin + "|" + es);
            }
        }

        showOverlay("Saving locally...", "Writing to database");
        new Thread(() -> {
            try {
                aLevelRepo.saveScores(cls, str, yr, tm, schoolCode, toSave);
                if (isAdded()) {
                    runOnUi(() -> {
                        adapter.setPersistedKeys(loadedKeys);
                        hideOverlay();
                        Toast.makeText(requireContext(),
                                "Saved " + toSave.size() + " marks",
                                Toast.LENGTH_SHORT).show();
                    });
                }
            } catch (Exception e) {
                if (isAdded()) {
                    runOnUi(() -> {
                        hideOverlay();
                        new AlertDialog.Builder(requireContext())
                                .setTitle("Save Failed").setMessage(e.getMessage())
                                .setPositiveButton("OK", null).show();
                    });
                }
            }
        }).start();
    }

    /**
     * Asks for confirmation before uploading. Filled cells are counted by the adapter, and the
     * rest of the rows × exam sets grid counts as blanks to delete. For example, 10 rows, 3 exam
     * sets and 25 filled cells give "Sync 25 scores and delete 5 blank marks to server?".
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
        int totalCells = adapter.getItemCount() * examSets.size();
        int empty = totalCells - filled;

        // The row check above already passed, so this case arises only when there are no exam sets
        // and no cells to send.
        if (filled == 0 && empty == 0) {
            Toast.makeText(requireContext(), "Nothing to sync", Toast.LENGTH_SHORT).show();
            return;
        }
        String msg = "Sync " + filled + " scores";
        if (empty > 0) msg += " and delete " + empty + " blank marks";
        msg += " to server?";

        new AlertDialog.Builder(requireContext())
                .setTitle("Confirm Sync").setMessage(msg)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Sync", (d, w) -> doSync())
                .show();
    }

    /**
     * Uploads the whole grid under the loaded filters. Records are built from the adapter's rows
     * on the worker thread while the overlay locks the buttons.
     */
    private void doSync() {
        String cls = loaded[0];
        String str = loaded[1];
        String sub = loaded[2];
        String pap = loaded[3];
        String yr  = loaded[4];
        String tm  = loaded[5];

        showOverlay("Syncing to server...", "Preparing data");

        new Thread(() -> {
            try {
                JSONArray scoresArr = new JSONArray();
                for (ALevelStudentAdapter.Row r : adapter.getRows()) {
                    for (String es : examSets) {
                        JSONObject so = new JSONObject();
                        so.put("lin", r.lin);
                        so.put("type", es);
                        String v = r.marks.get(es);
                        // A filled cell is sent with its text exactly as typed. A blank cell is
                        // sent with an empty score and delete set to 1.
                        if (v != null && !v.isEmpty()) {
                            so.put("score", v);
                        } else {
                            so.put("score", "");
                            so.put("delete", 1);
                        }
                        scoresArr.put(so);
                    }
                }

                // If the fragment has been detached by now, the thread stops before anything is
                // uploaded.
                if (!isAdded()) return;
                runOnUi(() ->
                        updateOverlay("Uploading " + scoresArr.length() + " records..."));

                JSONObject body = new JSONObject();
                body.put("school_code", schoolCode);
                body.put("class",  cls);
                body.put("stream", str);
                body.put("subject", sub);
                body.put("paper",   pap);
                body.put("year",   yr);
                body.put("term",   tm);
                body.put("scores", scoresArr);

                JSONObject resp = Api.postJson("https://school-portal.example/api/api_save_alevel_marks.php",
                        body.toString());
                if (resp.optBoolean("success")) {
                    if (!isAdded()) return;
                    runOnUi(() -> updateOverlay("Updating cache..."));

                    // Counts missing from the response are shown as 0.
                    int inserted = resp.optInt("inserted", 0);
                    int updated = resp.optInt("updated",  0);
                    int deleted = resp.optInt("deleted",  0);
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
                    String m = resp.optString("message", "Server rejected");
                    if (isAdded()) {
                        runOnUi(() -> {
                            hideOverlay();
                            new AlertDialog.Builder(requireContext())
                                    .setTitle("Sync Failed").setMessage(m)
                                    .setPositiveButton("OK", null).show();
                        });
                    }
                }
            } catch (Exception e) {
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

    /**
     * Sets every picker back to position 0, which is the hint for four of them and the first year
     * and term for the others. It also drops rows and persisted keys. `loaded` is kept, but Save
     * and Sync refuse while there are no rows.
     */
    private void clearForm() {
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

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The overlay sits in the activity's content root, not in this fragment's view, so it has
        // to be removed here or it would stay on screen after this view is gone.
        if (syncOverlay != null && syncOverlay.getParent() != null)
            ((ViewGroup) syncOverlay.getParent()).removeView(syncOverlay);
        syncOverlay = null;
    }

}
