/*
 * Starts the main activity as a home-screen launch would, prints the app class, the screen title
 * and the visible texts and toggle states, and lists any activities it started on top. It then
 * renders the laid-out window into a PNG file.
 */
package com.normera.handsfreeanswerpro;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): launches the manifest's launcher activity, prints what the main
 * screen shows and writes target/main-screen.png. Not part of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // setup() takes the activity through create, start, resume and making it visible, so the
        // decor view has a size when it is drawn below.
        Activity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        System.out.println("Application: " + activity.getApplication().getClass().getName());
        System.out.println("Screen: " + activity.getTitle());
        print(activity.getWindow().getDecorView());
        Intent next;
        // Each call removes one queued intent, so the loop prints every started activity once and
        // stops when the queue is empty.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null)
            System.out.println("Started on top: " + next.getComponent().getClassName());

        View root = activity.getWindow().getDecorView();
        // Bitmap.createBitmap throws if either size is zero, so this needs the layout from
        // setup().
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        // The relative path resolves against the working directory, and FileOutputStream throws if
        // target/ does not exist.
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    private static void print(View view) {
        // ToggleButton is a TextView subclass, so it must be tested first or it would print as
        // plain text without its on/off state.
        if (view instanceof ToggleButton) {
            ToggleButton toggle = (ToggleButton) view;
            System.out.println("Toggle: " + toggle.getText() + (toggle.isChecked() ? " [on]" : " [off]"));
        } else if (view instanceof android.widget.TextView && ((android.widget.TextView) view).length() > 0) {
            System.out.println("Text: " + ((android.widget.TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
        }
    }
}
