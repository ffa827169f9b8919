/*
 * Shows one row per student with a mark input for each active exam set, and keeps typed marks and
 * out-of-range flags in the Row objects themselves so they survive rebinding. Callers set the
 * exam-set columns, the rows and the persisted keys, and each of these triggers a full rebind. On
 * every bind the column views are rebuilt from scratch and fresh listeners are attached. Each edit
 * updates the row's marks and warnings, restyles the cell and reports through Listener, and focus
 * loss is reported separately. hasWarnings and countNonEmpty summarise those maps across all rows.
 */
package com.lannoto.gigsms.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lannoto.gigsms.R;
import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Per-student horizontal columns of exam-set mark inputs.
 *
 * Each student row has: index + name + a horizontal LinearLayout of columns.
 * Each column = one exam set: max + input + warning.
 *
 * Mark changes and focus loss are reported through a Listener callback.
 */
public class ALevelStudentAdapter extends RecyclerView.Adapter<ALevelStudentAdapter.VH> {

    private static final String TAG = "ALevelAdapter";

    /**
     * Holds the student's identity and the editable state together; the adapter writes into marks
     * and warnings as the user types, so the list returned by getRows shows live values.
     */
    public static class Row {
        public final String lin;
        public final String name;
        /** examSet -> mark as String ("" if empty). */
        public final Map<String, String> marks = new LinkedHashMap<>();
        /** examSet -> true if the mark is out of range or not a number. */
        public final Map<String, Boolean> warnings = new LinkedHashMap<>();
        public Row(String lin, String name) { this.lin = lin; this.name = name; }
    }

    public interface Listener {
        /**
         * rowIndex is the adapter position at the moment of the edit, and markStr is the raw text,
         * which may be empty, non-numeric or out of range.
         */
        void onMarkChanged(int rowIndex, String examSet, String markStr);
        void onMarkBlur(int rowIndex, String examSet);
    }

    private final List<Row> rows = new ArrayList<>();
    /**
     * A key that matches a student's lin and exam set gives that cell the persisted background,
     * unless the cell is warned.
     */
    private final Set<String> persistedKeys = new HashSet<>(); // "lin|examSet"
    private List<String> examSets = new ArrayList<>();
    /**
     * Kept as given; exam sets missing from this map are checked against 100 via maxFor.
     */
    private Map<String, Integer> examMaxMarks;
    private Listener listener;

    public ALevelStudentAdapter(Map<String, Integer> examMaxMarks) {
        this.examMaxMarks = examMaxMarks;
    }

    public void setListener(Listener l) { this.listener = l; }

    /** Update the active set of exam columns. */
    public void setExamSets(List<String> sets) {
        // Copied, so later changes to the caller's list do not alter the columns until setExamSets
        // is called again.
        this.examSets = new ArrayList<>(sets);
        notifyDataSetChanged();
    }

    /** Mark keys ("lin|examSet") that render with the persisted style. */
    public void setPersistedKeys(Set<String> keys) {
        // Replaces the previous keys in full rather than adding to them, then rebinds so every
        // cell restyles.
        persistedKeys.clear();
        persistedKeys.addAll(keys);
        notifyDataSetChanged();
    }

    public void setRows(List<Row> list) {
        rows.clear();
        rows.addAll(list);
        Log.i(TAG, "setRows: " + rows.size() + " students, examSets=" + examSets);
        notifyDataSetChanged();
    }

    public List<Row> getRows() { return rows; }

    public List<String> getExamSets() { return examSets; }

    /** True if any mark warning is currently active. */
    public boolean hasWarnings() {
        for (Row r : rows) {
            // An entry stays true until that cell's text becomes empty or a number in range, so an
            // abandoned bad value still counts here.
            for (Boolean w : r.warnings.values()) if (w) return true;
        }
        return false;
    }

    /** Number of non-empty marks across all rows + exam sets. */
    public int countNonEmpty() {
        int n = 0;
        for (Row r : rows) {
            for (String v : r.marks.values()) {
                // Counts cells, not students: a student with marks in three exam sets adds 3, and
                // empty strings left by clearing a field are not counted.
                if (v != null && !v.isEmpty()) n++;
            }
        }
        return n;
    }

    private int maxFor(String examSet) {
        Integer m = examMaxMarks.get(examSet);
        // Example: an exam set with no configured maximum shows "/100" and warns above 100.
        return m == null ? 100 : m;
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_alevel_student, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        Row row = rows.get(position);
        // Numbering is 1-based from the position, so it follows the current order of rows.
        holder.tvIndex.setText((position + 1) + ".");
        holder.tvName.setText(row.name);

        // Rebuild columns — LinearLayout doesn't recycle views. Set listeners fresh each bind.
        holder.cellsContainer.removeAllViews();
        // Columns appear in examSets order, and each closure below captures its own es and max.
        for (String es : examSets) {
            View cell = LayoutInflater.from(holder.itemView.getContext())
                    .inflate(R.layout.item_alevel_column, holder.cellsContainer, false);
            TextView tvLbl = cell.findViewById(R.id.tvColMax);
            TextInputEditText et = cell.findViewById(R.id.etColMark);
            TextView tvWarn = cell.findViewById(R.id.tvColWarn);

            int max = maxFor(es);
            tvLbl.setText("/" + max);

            String v = row.marks.get(es);
            if (v == null) v = "";
            String current = et.getText() != null ? et.getText().toString() : "";
            // The text is set before the TextWatcher is attached, so filling a cell on bind does
            // not fire onMarkChanged; the caret moves to the end of the restored text.
            if (!current.equals(v)) {
                et.setText(v);
                if (et.getText() != null) et.setSelection(et.getText().length());
            }

            // Initial style
            Boolean warned = row.warnings.get(es);
            // A warning takes precedence over the persisted style; the watcher below repeats the
            // same three-way choice.
            if (warned != null && warned) {
                et.setBackgroundResource(R.drawable.bg_input_warning);
                tvWarn.setVisibility(View.VISIBLE);
                tvWarn.setText("max " + max);
            } else if (persistedKeys.contains(row.lin + "|" + es)) {
                et.setBackgroundResource(R.drawable.bg_input_persisted);
                tvWarn.setVisibility(View.GONE);
            } else {
                et.setBackgroundResource(R.drawable.bg_input_normal);
                tvWarn.setVisibility(View.GONE);
            }

            et.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override public void afterTextChanged(Editable s) {
                    // The position is read at edit time rather than taken from bind, because the
                    // holder may have moved; stale or removed positions are ignored.
                    int pos = holder.getAdapterPosition();
                    if (pos == RecyclerView.NO_POSITION || pos >= rows.size()) return;
                    Row r = rows.get(pos);
                    String str = s.toString();
                    r.marks.put(es, str);
                    boolean warnNow = false;
                    // Example with max 50: "45" clears the warning, "55" or "-1" keeps it, and
                    // "abc" throws so the warning stays set; an empty string is never warned.
                    if (!str.isEmpty()) {
                        // Non-numeric input also counts as a warning
                        warnNow = true;
                        try {
                            double n = Double.parseDouble(str);
                            if (!(n < 0) && !(n > max)) warnNow = false;
                        } catch (NumberFormatException ignored) {}
                    }
                    r.warnings.put(es, warnNow);
                    if (warnNow) {
                        et.setBackgroundResource(R.drawable.bg_input_warning);
                        tvWarn.setVisibility(View.VISIBLE);
                        tvWarn.setText("max " + max);
                    } else {
                        if (persistedKeys.contains(r.lin + "|" + es)) {
                            et.setBackgroundResource(R.drawable.bg_input_persisted);
                            tvWarn.setVisibility(View.GONE);
                        } else {
                            et.setBackgroundResource(R.drawable.bg_input_normal);
                            tvWarn.setVisibility(View.GONE);
                        }
                    }
                    // Called after the row and the style are updated, so a listener that reads the
                    // row sees the new mark and warning.
                    if (listener != null) listener.onMarkChanged(pos, es, str);
                }
            });
            // Blur is reported even when the text did not change, and the position is again read
            // when the event happens.
            et.setOnFocusChangeListener((v1, hasFocus) -> {
                if (!hasFocus && listener != null) {
                    int pos = holder.getAdapterPosition();
                    if (pos != RecyclerView.NO_POSITION) listener.onMarkBlur(pos, es);
                }
            });

            holder.cellsContainer.addView(cell);
        }
    }

    @Override
    public int getItemCount() { return rows.size(); }

    public static class VH extends RecyclerView.ViewHolder {
        final TextView tvIndex;
        final TextView tvName;
        final LinearLayout cellsContainer;
        public VH(@NonNull View v) {
            super(v);
            tvIndex = v.findViewById(R.id.tvIndex);
            tvName = v.findViewById(R.id.tvName);
            cellsContainer = v.findViewById(R.id.cellsContainer);
        }
    }
}
