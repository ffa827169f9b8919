/*
 * Backs a list of student rows, each with a name and an editable mark field. Each time a row is
 * bound, a fresh text watcher copies the typed text into that Row, checks it against maxMark, sets
 * the row's warning flag, restyles the field and passes the value to the listener. Losing focus on
 * a field reports a blur for that row. The setters replace shared state (rows, saved LINs,
 * maxMark) and then redraw every row.
 */
package com.lannoto.gigsms.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lannoto.gigsms.R;
import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AoiStudentAdapter extends RecyclerView.Adapter<AoiStudentAdapter.VH> {

    /**
     * One student entry. mark holds the raw text exactly as typed, never a parsed number, and
     * warning is set by the watcher.
     */
    public static class Row {
        public final String lin;
        public final String name;
        public String mark = "";   // current input
        public boolean warning = false;

        public Row(String lin, String name) {
            this.lin = lin;
            this.name = name;
        }
    }

    public interface Listener {
        void onMarkChanged(int position, String newValue);
        void onMarkBlur(int position);
    }

    /**
     * The adapter's own list; getRows hands out this live list, so the Row objects edited here are
     * the same ones the caller reads back.
     */
    private final List<Row> rows = new ArrayList<>();
    private Listener listener;
    /**
     * LINs whose marks count as saved; they only change the background of rows that have no
     * warning.
     */
    private final Set<String> persistedLins = new HashSet<>();
    /**
     * Inclusive upper bound for a valid mark.
     */
    private double maxMark = 3.0;

    public void setListener(Listener l) { this.listener = l; }

    public void setMaxMark(double m) {
        this.maxMark = m;
        notifyDataSetChanged();
    }

    /**
     * Copies the given elements, so later changes to the caller's set do not show until this is
     * called again.
     */
    public void setPersistedLins(Set<String> lins) {
        persistedLins.clear();
        persistedLins.addAll(lins);
        notifyDataSetChanged();
    }

    /**
     * Copies the list, but the Row objects are shared with the caller, so edits through the
     * watcher show up in the caller's Rows.
     */
    public void setRows(List<Row> r) {
        rows.clear();
        rows.addAll(r);
        notifyDataSetChanged();
    }

    public List<Row> getRows() { return rows; }

    /** True if any row currently flagged invalid. */
    public boolean hasWarnings() {
        for (Row r : rows) if (r.warning) return true;
        return false;
    }

    /** Number of rows with a non-empty mark. */
    public int countNonEmpty() {
        int c = 0;
        for (Row r : rows) if (!r.mark.isEmpty()) c++;
        return c;
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_aoi_student, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int position) {
        Row r = rows.get(position);
        // Shown numbering is 1-based: position 0 displays "1.".
        h.tvIndex.setText((position + 1) + ".");
        h.tvName.setText(r.name);

        // Remove old watcher to avoid feedback loop
        if (h.watcher != null) { h.etMark.removeTextChangedListener(h.watcher); h.watcher = null; }

        // Set value without triggering watcher
        String current = h.etMark.getText() == null ? "" : h.etMark.getText().toString();
        // Text is only reset when it differs from the stored mark, so the cursor is not moved
        // needlessly; after a reset the cursor goes to the end.
        if (!current.equals(r.mark)) {
            h.etMark.setText(r.mark);
            if (h.etMark.getText() != null) h.etMark.setSelection(h.etMark.getText().length());
        }

        // The watcher looks up the holder's current position at edit time rather than the bound
        // one, and the size check covers a list that setRows has shrunk since binding.
        h.watcher = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                int pos = h.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION || pos >= rows.size()) return;
                String val = s.toString();
                Row row = rows.get(pos);
                row.mark = val;

                // Validate
                boolean invalid = false;
                // Empty text is allowed and clears the warning. With maxMark 3.0, "2.5" is valid,
                // while "3.5", "-1" and "abc" set the warning.
                if (!val.isEmpty()) {
                    try {
                        double n = Double.parseDouble(val);
                        if (n < 0 || n > maxMark) invalid = true;
                    } catch (NumberFormatException e) {
                        invalid = true;
                    }
                }
                row.warning = invalid;
                applyVisualState(h, row);

                if (listener != null) listener.onMarkChanged(pos, val);
            }
        };
        h.etMark.addTextChangedListener(h.watcher);
        // Replaced on each bind; only loss of focus is reported, and only while the holder still
        // has a position.
        h.etMark.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus && listener != null) {
                int pos = h.getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) listener.onMarkBlur(pos);
            }
        });

        // Shows the stored warning flag without re-validating, so after setMaxMark a row keeps its
        // old flag until its text is edited again.
        applyVisualState(h, r);
    }

    /**
     * A warning takes precedence over saved state, which takes precedence over the normal look.
     * The label shows the current bound, e.g. "max 3.0".
     */
    private void applyVisualState(VH h, Row r) {
        if (r.warning) {
            h.etMark.setBackgroundResource(R.drawable.bg_input_warning);
            h.tvWarn.setVisibility(View.VISIBLE);
            h.tvWarn.setText("max " + maxMark);
        } else if (persistedLins.contains(r.lin)) {
            h.etMark.setBackgroundResource(R.drawable.bg_input_persisted);
            h.tvWarn.setVisibility(View.GONE);
        } else {
            h.etMark.setBackgroundResource(R.drawable.bg_input_normal);
            h.tvWarn.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() { return rows.size(); }

    public static class VH extends RecyclerView.ViewHolder {
        final TextView tvIndex, tvName, tvWarn;
        final TextInputEditText etMark;
        /**
         * Kept so the next bind can detach it; otherwise an old watcher would keep writing into
         * the row this holder showed before.
         */
        TextWatcher watcher;

        public VH(@NonNull View v) {
            super(v);
            tvIndex = v.findViewById(R.id.tvIndex);
            tvName = v.findViewById(R.id.tvName);
            etMark = v.findViewById(R.id.etMark);
            tvWarn = v.findViewById(R.id.tvWarn);
        }
    }
}
