/*
 * Hosts the signed-in part of the app. On create it checks for a stored user through AuthManager
 * and sends the user to LoginActivity if none is found. Otherwise it builds a toolbar with a
 * drawer toggle, fills the drawer header from the saved user, and swaps four tab fragments in and
 * out of one container. The bottom bar's listener is the only caller of openTab, and the drawer's
 * four tab items just select the matching bottom item, so both menus stay in step. The other
 * drawer items show a summary of the cached store for the user's school, or clear the saved user
 * and return to login.
 */
package com.lannoto.gigsms;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.lannoto.gigsms.auth.AuthManager;
import com.lannoto.gigsms.data.CentralStore;
import com.lannoto.gigsms.ui.ALevelFragment;
import com.lannoto.gigsms.ui.AoiFragment;
import com.lannoto.gigsms.ui.HomeFragment;
import com.lannoto.gigsms.ui.OLevelFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;

/*
 * ══════════════════════════════════════════════════════════
 *  MainShellActivity
 *
 *  Shell with a toolbar + drawer toggle, a fragment container
 *  and a bottom navigation bar.
 *
 *  Drawer contains: Home, O-Level, AOI, A-Level, Store Status, Logout
 *  Bottom nav: Home, O-Level, AOI, A-Level
 * ══════════════════════════════════════════════════════════
 */
public class MainShellActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * These views are looked up once in onCreate, after setContentView. They stay null on the
     * login redirect, where the activity finishes before any layout is set.
     */
    private DrawerLayout drawerLayout;
    private BottomNavigationView bottomNav;
    private NavigationView navView;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Check auth — redirect to login if needed
        AuthManager auth = new AuthManager(this);
        // The check runs before setContentView, so no layout is inflated for a user who is not
        // logged in. The return stops onCreate from looking up views that do not exist.
        if (!auth.isLoggedIn()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_main_shell);

        drawerLayout = findViewById(R.id.drawerLayout);
        bottomNav = findViewById(R.id.bottomNav);
        navView = findViewById(R.id.navView);
        toolbar = findViewById(R.id.toolbar);

        // Setup toolbar + hamburger icon
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        // Hamburger toggle
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar,
                R.string.app_name, R.string.app_name);
        // The toggle is registered as a drawer listener so the toolbar icon follows the drawer's
        // open and close state. syncState matches the icon to the drawer's current state.
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        // Setup drawer header with user info
        AuthManager.UserData user = auth.getUser();
        if (user != null) {
            // The header is the navigation view's first header view, and the title and subtitle
            // views are looked up inside it.
            View header = navView.getHeaderView(0);
            TextView title    = header.findViewById(R.id.dhTitle);
            TextView subtitle = header.findViewById(R.id.dhSubtitle);
            title.setText(user.fullName != null ? user.fullName : "User");
            subtitle.setText(user.schoolName != null ? user.schoolName : "");
        }

        navView.setNavigationItemSelectedListener(this);
        // The value returned here tells the bar whether to highlight the item. openTab returns
        // true for the four known tabs, and any other id returns false and leaves the selection
        // unchanged.
        bottomNav.setOnItemSelectedListener(item -> {
            int id = item.getItemId();
            if (id == R.id.nav_home)   return openTab("home");
            if (id == R.id.nav_olevel) return openTab("olevel");
            if (id == R.id.nav_aoi)    return openTab("aoi");
            if (id == R.id.nav_alevel) return openTab("alevel");
            return false;
        });

        // Open Home by default
        if (savedInstanceState == null)
            bottomNav.setSelectedItemId(R.id.nav_home);
    }

    /* Drawer item click */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Tab items go through the bottom bar rather than openTab, so the bar's listener places
        // the fragment and the bar's highlight matches the drawer choice.
        int id = item.getItemId();
        if (id == R.id.drawer_home)   { bottomNav.setSelectedItemId(R.id.nav_home); }
        else if (id == R.id.drawer_olevel) { bottomNav.setSelectedItemId(R.id.nav_olevel); }
        else if (id == R.id.drawer_aoi)    { bottomNav.setSelectedItemId(R.id.nav_aoi); }
        else if (id == R.id.drawer_alevel) { bottomNav.setSelectedItemId(R.id.nav_alevel); }
        else if (id == R.id.drawer_status) { showStoreStatus(); }
        else if (id == R.id.drawer_logout) { doLogout(); }
        // The drawer is closed for every item, including logout, which has already called finish.
        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }


    /* ── OPEN FRAGMENT BY TAB NAME ── */
    private boolean openTab(String tab) {
        // f stays null for an unknown tab name, and the method then returns false without touching
        // the container or the title.
        Fragment f = null;
        String title = "GIG SMS";
        switch (tab) {
            case "home":   f = new HomeFragment();   title = "Home";    break;
            case "olevel": f = new OLevelFragment(); title = "O-Level"; break;
            case "aoi":    f = new AoiFragment();    title = "AOI";     break;
            case "alevel": f = new ALevelFragment(); title = "A-Level"; break;
        }
        if (f == null) return false;
        // replace removes whatever fragment the container holds. The transaction is not added to
        // the back stack, so back leaves the activity instead of returning to the previous tab.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragmentContainer, f)
                .commit();
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(title);
        return true;
    }

    /* ── LOGOUT ── */
    private void doLogout() {
        // Clearing the saved user makes isLoggedIn false, so the next launch of this activity
        // redirects to login. finish keeps back from returning here.
        new AuthManager(this).logout();
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    /* ── STORE STATUS DIALOG ── */
    private void showStoreStatus() {
        CentralStore store = new CentralStore(this);
        AuthManager.UserData user = new AuthManager(this).getUser();
        // With no saved user there is no school code to look up, so no dialog is shown.
        if (user == null) return;
        CentralStore.SchoolFilters sf = store.get(user.schoolCode);
        String msg;
        if (sf == null) {
            msg = "❌ No store — tap Update Data";
        } else {
            StringBuilder sb = new StringBuilder();
            // Each level is listed only when present, for example "O-Level: 4 classes, 9 subjects"
            // for four classes and nine subjects. If all three are null, the dialog shows an empty
            // message.
            if (sf.oLevel != null)
                sb.append("O-Level: ").append(sf.oLevel.classes.size()).append(" classes, ")
                        .append(sf.oLevel.subjects.size()).append(" subjects\n");
            if (sf.aLevel != null)
                sb.append("A-Level: ").append(sf.aLevel.classes.size()).append(" classes, ")
                        .append(sf.aLevel.subjects.size()).append(" subjects\n");
            if (sf.aoi != null)
                sb.append("AOI: ").append(sf.aoi.subjects.size()).append(" subjects\n");
            msg = sb.toString();
        }
        new AlertDialog.Builder(this)
                .setTitle("Store Status")
                .setMessage(msg)
                .setPositiveButton("OK", null)
                .show();
    }

    /* Handle back press — close drawer first if open */
    @Override
    public void onBackPressed() {
        // While the drawer is open, back only closes it, and a second back press reaches the
        // default handling.
        if (drawerLayout.isDrawerOpen(GravityCompat.START))
            drawerLayout.closeDrawer(GravityCompat.START);
        else
            super.onBackPressed();
    }
}
