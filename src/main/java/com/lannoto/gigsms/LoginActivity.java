/*
 * Collects school code, username and password, then posts them as a form with userType "staff"
 * through Api.postForm on a worker thread. On success it builds an AuthManager.UserData from the
 * JSON reply, saves it and moves to MainShellActivity. A user who is already logged in skips the
 * form in onCreate. Any failure re-enables the button and shows a toast.
 */
package com.lannoto.gigsms;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.lannoto.gigsms.auth.AuthManager;
import com.lannoto.gigsms.net.Api;

import okhttp3.FormBody;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    private EditText etSchool, etUser, etPass;
    private Button btnLogin;
    private ProgressBar progress;
    private AuthManager auth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        auth = new AuthManager(this);
        // Returning before setContentView means the views are never inflated; goHome also finishes
        // this activity.
        if (auth.isLoggedIn()) { goHome(); return; }
        setContentView(R.layout.activity_login);

        etSchool = findViewById(R.id.etSchool);
        etUser   = findViewById(R.id.etUser);
        etPass   = findViewById(R.id.etPass);
        btnLogin = findViewById(R.id.btnLogin);
        progress = findViewById(R.id.progress);

        btnLogin.setOnClickListener(v -> doLogin());
    }

    private void doLogin() {
        // School and user are trimmed but the password is not, so spaces in it are sent as typed.
        String school = etSchool.getText().toString().trim();
        String user   = etUser.getText().toString().trim();
        String pass   = etPass.getText().toString();

        // The check runs after trimming, so a school field of only spaces is rejected.
        if (school.isEmpty() || user.isEmpty() || pass.isEmpty()) {
            Toast.makeText(this, "Fill all fields", Toast.LENGTH_SHORT).show();
            return;
        }

        // The button is disabled before the thread starts, so a second tap cannot send a duplicate
        // request.
        setBusy(true);
        new Thread(() -> {
            try {
                FormBody body = new FormBody.Builder()
                        .add("schoolCode", school)
                        .add("userName",   user)
                        .add("password",   pass)
                        .add("userType",   "staff")
                        .build();
                JSONObject r = Api.postForm("https://school-portal.example/AMS/api/mobile_login.php", body);
                // optBoolean yields false when "success" is missing, so such a reply takes the
                // failure branch.
                if (r.optBoolean("success")) {
                    AuthManager.UserData u = new AuthManager.UserData();
                    u.userId     = r.optString("user_id");
                    u.userName   = r.optString("userName");
                    // Name fallback order is staff_name, then fullName, then "fName lName"
                    // trimmed; fName "Ann" with an empty lName gives "Ann". A name that is
                    // missing, empty or null falls through to the next.
                    String parts = (r.optString("fName") + " " + r.optString("lName")).trim();
                    String full  = r.isNull("fullName") || r.optString("fullName").isEmpty()
                            ? parts : r.optString("fullName");
                    u.fullName   = r.isNull("staff_name") || r.optString("staff_name").isEmpty()
                            ? full : r.optString("staff_name");
                    u.userType   = r.optString("userType");
                    // The school code comes from what the user typed, not from the reply.
                    u.schoolCode = school;
                    // When "schoolName" is absent, the typed school code is used as the display
                    // name.
                    u.schoolName = r.optString("schoolName", school);
                    u.email      = r.optString("email");
                    u.phone      = r.optString("phone");
                    u.title      = r.optString("title");
                    u.image      = r.optString("image");
                    u.fName      = r.optString("fName");
                    u.lName      = r.optString("lName");
                    u.staffName  = r.optString("staff_name");
                    u.subject1   = r.optString("subject1");
                    u.subject2   = r.optString("subject2");
                    // The user is saved on the worker thread before the UI is touched, so the next
                    // screen finds a stored session.
                    auth.save(u);
                    runOnUiThread(() -> {
                        Toast.makeText(this, "Welcome " + u.fullName, Toast.LENGTH_SHORT).show();
                        // The busy state is not reset here because goHome finishes this activity.
                        goHome();
                    });
                } else {
                    // The server's message is shown when present; otherwise "Invalid credentials".
                    String msg = r.optString("message", "Invalid credentials");
                    runOnUiThread(() -> { setBusy(false); Toast.makeText(this, msg, Toast.LENGTH_LONG).show(); });
                }
            } catch (Exception e) {
                // Any exception from the request or the JSON handling lands here, and its message
                // is shown under "Network:".
                runOnUiThread(() -> { setBusy(false);
                    Toast.makeText(this, "Network: " + e.getMessage(), Toast.LENGTH_LONG).show(); });
            }
        }).start();
    }

    private void setBusy(boolean b) {
        progress.setVisibility(b ? View.VISIBLE : View.GONE);
        btnLogin.setEnabled(!b);
    }

    private void goHome() {
        startActivity(new Intent(this, MainShellActivity.class));
        finish();
    }
}
