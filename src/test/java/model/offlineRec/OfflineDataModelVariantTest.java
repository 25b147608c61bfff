/*
 * Feeds hand-built flash transfers to three offline-record models and checks what each produces:
 * the rows written to the flash data file, the end broadcast for an empty transfer, and the bytes
 * one model buffers. The file helper reads and then deletes the output, so no file carries over
 * from one test to the next.
 */
package model.offlineRec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import control.BroadcastAgent;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import main.Platform;

import model.BleSlaveManager;
import model.MultimeterClient;

import org.junit.Test;

// recorded units: a high byte F4 is a negative value for series 35, a gear for 55; the ends of a transfer
public class OfflineDataModelVariantTest {

    // ten FF FF words, the units, ten FF FF words
    private static byte[] transfer(int... units) {
        // Twenty leading and twenty trailing bytes stay 0xFF, and the units start at offset 20, so
        // four units give a 44-byte array.
        byte[] data = new byte[40 + units.length];
        Arrays.fill(data, (byte) 0xFF);
        for (int i = 0; i < units.length; i++) {
            data[20 + i] = (byte) units[i];
        }
        return data;
    }

    private static String rows(File f) throws Exception {
        // The file is decoded as UTF-16 and deleted so a rerun starts without it. Tabs are
        // stripped so the expected strings compare only the comma-separated fields.
        String rows = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_16);
        f.delete();
        return rows.replace("\t", "");
    }

    private static String rows(boolean is55) throws Exception {
        BleSlaveManager.onCreateClient("CC:00:00:00:00:01", null);
        // Length bytes 6,0,0,0 are followed by the little-endian words 0xF023, 0xF4D2 and 0x0BB8
        // (3000). Only is55 differs between the two tests, so how 0xF4D2 is read decides the rows.
        byte[] data = transfer(6, 0, 0, 0, 0x23, 0xF0, 0xD2, 0xF4, 0xB8, 0x0B);
        OfflineDataModelVariant model = new OfflineDataModelVariant(BleSlaveManager.getSelectedClient());
        model.handleData(BleSlaveManager.getSelectedClient(), data, data.length, is55);
        return rows(model.getFlashDataFile());
    }

    @Test
    public void series35TakesBit15AsTheSign() throws Exception {
        // 0xF4D2 has bit 15 set, so it becomes the negative reading -29.906, and 0x0BB8 then reads
        // as 3.0.
        assertEquals("0,DC,-29.906,V\r\n1,DC,3.0,V\r\n", rows(false));
    }

    @Test
    public void series55TakesTheGearsBit10AsTheSign() throws Exception {
        // Here 0xF4D2 is taken as a function word whose bit 10 marks the following value, 3000, as
        // negative, giving the single row -30.0.
        assertEquals("0,AC,-30.0,uA\r\n", rows(true));
    }

    @Test
    public void aTransferWithoutUnitsEndsWithNoFile() {
        BleSlaveManager.onCreateClient("CC:00:00:00:00:01", null);
        final List<Object> ends = new ArrayList<Object>();
        Platform.getBle().broadcast.addProperty(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                if (BroadcastAgent.BROADCAST_OFFLINETRANSMITEND.equals(evt.getPropertyName())) {
                    ends.add(evt.getNewValue());
                }
            }
        });
        byte[] data = transfer(0, 0, 0, 0);
        new OfflineDataModelVariant(BleSlaveManager.getSelectedClient())
                .handleData(BleSlaveManager.getSelectedClient(), data, data.length, false);
        // Exactly one end broadcast must arrive, and its new value is null, not a file.
        assertEquals(Collections.singletonList(null), ends);
    }

    // the other two models of the package: words with a length first, and single bytes
    @Test
    public void theWordModelSavesItsUnits() throws Exception {
        OfflineDataModelUnuse model = new OfflineDataModelUnuse();
        byte[] data = transfer(6, 0, 0, 0, 0x23, 0xF0, 0xB8, 0x0B);
        model.handleData(new MultimeterClient(), data, data.length);
        assertEquals("0,DC,3.0,FLU\r\n", rows(model.getFlashDataFile()));
    }

    @Test
    public void theByteModelTakesEachByteOnceAndASingleFfAsData() {
        OfflineDataModelTest model = new OfflineDataModelTest();
        // Cutting the array to 23 bytes keeps the twenty leading 0xFF bytes and the units 0x12,
        // 0xFF, 0x34, and drops the closing run. The buffer must hold one 0xFF before 0x12 and
        // keep the lone 0xFF between the two units.
        byte[] data = Arrays.copyOf(transfer(0x12, 0xFF, 0x34), 23);
        model.collectFlashData(new MultimeterClient(), data, data.length);
        assertArrayEquals(new byte[] {(byte) 0xFF, 0x12, (byte) 0xFF, 0x34}, model.offlineBuffer);
    }
}
