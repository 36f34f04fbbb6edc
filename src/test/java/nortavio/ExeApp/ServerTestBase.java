package nortavio.ExeApp;

import java.io.InputStream;
import java.net.URL;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Tests against the stand-in server: a fresh server for each class, MainActivity started for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
    protected static StandInServer server;
    protected final AppHarness app = new AppHarness();

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandInServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void startApp() throws Exception {
        AppHarness.prepareDevice(server.url);
        app.start();
    }

    @After
    public void stopApp() {
        app.stop();
    }

    /** The body that a GET of url answers, such as a resource URL the app built. */
    protected static byte[] fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }
}
