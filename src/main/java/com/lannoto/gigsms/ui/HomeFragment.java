/*
 * Builds the home screen for the stored user, and finishes the activity if there is none. The
 * screen has a welcome text, an update-app button and a data-sync button. A progress overlay is
 * added to the activity's content root rather than to this fragment's view, so onDestroyView must
 * take it off again. The update check stores the APK URL and reveals the update button; clicking
 * it downloads and installs. The sync button shows the overlay and runs SyncManager.runAll on a
 * new thread, posting progress text and a final summary dialog back to the UI thread.
 */
package com.lannoto.gigsms.ui;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lannoto.gigsms.R;
import com.lannoto.gigsms.auth.AuthManager;
import com.lannoto.gigsms.net.SyncManager;
import com.lannoto.gigsms.net.UpdateChecker;

public class HomeFragment extends Fragment {

    private AuthManager auth;

    /**
     * Lives in the activity's content view, outside this fragment's own view hierarchy.
     */
    private View syncOverlay;
    private TextView tvSyncTitle, tvSyncMessage;

    private Button btnUpdateApp;

    /**
     * Filled in by the update-check callback; until then, update clicks are ignored.
     */
    private String pendingUpdateApkUrl;
    private String pendingUpdateVersionName;

    @Override
    public View onCreateView(LayoutInflater i, ViewGroup c, Bundle b) {

        View v = i.inflate(R.layout.fragment_home, c, false);

        auth = new AuthManager(requireContext());

        AuthManager.UserData u = auth.getUser();

        // With no user, the activity is finished and the bare view is returned, leaving the
        // overlay and buttons unset.
        if (u == null) {

            requireActivity().finish();

            return v;
        }

        TextView tv = v.findViewById(R.id.tvWelcome);

        tv.setText(
                "Welcome,\n"
                        + u.fullName
                        + "\n\n🏫 "
                        + u.schoolName
                        + "\n📚 "
                        + u.schoolCode
        );

        // =========================
        // Sync Overlay
        // =========================

        syncOverlay = LayoutInflater.from(requireContext())
                .inflate(
                        R.layout.dialog_sync_progress,
                        null
                );

        // Hidden until doSync shows it.
        syncOverlay.setVisibility(View.GONE);

        ViewGroup root =
                requireActivity()
                        .findViewById(
                                android.R.id.content
                        );

        // Attaching to android.R.id.content with MATCH_PARENT on both sides lets the overlay cover
        // the whole activity, not just this fragment.
        root.addView(
                syncOverlay,
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                )
        );

        tvSyncTitle =
                syncOverlay.findViewById(
                        R.id.tvSyncTitle
                );

        tvSyncMessage =
                syncOverlay.findViewById(
                        R.id.tvSyncMessage
                );

        // =========================
        // Buttons
        // =========================

        Button btn =
                v.findViewById(
                        R.id.btnUpdateData
                );

        btnUpdateApp =
                v.findViewById(
                        R.id.btnUpdateApp
                );

        // Does nothing while no APK URL has been received.
        btnUpdateApp.setOnClickListener(view -> {
            if (pendingUpdateApkUrl == null
                    || pendingUpdateApkUrl.isEmpty()) return;

            UpdateChecker.downloadAndInstall(
                    requireActivity(),
                    pendingUpdateApkUrl,
                    pendingUpdateVersionName
            );
        });

        // detect update on app open
        UpdateChecker.checkForUpdates(
                requireActivity(),
                (currentCode, latestCode,
                 versionName, releaseNotes, apkUrl) -> {

                    // The callback may come after the fragment has been detached; touching the
                    // button then would fail.
                    if (!isAdded()) return;

                    // store latest update details
                    pendingUpdateApkUrl = apkUrl;
                    pendingUpdateVersionName = versionName;

                    btnUpdateApp.setVisibility(View.VISIBLE);

                    btnUpdateApp.setText(
                            "⬇️ Update App (v" + versionName + ")"
                    );
                }
        );

        // The school code is read from the user once, when the view is created.
        btn.setOnClickListener(
                vv -> doSync(u.schoolCode)
        );

        return v;
    }

    /**
     * Resets the overlay text and shows it before the work starts, then runs the whole sync on a
     * new thread so the UI thread is not blocked.
     */
    private void doSync(
            String code
    ) {

        tvSyncTitle.setText(
                "Updating Data..."
        );

        tvSyncMessage.setText(
                "Starting..."
        );

        syncOverlay.setVisibility(
                View.VISIBLE
        );

        // Raises the overlay above any sibling views in the content root, such as the fragment
        // container.
        syncOverlay.bringToFront();

        // View updates from the progress and completion callbacks go through runOnUiThread,
        // because views may only be changed on the UI thread.
        new Thread(() -> {

            SyncManager sm =
                    new SyncManager(
                            requireContext(),
                            code
                    );

            sm.runAll(
                    new SyncManager.ProgressListener() {

                        @Override
                        public void onProgress(
                                int step,
                                int total,
                                String message
                        ) {

                            // Checked first, because requireActivity throws once the fragment is
                            // no longer added.
                            if (!isAdded()) return;

                            requireActivity()
                                    .runOnUiThread(
                                            () -> tvSyncMessage.setText(
                                                    message
                                            )
                                    );
                        }

                        @Override
                        public void onComplete(
                                SyncManager.SyncResult r
                        ) {

                            // Same guard as for progress; without it the dialog's requireContext
                            // would also throw after detach.
                            if (!isAdded()) return;

                            requireActivity()
                                    .runOnUiThread(() -> {

                                        // The view, and the overlay with it, may be gone by
                                        // the time this runs.
                                        if (getView() == null) return;

                                        // The overlay is hidden before the result dialog is built,
                                        // so the dialog is not covered.
                                        syncOverlay.setVisibility(
                                                View.GONE
                                        );

                                        StringBuilder sb =
                                                new StringBuilder();

                                        // Builds one line per section. For example, O-Level ok,
                                        // A-Level failed, AOI ok and 42 students give "✅
                                        // O-Level\n❌ A-Level\n✅ AOI\nStudents: 42".
                                        sb.append(
                                                r.oLevelOk ? "✅" : "❌"
                                        )
                                                .append(" O-Level\n");

                                        sb.append(
                                                r.aLevelOk ? "✅" : "❌"
                                        )
                                                .append(" A-Level\n");

                                        sb.append(
                                                r.aoiOk ? "✅" : "❌"
                                        )
                                                .append(" AOI\n");

                                        sb.append(
                                                "Students: "
                                        )
                                                .append(
                                                        r.studentsUpdated
                                                );

                                        if (!r.errors.isEmpty()) {

                                            sb.append(
                                                    "\n\n⚠️ "
                                            );

                                            // Lists at most the first three errors; with five
                                            // errors, only errors 0 to 2 appear.
                                            for (
                                                    int i = 0;
                                                    i < Math.min(
                                                    3,
                                                    r.errors.size()
                                            );
                                                    i++
                                            ) {

                                                sb.append(
                                                                r.errors
                                                                        .get(i)
                                                        )
                                                        .append("\n");
                                            }
                                        }

                                        // The title follows r.success alone, separately from the
                                        // per-section marks in the message.
                                        new AlertDialog.Builder(
                                                requireContext()
                                        )
                                                .setTitle(
                                                        r.success
                                                                ? "Update Complete ✅"
                                                                : "Update ⚠️"
                                                )
                                                .setMessage(
                                                        sb.toString()
                                                )
                                                .setPositiveButton(
                                                        "OK",
                                                        null
                                                )
                                                .show();
                                    });
                        }
                    }
            );

        }).start();
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();

        // The overlay is not removed with this fragment's view, so without this it would stay in
        // the activity's content root after the view is destroyed.
        if (syncOverlay != null
                && syncOverlay.getParent() != null) {

            ((ViewGroup)
                    syncOverlay
                            .getParent())
                    .removeView(
                            syncOverlay
                    );
        }

        // The completion callback checks getView() before using the overlay, so it does not reach
        // this cleared field after teardown.
        syncOverlay = null;
    }
}
