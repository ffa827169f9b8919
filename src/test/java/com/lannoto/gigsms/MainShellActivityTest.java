/*
 * Checks MainShellActivity, the screen that hosts the tabs. The drawer header must show the saved
 * user, and the bottom tabs and drawer items must switch between the same four fragments and
 * action bar titles. Back must close an open drawer before it closes the screen. A missing user
 * must lead to LoginActivity, and the drawer's Store Status and Logout must work. assertTab
 * flushes pending fragment transactions before it reads the container, because a tab switch is
 * committed and not run at once.
 */
package com.lannoto.gigsms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.lannoto.gigsms.auth.AuthManager;
import com.lannoto.gigsms.ui.ALevelFragment;
import com.lannoto.gigsms.ui.AoiFragment;
import com.lannoto.gigsms.ui.HomeFragment;
import com.lannoto.gigsms.ui.OLevelFragment;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 2, the shell, with its drawer's Store Status (job 4) and Logout (job 5). */
@RunWith(RobolectricTestRunner.class)
public class MainShellActivityTest extends AppTestBase {

    private MainShellActivity open() {
        signIn();
        return Robolectric.buildActivity(MainShellActivity.class).setup().get();
    }

    /**
     * Passes only when the container holds a fragment of exactly this class, its view is shown,
     * and the action bar carries the title.
     */
    private static void assertTab(MainShellActivity a, Class<? extends Fragment> type, String title) {
        a.getSupportFragmentManager().executePendingTransactions();
        Fragment f = a.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        assertEquals(type, f.getClass());
        assertTrue(f.getView().isShown());
        assertEquals(title, a.getSupportActionBar().getTitle());
    }

    private static void drawerItem(MainShellActivity a, int id) {
        NavigationView nav = a.findViewById(R.id.navView);
        // Runs the menu item's action as a tap would, without opening the drawer first.
        nav.getMenu().performIdentifierAction(id, 0);
    }

    @Test
    public void headerTabsAndDrawerItems() {
        MainShellActivity a = open();
        NavigationView nav = a.findViewById(R.id.navView);
        // The header shows the saved user's full name, with the school name as its subtitle.
        assertEquals("Ann Okello", ((TextView) nav.getHeaderView(0).findViewById(R.id.dhTitle)).getText());
        assertEquals("Demo Secondary School",
                ((TextView) nav.getHeaderView(0).findViewById(R.id.dhSubtitle)).getText());
        // Home is the tab shown when the shell opens.
        assertTab(a, HomeFragment.class, "Home");

        a.findViewById(R.id.nav_olevel).performClick();
        assertTab(a, OLevelFragment.class, "O-Level");
        a.findViewById(R.id.nav_aoi).performClick();
        assertTab(a, AoiFragment.class, "AOI");
        a.findViewById(R.id.nav_alevel).performClick();
        assertTab(a, ALevelFragment.class, "A-Level");
        a.findViewById(R.id.nav_home).performClick();
        assertTab(a, HomeFragment.class, "Home");

        // Drawer items lead to the same fragments and titles as the bottom tabs.
        drawerItem(a, R.id.drawer_alevel);
        assertTab(a, ALevelFragment.class, "A-Level");
        drawerItem(a, R.id.drawer_aoi);
        assertTab(a, AoiFragment.class, "AOI");
        drawerItem(a, R.id.drawer_olevel);
        assertTab(a, OLevelFragment.class, "O-Level");
        drawerItem(a, R.id.drawer_home);
        assertTab(a, HomeFragment.class, "Home");
    }

    @Test
    public void backClosesAnOpenDrawerFirst() {
        MainShellActivity a = open();
        DrawerLayout drawer = a.findViewById(R.id.drawerLayout);
        // Opened without animation, so the drawer is fully open at once.
        drawer.openDrawer(GravityCompat.START, false);
        // The first back press starts the drawer closing and must not finish the activity.
        a.onBackPressed();
        // Sixty steps of 16 ms give the close about 960 ms of clock, with computeScroll moving the
        // slide on each step.
        for (int frame = 0; frame < 60; frame++) { // the slide runs from draw passes, which the host has none of
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(a.isFinishing());
        // With the drawer closed, back falls through to the activity and finishes it.
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void noSavedUserOpensLogin() {
        // No signIn() here, so the shell finds no saved user while it is being set up.
        MainShellActivity a = Robolectric.buildActivity(MainShellActivity.class).setup().get();
        assertTrue(a.isFinishing());
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void storeStatusShowsWhatUpdateDataStored() {
        MainShellActivity a = open();
        drawerItem(a, R.id.drawer_status);
        Dialog d = waitForDialog("Store Status");
        // With nothing stored, the dialog holds only the prompt to update.
        assertEquals("❌ No store — tap Update Data", message(d));
        d.dismiss();

        updateData();
        drawerItem(a, R.id.drawer_status);
        d = waitForDialog("Store Status");
        // After updateData() the dialog counts classes and subjects for each section; AOI shows
        // subjects only.
        assertEquals("O-Level: 2 classes, 2 subjects\nA-Level: 2 classes, 3 subjects\nAOI: 2 subjects\n",
                message(d));
    }

    @Test
    public void logoutClearsTheUserAndOpensLogin() {
        MainShellActivity a = open();
        // Logout from the drawer takes effect during the call, with no looper turn needed.
        drawerItem(a, R.id.drawer_logout);
        assertTrue(a.isFinishing());
        assertNull(new AuthManager(app).getUser());
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
