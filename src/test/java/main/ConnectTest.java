/*
 * Runs the program through Rig against the dongle process. One Rig is launched per class, and the
 * meters are dropped after each test. Each test checks one path: a normal scan and connect with
 * both meters' series, a refused second link to a meter already linked, and a link the dongle
 * refuses.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import kernal.BleAgent;
import kernal.BleClient;

import model.BleSlaveManager;
import model.DiscoverResult;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// scan, connect, series read and the end of a link, through Platform and MainControl
public class ConnectTest {
    static final String METER_35 = "CC:35:00:00:00:01";
    static Rig rig;
    /**
     * Platform's single BleAgent, shared by the tests and the Rig.
     */
    static BleAgent ble = Platform.getBle();

    @BeforeClass
    public static void setUp() throws Exception {
        rig = new Rig();
        rig.launch();
    }

    /**
     * Dropping after each test makes the next one start with no clients.
     */
    @After
    public void drop() throws Exception {
        rig.drop();
    }

    @AfterClass
    public static void tearDown() {
        rig.close();
    }

    @Test
    public void scanConnectAndDrop() throws Exception {
        BleClient client = rig.connect(METER_35);
        // The scan reports two meters, one with series 35 and one with series 55.
        assertEquals(2, rig.found.size());
        assertTrue(client.isConnected());
        assertEquals(35, client.getBleSeries().getSeriesID());
        // The log records what the dongle received from the program, so this checks the exact
        // bytes sent while connecting.
        assertTrue(rig.dongleLog().contains("RX 01 92 FD 06 00 00 2F 00 01 00"));
        assertEquals(55, rig.connect("CC:55:00:00:00:02").getBleSeries().getSeriesID());
        // Dropping here lets the test check the end of the link; the @After drop then finds the
        // list already empty and returns.
        drop();
        assertFalse(client.isConnected());
    }

    @Test
    public void aSecondLinkToTheSameMeterIsRefused() throws Exception {
        rig.connect(METER_35);
        // A second scan request while the first is still running should make the dongle answer
        // with the already-performing status.
        ble.discoveryRequest();
        ble.discoveryRequest();
        rig.waitForEvent(control.BroadcastAgent.STATUS_Already_Performing_That_Task);
        DiscoverResult again = new DiscoverResult();
        again.addrName = METER_35;
        // linkRequest refuses an address that already has a client, and it leaves the list at one
        // client.
        assertFalse(ble.linkRequest(again, Platform.getMainControl().clientCall));
        assertEquals(1, BleSlaveManager.getClients().size());
    }

    @Test
    public void aLinkTheDongleRefusesLeavesNoClient() throws Exception {
        DiscoverResult unknown = new DiscoverResult();
        unknown.addr = new byte[] {9, 9, 9, 9, 9, 9};
        unknown.addrName = "09:09:09:09:09:09";
        // The request itself is accepted; the client created for it must go once the dongle
        // refuses the link.
        assertTrue(ble.linkRequest(unknown, Platform.getMainControl().clientCall));
        Rig.waitFor("the refused client to go", new Callable<Boolean>() {
            public Boolean call() {
                return BleSlaveManager.getClients().isEmpty();
            }
        }, 10000);
        assertTrue(rig.dongleLog().contains("RX 01 09 FE 09 00 00 00 09"));
    }
}
