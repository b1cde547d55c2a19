package de.eq3.cbcs.util.core;

import java.util.HexFormat;

/**
 * Conversions between byte arrays and hex strings (upper case, no separators, e.g. "E00002").
 */
public class ByteArrayUtils {

    private static final HexFormat HEX = HexFormat.of().withUpperCase();

    public static String getHexString(final byte[] data) {
        return HEX.formatHex(data);
    }

    public static byte[] getByteArray(final String hexString) {
        return HEX.parseHex(hexString);
    }
}
