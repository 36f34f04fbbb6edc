package nortavio.ExeApp;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 3 to 5, 7 to 10, 12 and 13 against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private static StandInServer server;
    private final AppHarness app = new AppHarness();

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandInServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        AppHarness.prepareDevice(server.url);
        app.start();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void logsInChoosesProjectAndRole() throws Exception {
        JSONObject login = app.login("test", "admin", "0");
        assertEquals(9000, login.getInt("result"));
        app.enter("test", "admin", "P001", "R02");
    }
}
