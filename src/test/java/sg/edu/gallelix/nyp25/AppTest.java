package sg.edu.gallelix.nyp25;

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

    @After
    public void stopServer() {
        server.stop();
    }
}
