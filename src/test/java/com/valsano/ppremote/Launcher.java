/*
 * Boots the real app under Robolectric with native graphics so that drawing produces pixels, and
 * lets it run for a set time. It then prints every visible text and list entry of the window and
 * of any dialog still showing, and renders the window into a PNG.
 */
package com.valsano.ppremote;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.test.core.app.ApplicationProvider;

import com.valsano.ppremote.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app (App and MainActivity) under Robolectric, runs the main looper for a while, prints
 * the texts on screen and writes target/screenshot.png. Not part of the test run; README: "Start".
 * System properties: launcher.seconds (default 8), launcher.servers (ppr_server_addresses, default
 * 127.0.0.1).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void start() throws Exception {
        // commit() stores the server list synchronously, so it is in place before setup() runs
        // MainActivity's start-up callbacks.
        PreferenceManager.getDefaultSharedPreferences(ApplicationProvider.getApplicationContext()).edit()
                .putString("ppr_server_addresses", System.getProperty("launcher.servers", "127.0.0.1")).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        long seconds = Long.getLong("launcher.seconds", 8);
        // A condition that never holds makes waitFor use the whole time, which gives the app the
        // full period before the screen is read.
        TestSupport.waitFor(() -> false, seconds * 1000);

        View root = activity.getWindow().getDecorView();
        System.out.println("== screen: " + activity.getTitle() + " / " + activity.getSupportActionBar().getTitle());
        print(root);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed, so only one that is still showing is
        // printed.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            print(dialog.getWindow().getDecorView());
        }

        // The bitmap matches the decor view's laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory that the test runs in.
        File out = new File("target/screenshot.png");
        try (FileOutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("== screenshot: " + out.getAbsolutePath());
        // This class has no @After, so reset is called here at the end.
        TestSupport.reset();
    }

    /**
     * Walks depth-first, and an invisible or gone view is skipped with its whole subtree. Buttons
     * are TextViews, so their labels print too. A ListView prints its adapter items through
     * getItemAtPosition, including rows not laid out, and is not descended into, so no row prints
     * twice.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getCount(); i++) System.out.println("  [list] " + list.getItemAtPosition(i));
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}
