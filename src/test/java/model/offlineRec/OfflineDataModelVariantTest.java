package model.offlineRec;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import model.BleSlaveManager;

import org.junit.Test;

// the two codings of recorded units: a high byte F4 is a negative value for series 35, a gear for 55
public class OfflineDataModelVariantTest {

    private static String rows(boolean is55) throws Exception {
        BleSlaveManager.onCreateClient("CC:00:00:00:00:01", null);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int i = 0; i < 20; i++) {
            data.write(0xFF);
        }
        data.write(new byte[] {6, 0, 0, 0, 0x23, (byte) 0xF0, (byte) 0xD2, (byte) 0xF4, (byte) 0xB8, 0x0B});
        for (int i = 0; i < 20; i++) {
            data.write(0xFF);
        }
        OfflineDataModelVariant model = new OfflineDataModelVariant(BleSlaveManager.getSelectedClient());
        model.handleData(BleSlaveManager.getSelectedClient(), data.toByteArray(), data.size(), is55);
        String rows = new String(Files.readAllBytes(model.getFlashDataFile().toPath()), StandardCharsets.UTF_16);
        model.getFlashDataFile().delete();
        return rows.replace("\t", "");
    }

    @Test
    public void series35TakesBit15AsTheSign() throws Exception {
        assertEquals("0,DC,-29.906,V\r\n1,DC,3.0,V\r\n", rows(false));
    }

    @Test
    public void series55TakesTheGearsBit10AsTheSign() throws Exception {
        assertEquals("0,AC,-30.0,uA\r\n", rows(true));
    }
}
