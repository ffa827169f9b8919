/*
 * RecyclerView adapter that shows one editable mark field per student row and keeps the typed
 * values in its own list of Row objects. On each text change, the watcher writes the text back
 * into the matching Row, checks it against maxMark, sets that row's warning flag, restyles the
 * field and tells the listener. The field background shows warning first, then persisted if the
 * row's lin is in persistedLins, else normal. After editing, callers read results through getRows,
 * hasWarnings and countNonEmpty.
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

public class OLevelStudentAdapter extends RecyclerView.Adapter<OLevelStudentAdapter.VH> {

    public interface Listener {
        void onMarkBlur(int position);
        void onMarkChanged(int position, String value);
    }

    /**
     * Mutable mark and warning are edited in place by the bound watcher; lin is the key looked up
     * in persistedLins.
     */
    public static class Row {
        public final String lin;
        public final String name;
        public String mark = "";
        public boolean warning = false;

        public Row(String lin, String name) {
            this.lin = lin;
            this.name = name;
        }
    }

    public static class VH extends RecyclerView.ViewHolder {
        final TextView tvIndex, tvName, tvWarn;
        final TextInputEditText etMark;
        /**
         * Holds the watcher from the latest bind so a rebind of this recycled holder can remove it
         * instead of stacking several watchers on one field.
         */
        TextWatcher watcher;

        public VH(@NonNull View itemView) {
            super(itemView);
            tvIndex = itemView.findViewById(R.id.tvIndex);
            tvName = itemView.findViewById(R.id.tvName);
            etMark = itemView.findViewById(R.id.etMark);
            tvWarn = itemView.findViewById(R.id.tvWarn);
        }
    }

    private final List<Row> rows = new ArrayList<>();
    private final Set<String> persistedLins = new HashSet<>();
    private int maxMark = 100;
    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Rebinding refreshes the "max" label, but existing warning flags are only recomputed when a
     * row's text next changes.
     */
    public void setMaxMark(int maxMark) {
        this.maxMark = maxMark;
        notifyDataSetChanged();
    }

    public void setPersistedLins(@NonNull Set<String> lins) {
        persistedLins.clear();
        persistedLins.addAll(lins);
        notifyDataSetChanged();
    }

    /**
     * Copies references, so the caller's Row objects are the ones the watcher later edits.
     */
    public void setRows(@NonNull List<Row> newRows) {
        rows.clear();
        rows.addAll(newRows);
        notifyDataSetChanged();
    }

    @NonNull
    public List<Row> getRows() {
        // Returns the live internal list, not a copy.
        return rows;
    }

    public boolean hasWarnings() {
        for (Row r : rows) if (r.warning) return true;
        return false;
    }

    public int countNonEmpty() {
        int n = 0;
        for (Row r : rows) if (!r.mark.isEmpty()) n++;
        return n;
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_olevel_student, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int position) {
        Row row = rows.get(position);
        h.tvIndex.setText((position + 1) + ".");
        h.tvName.setText(row.name);

        // Detach any prior watcher before swapping text.
        if (h.watcher != null) {
            h.etMark.removeTextChangedListener(h.watcher);
            h.watcher = null;
        }

        // Setting text only when it differs keeps the cursor in place on a plain rebind; after a
        // replacement the cursor moves to the end.
        String current = h.etMark.getText() == null ? "" : h.etMark.getText().toString();
        if (!current.equals(row.mark)) {
            h.etMark.setText(row.mark);
            if (h.etMark.getText() != null) {
                h.etMark.setSelection(h.etMark.getText().length());
            }
        }

        h.watcher = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) {
                // Position is read when the text changes, not captured at bind, so a moved row
                // still updates the right Row; a detached holder or stale index is ignored.
                int pos = h.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION || pos >= rows.size()) return;
                String value = s.toString();
                Row r = rows.get(pos);
                r.mark = value;
                boolean warn = false;
                // With maxMark 100, "85" is fine, "101" and "-3" warn, "8a" fails to parse and
                // warns, and empty text clears the warning.
                if (!value.isEmpty()) {
                    try {
                        int n = Integer.parseInt(value);
                        if (n < 0 || n > maxMark) warn = true;
                    } catch (NumberFormatException e) {
                        warn = true;
                    }
                }
                r.warning = warn;
                applyVisualState(h, r);
                if (listener != null) listener.onMarkChanged(pos, value);
            }
        };
        h.etMark.addTextChangedListener(h.watcher);

        // Replaced on every bind; blur is reported only while the holder still maps to a position.
        h.etMark.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus && listener != null) {
                int pos = h.getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) listener.onMarkBlur(pos);
            }
        });

        // Styles from the stored flag, since the bind-time setText ran with no watcher attached.
        applyVisualState(h, row);
    }

    /**
     * Warning styling wins over persisted styling even for saved rows.
     */
    private void applyVisualState(@NonNull VH h, @NonNull Row row) {
        if (row.warning) {
            h.etMark.setBackgroundResource(R.drawable.bg_input_warning);
            h.tvWarn.setVisibility(View.VISIBLE);
            h.tvWarn.setText("max " + maxMark);
        } else if (persistedLins.contains(row.lin)) {
            h.etMark.setBackgroundResource(R.drawable.bg_input_persisted);
            h.tvWarn.setVisibility(View.GONE);
        } else {
            h.etMark.setBackgroundResource(R.drawable.bg_input_normal);
            h.tvWarn.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }
}
