/*
 * Walks the app's screens in order under Robolectric with native graphics. It starts
 * PharmacyServer and builds the terms-of-service activity. After each screen it builds the next
 * activity that screen started, and it stops once a screen starts none. start drives that loop,
 * show prints and draws one screen, and printTexts walks the view tree recursively. Before
 * recording, each pass waits a second and then drains the main looper, so work posted from other
 * threads can reach the UI first.
 */
package com.zalnolin.pharmkit;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalnolin.pharmkit.ui.activities.newActivities.PHKTermsOfServiceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.PharmacyServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app on its host here, Robolectric: the stand-in server, then the manifest's launcher
 * activity (the Application first), then each activity that a screen starts by itself. Prints each
 * screen's visible texts and saves a picture of it under target/screens/. Run with the README's
 * start command; the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        PharmacyServer.start();
        Activity activity = Robolectric.buildActivity(PHKTermsOfServiceActivity.class).setup().get();
        for (int screen = 1; activity != null; screen++) {
            Thread.sleep(1000);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            show(activity, screen);
            Intent next = shadowOf(activity).getNextStartedActivity();
            // Only the first started intent is followed. Its component's class name picks the
            // activity, and the intent itself is passed on so the next screen sees its extras; a
            // null intent ends the loop.
            activity = next == null ? null
                    : Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
    }

    private static void show(Activity activity, int screen) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== Screen " + screen + ": " + activity.getClass().getSimpleName());
        printTexts(root);
        // Width and height are clamped to at least 1 because createBitmap rejects a zero size,
        // which a view that was never laid out reports.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + screen + "-" + activity.getClass().getSimpleName() + ".png");
        // The directory is created on first use, and the screen number leading the file name keeps
        // the pictures in visit order.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   saved " + file);
    }

    private static void printTexts(View view) {
        // Views that are INVISIBLE or GONE are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
