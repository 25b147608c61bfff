/*
 * Sets up the program's serial side for tests. It uses socat pty pairs: gnu.io is told about one
 * end of each pair, and the DongleStandIn program runs on the dongle end, writing its log to a
 * file and taking commands on standard input. launch starts Platform, records every broadcast
 * property name and scan result, opens the port and waits for the dongle's init. connect, drop and
 * tell then drive meters, and close releases the agent and ends every process that was started.
 * waitFor is the polling wait used throughout.
 */
package main;

import static org.junit.Assert.assertTrue;

import control.BroadcastAgent;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import kernal.BleAgent;
import kernal.BleClient;

import model.BleSlaveManager;
import model.DiscoverResult;

// socat pty pairs and the stand-in of stubs/ on one end; gnu.io lists the other ends
public class Rig {
    /**
     * A new temporary directory that holds the pty links and the log.
     */
    public final File dir;
    /**
     * The end that the program opens as the dongle's port.
     */
    public final String port;
    private final File dongleLog;
    /**
     * Every socat and dongle process that close() must end.
     */
    private final List<Process> processes = new ArrayList<Process>();
    private Process dongle;
    /**
     * Filled from the broadcast thread and read by the test thread, so copy-on-write lists keep
     * iteration safe while they are written.
     */
    public final List<DiscoverResult> found = new CopyOnWriteArrayList<DiscoverResult>();
    public final List<String> events = new CopyOnWriteArrayList<String>();

    // extra: names of further pairs, whose ends are dir/NAME (for gnu.io) and dir/NAME.host
    public Rig(String... extra) throws Exception {
        dir = Files.createTempDirectory("blerig").toFile();
        port = new File(dir, "ttyBLE").getPath();
        // The first pair is always the dongle link, whatever extra pairs are named.
        processes.add(pair(new File(port), new File(dir, "ttyDONGLE")));
        StringBuilder ports = new StringBuilder(port);
        for (String name : extra) {
            processes.add(pair(new File(dir, name), new File(dir, name + ".host")));
            ports.append(':').append(new File(dir, name));
        }
        // Colon-separated list of paths, for example dir/ttyBLE:dir/ttyA when "ttyA" is passed; it
        // must be set before the agent opens a port.
        System.setProperty("gnu.io.rxtx.SerialPorts", ports.toString());
        dongleLog = new File(dir, "dongle.log");
        // Uses the java launcher of the running JVM to run the source file directly, with its
        // errors merged into the log file.
        dongle = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/DongleStandIn.java",
                new File(dir, "ttyDONGLE").getPath()).redirectErrorStream(true).redirectOutput(dongleLog).start();
        processes.add(dongle);
        // The dongle process is ready once its log contains " on "; the longer limit leaves time
        // for the source file to compile.
        waitFor("the stand-in", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return dongleLog().contains(" on ");
            }
        }, 30000);
    }

    // a virtual cable between the links a and b
    public static Process pair(final File a, final File b) throws Exception {
        // raw with echo=0 passes bytes through unchanged and sends nothing back to the writer.
        Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + a, "pty,raw,echo=0,link=" + b).start();
        waitFor("socat", new Callable<Boolean>() {
            public Boolean call() {
                // socat creates the links only after it starts, so callers must not open either
                // path before this wait ends.
                return a.exists() && b.exists();
            }
        }, 10000);
        return socat;
    }

    // opens the port of the dongle as the window's Open does
    public void open(BleAgent ble) {
        ble.setUserSelectedPort(port);
        ble.openSeriesPort();
    }

    // the program's start: the window, the port, the dongle's init
    public void launch() throws Exception {
        Platform.launch();
        // The listener is added before the port opens, so the init events are recorded.
        Platform.getBle().broadcast.addProperty(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                events.add(evt.getPropertyName());
                if (BroadcastAgent.BROADCAST_SCANDEVICEINFO.equals(evt.getPropertyName())) {
                    found.add((DiscoverResult) evt.getNewValue());
                }
            }
        });
        open(Platform.getBle());
        waitForEvent(BroadcastAgent.STATUS_DEVICE_INIT_RESULT);
    }

    public void waitForEvent(final String name) throws Exception {
        waitFor(name, new Callable<Boolean>() {
            public Boolean call() {
                return events.contains(name);
            }
        }, 10000);
    }

    // scans and connects the meter of the given address; returns its client once its series is read
    public BleClient connect(String addr) throws Exception {
        // Both lists are cleared so that waits and lookups see only this scan.
        found.clear();
        events.clear();
        Platform.getBle().discoveryRequest();
        // BROADCAST_ENABLELINK marks the end of the scan, when all results are in found.
        waitForEvent(BroadcastAgent.BROADCAST_ENABLELINK);
        DiscoverResult meter = null;
        for (DiscoverResult r : found) {
            // If the address appears more than once, the last result with it is kept.
            meter = r.addrName.equals(addr) ? r : meter;
        }
        assertTrue(Platform.getBle().linkRequest(meter, Platform.getMainControl().clientCall));
        final BleClient client = BleSlaveManager.getClient(addr);
        // A new BleSeries has id -1, so an id of 0 or more shows the series characteristic has
        // been read.
        waitFor("the series", new Callable<Boolean>() {
            public Boolean call() {
                return client.getBleSeries().getSeriesID() >= 0;
            }
        }, 10000);
        return client;
    }

    // the meters go, as if switched off
    public void drop() throws Exception {
        tell("drop");
        // The clients leave only once the program handles the end of each link, so the wait lasts
        // until the list is empty.
        waitFor("the clients to go", new Callable<Boolean>() {
            public Boolean call() {
                return BleSlaveManager.getClients().isEmpty();
            }
        }, 10000);
    }

    // a line for the stand-in's standard input
    public void tell(String line) throws IOException {
        // Each call sends one line to the dongle process, such as "drop" or "records".
        OutputStream in = dongle.getOutputStream();
        in.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        in.flush();
    }

    public String dongleLog() throws IOException {
        return new String(Files.readAllBytes(dongleLog.toPath()), StandardCharsets.UTF_8);
    }

    public void close() {
        // The agent is released before the processes end, so the port is closed before its pty
        // disappears.
        Platform.getBle().release();
        for (Process p : processes) {
            p.destroy();
        }
    }

    /**
     * Polls every 50 ms and throws an AssertionError naming the awaited thing once the time is up;
     * the condition is checked before each deadline test, and an exception from it ends the wait.
     */
    public static void waitFor(String what, Callable<Boolean> done, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }
}
