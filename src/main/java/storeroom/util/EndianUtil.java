package storeroom.util;

public class EndianUtil {

    // the little-endian int at p
    public static int nextIntL(byte[] arr, int p) {
        return arr[p] & 0xFF | (arr[p + 1] & 0xFF) << 8 | (arr[p + 2] & 0xFF) << 16 | (arr[p + 3] & 0xFF) << 24;
    }
}
