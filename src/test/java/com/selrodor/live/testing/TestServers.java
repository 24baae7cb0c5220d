/*
 * Runs the loopback processes the tests depend on, tracked through one static Process handle that
 * all the synchronized methods share. startCueServer launches the server script with the current
 * JVM's launcher and feeds it fresh copies of the sample data. It then blocks in waitFor until the
 * port accepts connections. isOpen probes a port with a plain TCP connect, and every start or stop
 * decision rests on that probe. ensureCueServer and stopCueServer let one test take the server
 * down and a later hook bring it back.
 */
package com.selrodor.live.testing;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * Starts what the tests reach on loopback, once per test JVM: the CUE server replacement on a copy
 * of its sample data (so tests may change it) and Debian's mosquitto broker.
 */
public final class TestServers {

    public static final int CUE_SERVER_PORT = 8765;
    public static final int MQTT_PORT = 1883;
    public static final Path DATA_DIR = Paths.get("target/test-server/data");
    public static final Path UPLOAD_DIR = Paths.get("target/test-server/uploads");
    public static final Path SAMPLE_DATA = DATA_DIR.resolve("demo-api-key.json");

    /**
     * Holds only a server this class started; a server someone else left on the port is never
     * tracked. It is null before the first start and after stopCueServer.
     */
    private static Process sCueServer;

    private TestServers() {
    }

    /**
     * Returns at once if our own server is still alive, but refuses when any other process holds
     * the port, so tests never run against stale data.
     */
    public static synchronized void startCueServer() throws Exception {
        if (sCueServer != null && sCueServer.isAlive()) {
            return;
        }
        if (isOpen(CUE_SERVER_PORT)) {
            throw new IllegalStateException("Port " + CUE_SERVER_PORT + " is taken: stop the running CUE server first");
        }
        // Overwrites the sample files on every start, so edits made by earlier tests are undone;
        // files that tests added under DATA_DIR stay.
        copyDir(Paths.get("stubs/server/data"), DATA_DIR);
        Files.createDirectories(UPLOAD_DIR);
        // Uses the launcher of the JVM running the tests, which runs the single .java source file
        // directly.
        final String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        sCueServer = new ProcessBuilder(java, "stubs/server/CueServer.java", String.valueOf(CUE_SERVER_PORT),
                DATA_DIR.toString(), UPLOAD_DIR.toString())
                .redirectErrorStream(true)
                .redirectOutput(new File("target/test-server/server.log"))
                .start();
        // Destroys the server when the test JVM exits, even if no test stops it.
        Runtime.getRuntime().addShutdownHook(new Thread(sCueServer::destroy));
        waitFor(CUE_SERVER_PORT);
    }

    /**
     * Starts the server replacement unless one already listens on its port.
     */
    public static synchronized void ensureCueServer() throws Exception {
        if (!isOpen(CUE_SERVER_PORT)) {
            startCueServer();
        }
    }

    /**
     * Stops the server replacement, e.g. to start the app without it.
     */
    public static synchronized void stopCueServer() throws Exception {
        if (sCueServer != null) {
            sCueServer.destroy();
            sCueServer.waitFor();
            sCueServer = null;
        }
    }

    public static synchronized void startMosquitto() throws Exception {
        if (!isOpen(MQTT_PORT)) {
            // The -d flag makes mosquitto go to the background, so waitFor() on the launcher
            // returns quickly; the broker itself is never stopped here.
            new ProcessBuilder("mosquitto", "-p", String.valueOf(MQTT_PORT), "-d").inheritIO().start().waitFor();
            waitFor(MQTT_PORT);
        }
    }

    /**
     * Polls up to 200 times at 100 ms, about 20 s plus connect time, then throws if the port is
     * still closed.
     */
    private static void waitFor(int port) throws InterruptedException {
        for (int i = 0; i < 200 && !isOpen(port); i++) {
            Thread.sleep(100);
        }
        if (!isOpen(port)) {
            throw new IllegalStateException("Nothing listens on 127.0.0.1:" + port);
        }
    }

    /**
     * Any IOException, a refused connection included, counts as closed; the probe socket is closed
     * at once.
     */
    private static boolean isOpen(int port) {
        try (Socket ignored = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Files.walk lists `from` itself first, where relativize gives an empty path and so creates
     * `to`. It lists directories before their contents, so each parent exists before its files are
     * copied.
     */
    private static void copyDir(Path from, Path to) throws IOException {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                final Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
