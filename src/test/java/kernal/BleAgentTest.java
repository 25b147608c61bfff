/*
 * Feeds a BleAgent the reply to its init command in four pieces over a socat pty pair, and checks
 * that it still broadcasts a successful init result. A listener stores the last value of each
 * broadcast property in a concurrent map, because it is written from the agent's thread and read
 * from the test thread.
 */
package kernal;

import static org.junit.Assert.assertEquals;

import control.BroadcastAgent;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import main.Rig;

import org.junit.Test;

// the dongle's replies as the port delivers them: a reply may come in pieces
public class BleAgentTest {

    @Test(timeout = 60000)
    public void anInitReplyCutBetweenReadsIsJoined() throws Exception {
        File dir = Files.createTempDirectory("split").toFile();
        File port = new File(dir, "ttyBLE");
        File host = new File(dir, "ttyDONGLE");
        Process socat = Rig.pair(port, host);
        // The property must name the pty before the agent opens the port, or gnu.io will not list
        // it.
        System.setProperty("gnu.io.rxtx.SerialPorts", port.getPath());
        final Map<String, Object> seen = new ConcurrentHashMap<String, Object>();
        BleAgent ble = new BleAgent();
        ble.broadcast.addProperty(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                seen.put(evt.getPropertyName(), evt.getNewValue());
            }
        });
        ble.setUserSelectedPort(port.getPath());
        ble.openSeriesPort();
        // The reply is 47 bytes long: the five given bytes are followed by zeros.
        byte[] done = new byte[47];
        System.arraycopy(new byte[] {0x04, (byte) 0xFF, 0x2C, 0x00, 0x06}, 0, done, 0, 5);
        try (InputStream in = new FileInputStream(host); OutputStream out = new FileOutputStream(host)) {
            // This read takes what the agent writes once the port opens, so the reply goes out
            // only after the request has been sent.
            in.read(new byte[64]);
            // the header in two reads, then the rest of the body in two more
            int[] cuts = {0, 3, 5, 20, done.length};
            for (int i = 1; i < cuts.length; i++) {
                // Pausing before each piece makes it arrive in a separate read on the agent's
                // side, instead of being joined in the pty.
                Thread.sleep(200);
                out.write(done, cuts[i - 1], cuts[i] - cuts[i - 1]);
                out.flush();
            }
            Rig.waitFor("the init result", new Callable<Boolean>() {
                public Boolean call() {
                    return seen.containsKey(BroadcastAgent.STATUS_DEVICE_INIT_RESULT);
                }
            }, 10000);
        } finally {
            // The agent and socat are released even when the wait times out, so the port does not
            // stay open for later tests.
            ble.release();
            socat.destroy();
        }
        assertEquals(Boolean.TRUE, seen.get(BroadcastAgent.STATUS_DEVICE_INIT_RESULT));
    }
}
