/*
 * Resolves the app's launcher activity through its package manager, drives it through
 * Robolectric's lifecycle, prints the shown non-empty TextViews of the decor view tree, then draws
 * that tree into a PNG. NATIVE graphics mode is what lets draw produce real pixels.
 */
package com.zenratra.expenses;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: opens the app as a launcher does, under Robolectric, prints what the screen shows and
 * saves it as target/screen.png. Run it with: mvn test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void start() throws Exception {
        // The launch intent comes from the manifest, so the test follows whichever activity is
        // declared as launcher.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup runs create through resume and makes the activity visible, so the decor view has a
        // laid-out size for the bitmap.
        Activity a = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        View screen = a.getWindow().getDecorView();
        System.out.println("Screen of " + launch.getComponent().getClassName() + ":");
        print(screen);
        Bitmap png = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(png));
        // The path is relative to the working directory, and the target directory has to exist
        // already or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            png.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/screen.png");
    }

    /**
     * Button and Switch extend TextView, so their labels print too, tagged by class name.
     */
    static void print(View v) {
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            print(((ViewGroup) v).getChildAt(i));
        }
    }
}
