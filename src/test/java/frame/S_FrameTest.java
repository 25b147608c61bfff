/*
 * Checks that text typed into S_Frame comes out at the far end of a serial port once Open is
 * pressed. socat links COM101 to a temporary host path, and gnu.io is told to list COM101. The
 * test then drives the frame's actionPerformed directly and reads the host end.
 */
package frame;

import static org.junit.Assert.assertTrue;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import main.Rig;

import org.junit.Test;

public class S_FrameTest {

    @Test
    public void theTextReachesTheOtherEndOfCom101() throws Exception {
        File host = File.createTempFile("com101", ".host");
        // The temporary file is deleted so that the path exists only once socat links it, which is
        // the condition Rig.pair waits for.
        host.delete();
        File com = new File("COM101");
        Process socat = Rig.pair(com, host);
        System.setProperty("gnu.io.rxtx.SerialPorts", "COM101");
        S_Frame frame = new S_Frame();
        try (InputStream in = new FileInputStream(host)) {
            frame.out_message.setText("V=1.234");
            frame.actionPerformed(new ActionEvent(frame.btnOpen, 0, "open"));
            byte[] buf = new byte[64];
            // A single read can return only part of the text, so the assertion checks only that
            // the received text begins with it.
            int n = in.read(buf);
            assertTrue(new String(buf, 0, n, StandardCharsets.UTF_8).startsWith("V=1.234"));
            frame.actionPerformed(new ActionEvent(frame.btnClose, 0, "close"));
        } finally {
            frame.dispose();
            socat.destroy();
        }
    }
}
