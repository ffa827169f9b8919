/*
 * Shows the signed-in user's home screen and sends them to the O-Level, A-Level and AOI screens, a
 * data sync, a stored-data status dialog, or logout. onCreate first asks AuthManager for a saved
 * user. Without one it opens LoginActivity and returns before any layout is set. A sync calls
 * SyncManager.runAll on a new thread, and its listener posts progress text and the final result
 * back through runOnUiThread. setBusy toggles the controls around the sync, while showStoreStatus
 * reads the CentralStore entry for the school code on the UI thread.
 */
package com.lannoto.gigsms;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.lannoto.gigsms.auth.AuthManager;
import com.lannoto.gigsms.data.CentralStore;
import com.lannoto.gigsms.net.SyncManager;
import com.lannoto.gigsms.ui.ALevelActivity;
import com.lannoto.gigsms.ui.AoiActivity;
import com.lannoto.gigsms.ui.OLevelActivity;

public class HomeActivity extends AppCompatActivity {

    private static final String TAG = "OLevelDebug";

    /**
     * Both are built in onCreate before the user check; auth also serves logout and store is read
     * only by showStoreStatus.
     */
    private AuthManager auth;
    private CentralStore store;
    private ProgressBar progress;
    /**
     * setBusy disables these three during a sync; the AOI, A-Level and logout buttons are locals
     * and stay enabled.
     */
    private Button btnUpdate, btnStatus, btnOLevel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        auth  = new AuthManager(this);
        store = new CentralStore(this);

        AuthManager.UserData u = auth.getUser();
        // finish() plus return stops onCreate before setContentView, so the view fields stay unset
        // for an activity that is closing anyway.
        if (u == null) { startActivity(new Intent(this, LoginActivity.class)); finish(); return; }

        setContentView(R.layout.activity_home);

        TextView tvWelcome = findViewById(R.id.tvWelcome);
        // Plain string concatenation, so a null field in the saved user prints as "null" rather
        // than failing.
        tvWelcome.setText(
                "Welcome,\n" + u.fullName + "\n\n"
                        + "🏫 " + u.schoolName + "\n"
                        + "👤 " + u.userType + "\n"
                        + "📚 School code: " + u.schoolCode);

        progress   = findViewById(R.id.progress);
        btnUpdate  = findViewById(R.id.btnUpdateData);
        btnStatus  = findViewById(R.id.btnShowStatus);
        btnOLevel  = findViewById(R.id.btnOLevel);
        Button btnOut = findViewById(R.id.btnLogout);

        Log.i(TAG, "Home: btnOLevel = " + (btnOLevel == null ? "NULL ❌" : "OK ✅"));

        // The lambdas capture u, so sync and status both use the school code saved at login.
        btnUpdate.setOnClickListener(v -> { Log.i(TAG, "UPDATE clicked"); doSync(u.schoolCode); });
        btnStatus.setOnClickListener(v -> { Log.i(TAG, "STATUS clicked"); showStoreStatus(u.schoolCode); });

        btnOLevel.setOnClickListener(v -> {
            Log.i(TAG, "=== O-LEVEL CLICKED ===");
            // Catching here turns a failed launch, such as an unregistered activity, into a toast
            // instead of a crash.
            try {
                Intent it = new Intent(HomeActivity.this, OLevelActivity.class);
                Log.i(TAG, "Intent created, starting...");
                startActivity(it);
                Log.i(TAG, "startActivity returned OK");
            } catch (Exception e) {
                Log.e(TAG, "LAUNCH FAILED", e);
                Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });

        btnOut.setOnClickListener(v -> {
            Log.i(TAG, "LOGOUT clicked");
            // The session is cleared before LoginActivity starts; otherwise its isLoggedIn check
            // would send the user straight back.
            auth.logout();
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        });

        Button btnAoi = findViewById(R.id.btnAoi);
        btnAoi.setOnClickListener(v -> {
            try {
                startActivity(new Intent(HomeActivity.this, AoiActivity.class));
            } catch (Exception e) {
                Log.e(TAG, "AOI launch failed", e);
                Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });

        Button btnAL = findViewById(R.id.btnALevel);
        btnAL.setOnClickListener(v -> {
            try {
                startActivity(new Intent(HomeActivity.this, ALevelActivity.class));
            } catch (Exception e) {
                Log.e(TAG, "A-Level launch failed", e);
                Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * setBusy(true) runs on the UI thread before the worker starts, so the buttons are disabled
     * before runAll can report anything.
     */
    private void doSync(String schoolCode) {
        setBusy(true);
        new Thread(() -> {
            SyncManager.ProgressListener pl = new SyncManager.ProgressListener() {
                @Override public void onProgress(int s, int t, String msg) {
                    // Views may only change on the main thread, so each update is posted there;
                    // s=2, t=5 gives the label "Syncing 2/5" over msg.
                    runOnUiThread(() -> btnUpdate.setText("Syncing " + s + "/" + t + "\n" + msg));
                }
                @Override public void onComplete(SyncManager.SyncResult r) {
                    // setBusy(false) restores the "Update Data" label before the result dialog
                    // appears. A screen closed meanwhile gets no dialog.
                    runOnUiThread(() -> {
                        setBusy(false);
                        if (!isFinishing() && !isDestroyed()) showSyncResult(r);
                    });
                }
            };
            // Inside the lambda, this still refers to the activity, which is passed to SyncManager
            // along with the school code.
            new SyncManager(this, schoolCode).runAll(pl);
        }).start();
    }

    /**
     * Turning busy on leaves the Update label as is, since progress callbacks overwrite it;
     * turning busy off restores it.
     */
    private void setBusy(boolean busy) {
        progress.setVisibility(busy ? View.VISIBLE : View.GONE);
        btnUpdate.setEnabled(!busy);
        btnStatus.setEnabled(!busy);
        btnOLevel.setEnabled(!busy);
        if (!busy) btnUpdate.setText("Update Data");
    }

    /**
     * Builds one line per filter group, then the counts, then any errors.
     */
    private void showSyncResult(SyncManager.SyncResult r) {
        StringBuilder sb = new StringBuilder();
        sb.append(r.oLevelOk ? "✅" : "❌").append(" O-Level filters\n");
        sb.append(r.aLevelOk ? "✅" : "❌").append(" A-Level filters\n");
        sb.append(r.aoiOk       ? "✅" : "❌").append(" AOI filters\n");
        sb.append("📖 AOI chapters: ").append(r.aoiChaptersCount).append(" subjects\n");
        sb.append("👨‍🎓 Students refreshed: ").append(r.studentsUpdated).append("\n");
        if (!r.errors.isEmpty()) {
            sb.append("\n⚠️ Issues:\n");
            // Math.min caps the list at five, so eight errors show the first five and a list of
            // two shows both.
            for (int i = 0; i < Math.min(r.errors.size(), 5); i++)
                sb.append("• ").append(r.errors.get(i)).append("\n");
        }
        // The title follows r.success alone, not the three per-group flags.
        new AlertDialog.Builder(this)
                .setTitle(r.success ? "Update Complete ✅" : "Update Finished ⚠️")
                .setMessage(sb.toString())
                .setPositiveButton("OK", null).show();
    }

    private void showStoreStatus(String schoolCode) {
        // A null result means nothing has been stored for this school yet.
        CentralStore.SchoolFilters sf = store.get(schoolCode);
        StringBuilder sb = new StringBuilder("📦 CentralStore for ").append(schoolCode).append("\n\n");
        if (sf == null) {
            sb.append("❌ Nothing stored — tap Update Data");
        } else {
            if (sf.oLevel != null) {
                sb.append("O-Level:\n  classes: ").append(sf.oLevel.classes)
                  .append("\n  streams: ").append(sf.oLevel.streams)
                  .append("\n  subjects: ").append(sf.oLevel.subjects)
                  .append("\n  exam sets: ");
                // Each exam set prints as name(outOf), for example "Mid(100) ".
                for (CentralStore.ExamSet e : sf.oLevel.examSets) sb.append(e.name).append("(").append(e.outOf).append(") ");
                sb.append("\n\n");
            } else sb.append("O-Level: (none)\n\n");

            if (sf.aLevel != null) {
                sb.append("A-Level:\n  classes: ").append(sf.aLevel.classes)
                  .append("\n  streams: ").append(sf.aLevel.streams)
                  .append("\n  subjects: ").append(sf.aLevel.subjects)
                  .append("\n  exam sets: ");
                for (CentralStore.ALevelExamSet e : sf.aLevel.examSets) sb.append(e.examSet).append("(").append(e.outOf).append(") ");
                sb.append("\n\n");
            } else sb.append("A-Level: (none)\n\n");

            if (sf.aoi != null) {
                sb.append("AOI:\n  classes: ").append(sf.aoi.classes)
                  .append("\n  subjects: ").append(sf.aoi.subjects)
                  .append("\n  chapters (first subject): ");
                // This check keeps get(0) from throwing when the AOI subject list is empty; in
                // that case no chapters are shown.
                if (!sf.aoi.subjects.isEmpty()) {
                    String firstSubj = sf.aoi.subjects.get(0);
                    sb.append(firstSubj).append(" → ").append(sf.aoiChapters.get(firstSubj));
                }
                sb.append("\n");
            } else sb.append("AOI: (none)\n");
        }
        new AlertDialog.Builder(this).setTitle("Store Status").setMessage(sb.toString())
                .setPositiveButton("OK", null).show();
    }
}
