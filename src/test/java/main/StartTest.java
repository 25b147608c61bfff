/*
 * Builds a Rig without launch, opens the port as the window's Open does, and checks three results.
 * The agent must broadcast the port it opened and a successful init result, and the dongle's log
 * must show the bytes it received.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import control.BroadcastAgent;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Test;

// the start: the port is opened and the dongle initialised
public class StartTest {
    private Rig rig;

    /**
     * Closing after each test releases the port and ends socat and the dongle process.
     */
    @After
    public void tearDown() {
        rig.close();
    }

    @Test
    public void theDongleAnswersTheInit() throws Exception {
        rig = new Rig();
        final Map<String, Object> seen = new ConcurrentHashMap<String, Object>();
        // Only the last value of each property is kept, so a repeated event shows its newest
        // value.
        Platform.getBle().broadcast.addProperty(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                seen.put(evt.getPropertyName(), evt.getNewValue());
            }
        });
        rig.open(Platform.getBle());
        Rig.waitFor("the init result", new Callable<Boolean>() {
            public Boolean call() {
                return seen.containsKey(BroadcastAgent.STATUS_DEVICE_INIT_RESULT);
            }
        }, 10000);
        // The value must be TRUE, not just present.
        assertEquals(Boolean.TRUE, seen.get(BroadcastAgent.STATUS_DEVICE_INIT_RESULT));
        assertEquals("OPEND PORT " + rig.port, seen.get(BroadcastAgent.STATUS_PORT_FOUND));
        // This checks the start of the bytes the dongle received from the program.
        assertTrue(rig.dongleLog().contains("RX 01 00 FE 26 08 05"));
    }
}
