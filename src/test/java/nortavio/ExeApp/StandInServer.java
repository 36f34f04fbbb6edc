package nortavio.ExeApp;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Starts stubs/survey-server/server.py on a free loopback port, with a fresh folder for its files. */
public class StandInServer {
    public final int port;
    public final File files;
    public final String url;
    private final Process process;
    private final List<String> console = new ArrayList<>();

    public StandInServer() throws Exception {
        this(null);
    }

    /** data: another data file for the server instead of the data.json beside it, or null. */
    public StandInServer(String data) throws Exception {
        // Binding port 0 yields a free port, and the socket is closed so the script can bind that
        // port itself.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        files = Files.createTempDirectory("survey-files").toFile();
        url = "http://127.0.0.1:" + port;
        // The server.script system property replaces the default script path.
        String script = System.getProperty("server.script", "stubs/survey-server/server.py");
        List<String> command = new ArrayList<>(List.of("python3", script, String.valueOf(port), files.getPath()));
        if (data != null) {
            command.add(data);
        }
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream(), "utf-8"))) {
                for (String line; (line = r.readLine()) != null; ) {
                    synchronized (console) {
                        console.add(line);
                    }
                }
            } catch (Exception ignored) {
            }
        });
        // As a daemon, the reader never keeps the JVM alive; it ends when the process output
        // closes.
        reader.setDaemon(true);
        reader.start();
        // Polls every 50 ms for up to 10 s. On timeout, the message carries everything the server
        // printed so far.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception e) {
                if (System.currentTimeMillis() > end) {
                    throw new IllegalStateException("server did not start: " + console());
                }
                Thread.sleep(50);
            }
        }
    }

    /** What the server printed, e.g. the SMS codes it stands in for. */
    public List<String> console() {
        synchronized (console) {
            return new ArrayList<>(console);
        }
    }

    public void stop() {
        process.destroy();
    }
}
