/*
 * Builds six-byte live frames and checks how BleClient.parseReading turns them into a value, a
 * display string, a range, a function and a unit.
 */
package kernal;

import static org.junit.Assert.assertEquals;

import model.MultimeterReceivedData;

import org.junit.Test;

// the live reading rules: gear word (point, rate, function), flags, value (sign, magnitude)
public class BleClientTest {

    private static MultimeterReceivedData reading(int gear, int value) {
        // The gear word is little-endian in bytes 0 and 1, the two flag bytes are zero, and the
        // value is little-endian in bytes 4 and 5.
        byte[] data = {(byte) gear, (byte) (gear >> 8), 0, 0, (byte) value, (byte) (value >> 8)};
        return BleClient.parseReading(data, 0);
    }

    private static int gear(int func, int rate, int point) {
        // The decimal point takes bits 0 to 2, the rate bits 3 to 5 and the function the bits from
        // 6 up; for example gear(0, 4, 3) is 32 + 3 = 35.
        return func << 6 | rate << 3 | point;
    }

    @Test
    public void signAndDecimalPoint() {
        // The top bit 0x8000 marks a negative value and the low bits give 1234, so with point 3
        // the value reads -1.234.
        MultimeterReceivedData rd = reading(gear(0, 4, 3), 0x8000 | 1234);
        assertEquals(-1.234, rd.Value, 0);
        assertEquals("-1.234", rd.ValueString);
        assertEquals("00.000", rd.Range);
        assertEquals(12.34, reading(gear(1, 4, 2), 1234).Value, 1e-9);
        assertEquals("1234.0", reading(gear(0, 4, 0), 1234).ValueString);
    }

    @Test
    public void underAndOverLoadShowAsText() {
        // gear(4, 5, 7) is 256 + 40 + 7 = 303, and point 7 makes the text OL, while point 6 below
        // makes it UL.
        assertEquals("OL", reading(gear(4, 5, 7), 0).ValueString);
        assertEquals("UL", reading(gear(4, 5, 6), 0).ValueString);
    }

    @Test
    public void rateAndUnitFollowTheFunction() {
        MultimeterReceivedData ohm = reading(gear(4, 5, 2), 100);
        assertEquals("RES", ohm.Func);
        assertEquals("K\u03a9", ohm.Unit);
        assertEquals("mA", reading(gear(2, 3, 2), 100).Unit);
        assertEquals("%", reading(gear(7, 4, 1), 100).Unit);
        assertEquals("hFE", reading(gear(12, 4, 0), 100).Unit);
        assertEquals("?", reading(gear(15, 4, 0), 100).Func);
    }
}
