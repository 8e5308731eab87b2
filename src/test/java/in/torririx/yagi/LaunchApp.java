/*
 * Starts the local backend, opens the app through its launcher intent and follows it to the screen
 * it settles on. It then saves a PNG of that screen and prints where the file went and which
 * activity was shown.
 */
package in.torririx.yagi;

import android.app.Activity;

import backend.BackendServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): the backend stand-in, then the app from its launcher; writes a PNG
 * of the screen it reaches. Run with `mvn test -Dtest=LaunchApp`; the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        BackendServer server = Launcher.startBackend();
        try {
            Activity shown = Launcher.launch();
            // Three more wall-clock seconds let late network replies and posted work reach the
            // final screen before it is drawn.
            Launcher.run(3000);
            File png = Launcher.screenshot(shown, new File("target/screens/start.png"));
            System.out.println("Screen: " + png.getAbsolutePath());
            System.out.println("Activity: " + shown.getClass().getName());
        } finally {
            // Stopping in finally frees the server even when the launch or the capture throws.
            server.stop();
        }
    }
}
