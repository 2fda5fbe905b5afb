package start;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import menu.CenterView;
import menu.splash.ActivitySplashScreen;

/**
 * The start command (not a test: its name doesn't match surefire's patterns). Starts the server
 * stand-in, launches ActivitySplashScreen under Robolectric on a tablet-sized screen, grants the
 * storage permission, lets it download, waits for CenterView and leaves, for each screen shown, a
 * PNG and its visible text in target/start (or -Dstart.out=DIR).
 * Run: mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
public class StartApp {

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(StartApp.class).wasSuccessful() ? 0 : 1);
    }

    private final File out = new File(System.getProperty("start.out", "target/start"));

    @Test
    public void start() throws Exception {
        AppHarness.server();
        AppHarness.freshProcess();
        out.mkdirs();

        ActivitySplashScreen splash = AppHarness.splash();
        shot("1-splash", splash);
        Intent next = AppHarness.splashUntilDone();
        CenterView cv = AppHarness.centerView(next).get();
        shot("2-centerview", cv);
        System.out.println("Screens saved in " + out.getAbsolutePath());
    }

    private void shot(String name, Activity a) throws Exception {
        AppHarness.idle();
        View v = AppHarness.root(a);
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream png = new FileOutputStream(new File(out, name + ".png"))) {
            b.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        Files.write(new File(out, name + ".txt").toPath(), AppHarness.visibleText(v).getBytes("UTF-8"));
    }
}
