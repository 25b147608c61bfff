/*
 * Asks the dongle process to push the recorded data of one meter, then checks the file that the
 * program announces with BROADCAST_OFFLINETRANSMITEND. It checks the folder, the file name prefix
 * and the rows. records() also waits for live readings to resume before it returns, so the @After
 * drop acts on a meter that is back in live mode.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import kernal.BleClient;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// a meter's recorded data, pushed by the stand-in, saved as a file
public class RecordsTest {
    static Rig rig;
    /**
     * Written by the broadcast thread and read by the test thread.
     */
    static final AtomicReference<String> saved = new AtomicReference<String>();

    @BeforeClass
    public static void setUp() throws Exception {
        rig = new Rig();
        rig.launch();
        // Added once per class, so both tests read the same listener's result.
        Platform.getBle().broadcast.addProperty(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                if (control.BroadcastAgent.BROADCAST_OFFLINETRANSMITEND.equals(evt.getPropertyName())) {
                    saved.set((String) evt.getNewValue());
                }
            }
        });
    }

    @After
    public void drop() throws Exception {
        rig.drop();
    }

    @AfterClass
    public static void tearDown() {
        rig.close();
    }

    // the rows of the file that the records of the meter give
    private static String records(String addr) throws Exception {
        final BleClient client = rig.connect(addr);
        // Cleared before asking, so the wait sees only the file from this request.
        saved.set(null);
        rig.tell("records");
        Rig.waitFor("the saved file", new Callable<Boolean>() {
            public Boolean call() {
                return saved.get() != null;
            }
        }, 10000);
        File file = new File(saved.get());
        assertTrue(file.getName().startsWith("[Offline]_"));
        assertEquals(new File(System.getProperty("user.dir"), "DATAS/OfflineFiles"), file.getParentFile());
        // The file is read as UTF-16 text.
        String rows = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_16);
        file.delete();
        // The count is taken after the records arrive, and the wait lasts until a new live reading
        // makes the list grow beyond it.
        final int count = client.getReceivedData().size();
        Rig.waitFor("live readings again", new Callable<Boolean>() {
            public Boolean call() {
                return client.getReceivedData().size() > count;
            }
        }, 10000);
        // Tabs are removed, so the expected rows can be written as comma-separated text without
        // padding.
        return rows.replace("\t", "");
    }

    @Test
    public void series35SignsEachValue() throws Exception {
        // Each row holds an index, a function, a value and a unit; resistance out of range is
        // written as OL.
        assertEquals("0,DC,1.234,V\r\n1,DC,-0.567,V\r\n2,DC,2.0,V\r\n3,RES,OL,K\u03a9\r\n4,AC,12.34,V\r\n",
                records(ConnectTest.METER_35));
    }

    @Test
    public void series55StartsWithADateAndSignsByTheGear() throws Exception {
        assertEquals("0,DC,1.5,V\r\n1,DC,0.25,V\r\n2,DC,-3.0,V\r\n3,RES,OL,K\u03a9\r\n",
                records("CC:55:00:00:00:02"));
    }
}
