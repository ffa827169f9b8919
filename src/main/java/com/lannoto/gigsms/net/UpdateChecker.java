/*
 * Checks a remote JSON description of the newest build against the installed version code and, if
 * it is newer, offers to download the APK and open the installer. checkForUpdates makes the
 * network call on a new thread and posts the callback to the UI thread only when an update exists.
 * checkAndPrompt wraps that check in a confirmation dialog whose Update button calls
 * downloadAndInstall. That method queues a DownloadManager job into the app's external Downloads
 * folder and registers a receiver that checks the file and starts the install, or first sends the
 * user to the unknown-sources setting.
 */
package com.lannoto.gigsms.net;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

/**
 * Queries the remote version.json and downloads + launches the APK install flow.
 */
public class UpdateChecker {

    private static final String TAG = "UpdateChecker";
    public static final String VERSION_URL =
            "https://updates.example/app/version.json";

    /**
     * Called on the UI thread, and only when the server reports a strictly higher version code and
     * a non-empty APK URL.
     */
    public interface OnUpdateAvailable {
        void onUpdateAvailable(int currentCode, int latestCode, String latestName, String notes, String apkUrl);
    }

    public static void checkForUpdates(Activity activity, OnUpdateAvailable callback) {
        // The request runs on a plain background thread, and any failure, including a JSON parse
        // error, is only logged, so the caller hears nothing when the check fails.
        new Thread(() -> {
            try {
                int currentCode = getCurrentVersionCode(activity);
                JSONObject json = Api.get(VERSION_URL);
                // Defaulting to currentCode makes a missing versionCode look like "no update".
                // Example: installed 12 and server 13 with apkUrl set passes the test below, while
                // server 12 or an empty apkUrl gives no callback.
                int latestCode = json.optInt("versionCode", currentCode);
                String latestName = json.optString("versionName", "");
                String notes = json.optString("releaseNotes", "");
                String url = json.optString("apkUrl", "");
                Log.i(TAG, "current=" + currentCode + " latest=" + latestCode);
                if (latestCode > currentCode && !url.isEmpty()) {
                    activity.runOnUiThread(() -> callback.onUpdateAvailable(
                            currentCode, latestCode, latestName, notes, url));
                }
            } catch (Exception e) {
                Log.w(TAG, "checkForUpdates failed: " + e.getMessage());
            }
        }).start();
    }

    /** Convenience: one-shot check and prompt the user. */
    public static void checkAndPrompt(Activity activity) {
        checkForUpdates(activity, (cur, lat, name, notes, url) -> {
            // The user may have left the screen before the check answered.
            if (activity.isFinishing() || activity.isDestroyed()) return;
            new AlertDialog.Builder(activity)
                    .setTitle("Update Available")
                    .setMessage("Version " + name + " is available" + (notes.isEmpty() ? "" : "\n\n" + notes))
                    .setPositiveButton("Update", (d, w) -> downloadAndInstall(activity, url, name))
                    .setNegativeButton("Later", null)
                    .show();
        });
    }

    /**
     * Must run on the UI thread, because it shows toasts and registers a receiver on the activity;
     * the download itself is asynchronous and its completion is handled in the receiver below.
     */
    public static void downloadAndInstall(Activity activity, String url, String latestName) {
        File dir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) {
            Toast.makeText(activity, "Storage unavailable", Toast.LENGTH_LONG).show();
            return;
        }
        if (!dir.exists()) dir.mkdirs();
        // latestName comes from the server, so the resulting path is checked against dir before
        // use. Example: a name of "1/../../x" gives "gigsms-1/../../x.apk", whose canonical path
        // leaves dir and is rejected.
        String filename = "gigsms-" + latestName + ".apk";
        File dest = new File(dir, filename);
        if (!isInside(dir, dest)) {
            Toast.makeText(activity, "Invalid update file name", Toast.LENGTH_LONG).show();
            return;
        }
        // Removes a leftover file of the same name so that the file examined on completion belongs
        // to this download.
        if (dest.exists()) dest.delete();

        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        if (dm == null) {
            Toast.makeText(activity, "Download manager unavailable", Toast.LENGTH_LONG).show();
            return;
        }
        DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
        req.setTitle("GIG SMS Update");
        req.setDescription("Downloading v" + latestName);
        req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // Uses the same folder and file name as dest, so the receiver finds the result by path
        // without querying DownloadManager.
        req.setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, filename);
        req.setMimeType("application/vnd.android.package-archive");
        long downloadId = dm.enqueue(req);
        Toast.makeText(activity, "Downloading update…", Toast.LENGTH_SHORT).show();

        // ACTION_DOWNLOAD_COMPLETE is broadcast for every finished download, so the id check keeps
        // other downloads from triggering the install, and the receiver unregisters itself on its
        // first match.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context ctx, Intent intent) {
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (id != downloadId) return;
                try { activity.unregisterReceiver(this); } catch (Exception ignored) {}
                try {
                    File f = new File(dir, filename);
                    // Files under 100,000 bytes are refused as not a real package; a missing file
                    // means the download did not land at the expected path.
                    if (f.exists() && f.length() < 100_000) {
                        Toast.makeText(activity, "Downloaded file is invalid", Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!f.exists()) {
                        Toast.makeText(activity, "Download failed", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The authority must match a FileProvider declared for this package, otherwise
                    // getUriForFile throws and the outer catch reports the install as failed.
                    Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", f);
                    Intent install = new Intent(Intent.ACTION_VIEW);
                    install.setDataAndType(uri, "application/vnd.android.package-archive");
                    install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // From Android O the user must grant this app permission to install packages.
                    // Without it the user is sent to that setting and the installer is not
                    // started, so the update must be started again after granting it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
                        Toast.makeText(activity, "Allow installs from this app to finish the update", Toast.LENGTH_LONG).show();
                        try {
                            Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                            settings.setData(Uri.parse("package:" + activity.getPackageName()));
                            activity.startActivity(settings);
                        } catch (Exception e) {
                            // Falls back to the general security settings, and then to a text
                            // hint, when the device has no per-app screen.
                            try {
                                activity.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
                            } catch (Exception e2) {
                                Toast.makeText(activity,
                                        "Open Settings \u2192 Apps \u2192 GIG SMS \u2192 Install unknown apps",
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        return;
                    }
                    activity.startActivity(install);
                } catch (Exception e) {
                    Log.e(TAG, "install failed", e);
                    Toast.makeText(activity, "Install failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
                    Context.RECEIVER_EXPORTED);   // the download provider, another app, sends it
        } else {
            activity.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }
    }

    /**
     * Compares canonical paths so that ".." segments and symlinks are resolved first; the trailing
     * separator stops a sibling such as Downloads2 from matching Downloads. A resolution error
     * counts as outside.
     */
    private static boolean isInside(File dir, File f) {
        try {
            String base = dir.getCanonicalPath();
            String target = f.getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns 0 when the package lookup fails, so any positive server code then counts as newer.
     * On P and later the long code is narrowed to int, which keeps only its low 32 bits.
     */
    private static int getCurrentVersionCode(Context ctx) {
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return (int) pi.getLongVersionCode();
            return pi.versionCode;
        } catch (Exception e) {
            return 0;
        }
    }
}
