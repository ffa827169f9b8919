/*
 * Starts the app the way a launcher does under Robolectric and prints its first screen. The
 * PortalStub starts first. Then the activity named in the package's launch intent is built and set
 * up, and the looper is idled. print walks the decor view depth first and writes each visible text
 * view's class, text and hint, indented by its depth.
 */
package com.lannoto.gigsms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import portal.PortalStub;

/**
 * Starts the app in its host: the school portal stand-in, then the manifest's launcher activity,
 * and prints what its screen shows. Run it with: mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        PortalStub.start();
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // The launch intent names the manifest's launcher activity; its class is loaded by name
        // and built with that intent.
        Intent launch = pm.getLaunchIntentForPackage("com.lannoto.gigsms");
        Activity a = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        // Runs the work posted during start-up, so the printout shows the screen after it settles.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Started " + a.getClass().getSimpleName() + " (" + a.getTitle() + "), showing:");
        print(a.getWindow().getDecorView(), "");
    }

    private static void print(View v, String indent) {
        // A hidden or gone view is skipped together with all of its children.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String hint = t.getHint() == null ? "" : " [" + t.getHint() + "]";
            System.out.println(indent + v.getClass().getSimpleName() + ": " + t.getText() + hint);
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(((ViewGroup) v).getChildAt(i), indent + "  ");
    }
}
