/*
 * Drives BleSlaveManager's link handlers directly with ConnHandleResult objects, without a port,
 * and checks which clients remain. The first test covers a link the dongle refuses and a link that
 * ends after it was established. The second checks that removing an earlier client from the list
 * leaves the user's selection on the same client.
 */
package model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import kernal.BleAgent;

import main.Platform;

import org.junit.Test;

// the end of a link removes its client while the manager walks its list
public class BleSlaveManagerTest {

    @Test
    public void theOnlyClientGoesWhenItsLinkIsRefusedOrEnds() {
        // The tests need Platform's MainControl for clientCall.
        Platform.launch();
        BleSlaveManager manager = new BleSlaveManager();
        ConnHandleResult link = new ConnHandleResult();
        link.setResult((byte) 7, (byte) 0, new byte[] {(byte) 0xCC, 0x35, 0, 0, 0, 1});

        BleSlaveManager.onCreateClient(link.Address, Platform.getMainControl().clientCall);
        // A disconnected state on establishing means the link was refused, so the client created
        // for it must be removed.
        manager.on_GAP_EstablishLink(BleAgent.STATE_DISCONNECTED, link);
        assertNull(BleSlaveManager.getClient(link.Address));

        BleSlaveManager.onCreateClient(link.Address, Platform.getMainControl().clientCall);
        manager.on_GAP_EstablishLink(BleAgent.STATE_CONNECTED, link);
        // Establishing and then terminating the same link must also remove the client.
        manager.on_GAP_TerminateLink(BleAgent.STATE_DISCONNECTED, link);
        assertNull(BleSlaveManager.getClient(link.Address));
    }

    @Test
    public void theSelectionStaysOnItsClientWhenAnEarlierOneGoes() {
        Platform.launch();
        BleSlaveManager manager = new BleSlaveManager();
        ConnHandleResult[] links = new ConnHandleResult[3];
        for (int i = 0; i < links.length; i++) {
            links[i] = new ConnHandleResult();
            links[i].setResult((byte) (i + 1), (byte) 0, new byte[] {(byte) 0xCC, 0, 0, 0, 0, (byte) i});
            BleSlaveManager.onCreateClient(links[i].Address, Platform.getMainControl().clientCall);
            manager.on_GAP_EstablishLink(BleAgent.STATE_CONNECTED, links[i]);
        }
        // Selecting the middle one of the three clients and then removing the first moves the
        // selected client to an earlier list position, yet the selection must stay on the same
        // address.
        BleSlaveManager.setUserForcusSlave(links[1].Address);
        manager.on_GAP_TerminateLink(BleAgent.STATE_DISCONNECTED, links[0]);
        assertEquals(links[1].Address, BleSlaveManager.getSelectedClient().getAddress());
    }
}
