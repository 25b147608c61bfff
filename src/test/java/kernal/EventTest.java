/*
 * Runs the Event parsers directly on hand-built frames, always with offset 5 and the length taken
 * from byte 2. The tests cover a single scan result, a discovery summary that claims more devices
 * than it carries, and a link frame. scanned() reads the scan result through the shared Platform
 * broadcast, which lets the link test compare both parsers' address strings.
 */
package kernal;

import static org.junit.Assert.assertEquals;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import main.Platform;
import model.ConnHandleResult;
import model.DiscoverResult;

import org.junit.Test;

// the parsing rules that scanning and connecting rest on
public class EventTest {

    /**
     * The address in the byte order the frames carry it; the readable name reverses this order.
     */
    private static final byte[] WIRE_ADDR = {0x01, 0x00, 0x00, 0x00, 0x35, (byte) 0xCC};

    private static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) {
            b[i] = (byte) v[i];
        }
        return b;
    }

    private static DiscoverResult scanned() {
        // The listener is removed right after the handler call, so a later test on the shared
        // broadcast does not collect into this list.
        final List<DiscoverResult> found = new ArrayList<DiscoverResult>();
        PropertyChangeListener l = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                found.add((DiscoverResult) evt.getNewValue());
            }
        };
        Platform.getBle().broadcast.addProperty(l);
        byte[] info = bytes(0x04, 0xFF, 0x0F, 0x0D, 0x06, 0x00, 0x00, 0x00,
                0x01, 0x00, 0x00, 0x00, 0x35, 0xCC, 0xC5, 0x01, 0x02);
        Event.GAP_DeviceInformation_handle(info, 5, info[2]);
        Platform.getBle().broadcast.removeProperty(l);
        // Exactly one event is expected: a single frame must not be announced twice.
        assertEquals(1, found.size());
        return found.get(0);
    }

    @Test
    public void deviceInformationShowsTheAddressHighByteFirst() {
        DiscoverResult r = scanned();
        assertEquals("CC:35:00:00:00:01", r.addrName);
        assertEquals(-59, r.rssi);
    }

    @Test
    public void discoveryDoneCountsOnlyTheDevicesPresent() {
        // says three devices, carries one and a half
        byte[] done = bytes(0x04, 0xFF, 0x12, 0x01, 0x06, 0x00, 0x03,
                0x00, 0x00, 0x01, 0x00, 0x00, 0x00, 0x35, 0xCC,
                0x00, 0x00, 0x02, 0x00, 0x00);
        // The third device and the second one's truncated bytes are ignored, so only the complete
        // device is returned.
        DiscoverResult[] devs = Event.GAP_DeviceDiscoveryDone_handle(done, 5, done[2]);
        assertEquals(1, devs.length);
        assertEquals("CC:35:00:00:00:01", devs[0].addrName);
    }

    @Test
    public void establishLinkAddressEqualsTheScannedName() {
        // The frame is 23 bytes; the bytes not set here stay zero.
        byte[] link = new byte[23];
        System.arraycopy(bytes(0x04, 0xFF, 0x14, 0x05, 0x06, 0x00, 0x00), 0, link, 0, 7);
        System.arraycopy(WIRE_ADDR, 0, link, 7, 6);
        link[13] = 0x01;
        ConnHandleResult r = new ConnHandleResult();
        boolean ok = Event.GAP_EstablishLink_handle(link, 5, link[2], r);
        assertEquals(true, ok);
        // Comparing with the scanned name, not a literal, makes both parsers agree on the byte
        // order of the address.
        assertEquals(scanned().addrName, r.Address);
        assertEquals(1, r.ConnID);
    }
}
