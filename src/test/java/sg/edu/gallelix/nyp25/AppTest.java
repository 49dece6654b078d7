/*
 * Base for app-level tests: before each one it resets SDK state and starts a fresh StandInServer,
 * and afterwards it stops the server and quits the camera preview's recognition handler threads.
 */
package sg.edu.gallelix.nyp25;

import android.os.HandlerThread;

import org.junit.After;
import org.junit.Before;

import standin.StandInServer;

/** A test of the app from its start: fresh SDK state and the stand-in server running. */
public abstract class AppTest {

    protected StandInServer server;

    @Before
    public void startServer() {
        SdkState.reset();
        server = StandInServer.start();
    }

    /** Stops the server; the scanning loops of the camera screens left open end with the test. */
    @After
    public void stopServer() {
        server.stop();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // These threads are found by name, since the camera screens left open are not
            // otherwise reachable here.
            if (thread instanceof HandlerThread && thread.getName().equals("camera_preview_ir_handler_thread")) {
                ((HandlerThread) thread).quit();
            }
        }
    }
}
