/*
 * Byte helpers for the serial link: reading what a stream has buffered, hex and colon-separated
 * address text, and joining two bytes into a short.
 */
package storeroom.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ByteUtil {

    // reads what the stream has now, and what follows within a moment, so that no packet is cut
    public static byte[] readInputStreamToBuf(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[1024];
        int n;
        // Stops as soon as nothing is available, so an idle stream gives an empty array; the 20 ms
        // pause lets late bytes join, and an interrupt ends the read with what was gathered.
        while ((n = in.available()) > 0) {
            out.write(b, 0, in.read(b, 0, Math.min(n, b.length)));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        return out.toByteArray();
    }

    public static String getBytesHexStr(byte[] buf) {
        StringBuilder sb = new StringBuilder();
        for (byte b : buf) {
            // Two uppercase hex digits and a space for each byte, so 01 and AB give "01 AB " with
            // a trailing space.
            sb.append(String.format("%02X ", b));
        }
        return sb.toString();
    }

    // the bytes in their order, "AA:BB:CC:DD:EE:FF"
    public static String toMacAddress(byte[] addr) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < addr.length; i++) {
            sb.append(i == 0 ? "" : ":").append(String.format("%02X", addr[i]));
        }
        return sb.toString();
    }

    public static short twoBytesToShort(byte high, byte low) {
        // Masking stops sign extension, so 0x12 and 0xF4 give 0x12F4.
        return (short) ((high & 0xFF) << 8 | low & 0xFF);
    }
}
