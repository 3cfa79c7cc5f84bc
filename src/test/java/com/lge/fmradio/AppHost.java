/*
 * Starts the whole app as a launcher would, with a wired headset plugged in, and prints the screen
 * it lands on, the radio's power state and three of its texts. It then draws the decor view into
 * an ARGB bitmap and saves it as a PNG. Native graphics mode lets the draw produce real pixels.
 * The qualifiers fix the window at 360 by 720 dp at xhdpi, which is twice density, so the image
 * comes out 720 by 1440 pixels.
 */
package com.lge.fmradio;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.lge.fmradio.abstlayer.RadioInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start on a host: run with `mvn -B test -Dtest=AppHost` (add
 * -Dfmradio.stations=8750:Alpha:Morning news,9110:Beta for receivable stations). It prints what
 * the main screen shows and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class AppHost {
    @Test
    public void run() throws Exception {
        AppRun run = new AppRun().plugHeadset(true).start();
        View root = run.screen.getWindow().getDecorView();
        System.out.println("Screen:    " + run.screen.getClass().getSimpleName());
        // The application object itself implements RadioInterface, which is how the radio is
        // reached from a run.
        System.out.println("Radio:     " + (((RadioInterface) run.app).getFmRadio().isOn() ? "on" : "off"));
        System.out.println("Frequency: " + text(root, R.id.digit));
        System.out.println("Station:   " + text(root, R.id.rds_info_text_area));
        System.out.println("RDS text:  " + text(root, R.id.rt_info_text));
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, which is the project root under the Maven
        // command. Try-with-resources closes the file even if compress throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/screen.png");
    }

    private static String text(View root, int id) {
        View view = root.findViewById(id);
        // An id that is not in the tree, or is not a TextView, prints a dash instead of failing
        // the run.
        return view instanceof TextView ? String.valueOf(((TextView) view).getText()) : "-";
    }
}
