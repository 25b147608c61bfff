/*
 * Runs the program against a rig with two relay ports and connects one meter. Once that meter has
 * a reading, the test relays it through a TransmitBleCmdHandler whose host end is read and written
 * as a plain file. A "meas?" query must come back as one of the meter's readings with its unit and
 * a newline. "hold" must reach the meter as a single HOLD key in the dongle log. A second,
 * manually connected client then shows that a query sent before any reading gets no answer, and
 * that the relay still answers once a reading arrives.
 */
package sollaLix;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import kernal.BleAgent;
import kernal.BleClient;

import main.Platform;
import main.Rig;

import model.BleSlaveManager;
import model.MultimeterReceivedData;

import org.junit.Test;

// a meter relayed to a second serial port: text commands in, readings and keys out
public class TransmitBleCmdHandlerTest {

    @Test(timeout = 60000)
    public void measIsAnsweredAndKeysAreRelayed() throws Exception {
        final Rig rig = new Rig("ttyRELAY", "ttyQUIET");
        try {
            rig.launch();
            final BleClient client = rig.connect("CC:35:00:00:00:01");
            // The handler is started only after the client holds a reading, so the first query has
            // something to answer.
            Rig.waitFor("a reading", new Callable<Boolean>() {
                public Boolean call() {
                    return client.getReceivedData().size() > 0;
                }
            }, 10000);
            TransmitBleCmdHandler handler = new TransmitBleCmdHandler(client.getAddress(), new TransmitBleDialog.InOutPanel());
            handler.startTransmit(new File(rig.dir, "ttyRELAY").getPath());
            File host = new File(rig.dir, "ttyRELAY.host");
            try (InputStream in = new FileInputStream(host); OutputStream out = new FileOutputStream(host)) {
                out.write("meas?".getBytes(StandardCharsets.US_ASCII));
                byte[] buf = new byte[64];
                int n = in.read(buf);
                String answer = new String(buf, 0, n, StandardCharsets.US_ASCII);
                boolean known = false;
                // Readings keep arriving while the test runs, so the answer is checked against a
                // copy of every reading received so far, not only the latest.
                for (MultimeterReceivedData rd : client.getReceivedData().toArray(new MultimeterReceivedData[0])) {
                    known |= answer.equals(rd.ValueString + rd.Unit + "\n");
                }
                assertTrue(answer, known);

                out.write("hold".getBytes(StandardCharsets.US_ASCII));
                Rig.waitFor("the key at the meter", new Callable<Boolean>() {
                    public Boolean call() throws Exception {
                        return rig.dongleLog().contains("KEY HOLD once " + client.getAddress());
                    }
                }, 10000);
            } finally {
                // Closing in finally releases the port even when an assertion fails, before the
                // next part or rig.close() runs.
                handler.onClose = true;
                handler.serialPort.close();
            }

            // a query before a meter's first reading goes unanswered, and the relay goes on
            BleSlaveManager.onCreateClient("CC:00:00:00:00:07", Platform.getMainControl().clientCall);
            BleClient quiet = BleSlaveManager.getClient("CC:00:00:00:00:07");
            // Marks the client connected directly, with no link through the dongle, so it has no
            // reading yet.
            quiet.onConnectionStateChange(BleAgent.STATE_CONNECTED);
            handler = new TransmitBleCmdHandler(quiet.getAddress(), new TransmitBleDialog.InOutPanel());
            handler.startTransmit(new File(rig.dir, "ttyQUIET").getPath());
            host = new File(rig.dir, "ttyQUIET.host");
            try (InputStream in = new FileInputStream(host); OutputStream out = new FileOutputStream(host)) {
                out.write("meas?".getBytes(StandardCharsets.US_ASCII));
                Thread.sleep(1500); // the relay reads its port once a second
                quiet.onCharacteristicChanged(null, BleAgent.STATE__SUCESS, new byte[] {0x23, 0, 0, 0, 0x39, 0x30});
                out.write("meas?".getBytes(StandardCharsets.US_ASCII));
                byte[] buf = new byte[64];
                int n = in.read(buf);
                assertTrue(new String(buf, 0, n, StandardCharsets.US_ASCII).startsWith("12.345"));
            } finally {
                handler.onClose = true;
                handler.serialPort.close();
                quiet.onConnectionStateChange(BleAgent.STATE_DISCONNECTED);
            }
        } finally {
            rig.close();
        }
    }
}
