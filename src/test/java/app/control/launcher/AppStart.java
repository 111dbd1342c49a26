package app.control.launcher;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: Robolectric is the phone. Brings up the relay stand-in, launches MainActivity as the
 * launcher would, and writes what the screen shows to target/screen-&lt;name&gt;.png.
 * Run: mvn -B test -Dtest=AppStart  (add -Dcontrol.screen=app.control.launcher.SettingsActivity
 * to start another screen).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test public void start() throws Exception {
        Relay.standIn();
        Class<? extends Activity> screen = Class.forName(System.getProperty("control.screen",
                MainActivity.class.getName())).asSubclass(Activity.class);
        Activity a = Robolectric.buildActivity(screen).setup().get();
        Relay.until(() -> true);
        View root = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        File out = new File("target/screen-" + screen.getSimpleName() + ".png");
        try (FileOutputStream f = new FileOutputStream(out)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, f);
        }
        System.out.println("Screen written to " + out.getAbsolutePath());
    }
}
