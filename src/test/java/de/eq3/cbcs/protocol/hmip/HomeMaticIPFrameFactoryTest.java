/*
 * Checks that HomeMaticIPFrameFactory rejects an ICMP frame missing its type byte and maps an
 * unlisted type value to UNKNOW.
 */
package de.eq3.cbcs.protocol.hmip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.eq3.cbcs.protocol.hmip.icmp.ICMPHeader;
import de.eq3.cbcs.protocol.hmip.icmp.ICMPType;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import org.junit.jupiter.api.Test;

class HomeMaticIPFrameFactoryTest {

    private static IHomeMaticIPFrame parse(final String hex) throws Exception {
        return HomeMaticIPFrameFactory.parseFrameData(ByteArrayUtils.getByteArray(hex));
    }

    @Test
    void needsTheIcmpTypeOfACompressedIcmpFrameAndParsesUnknownNumbers() throws Exception {
        // Without a byte after the addresses, parsing fails with InvalidParameterLengthException.
        assertThrows(InvalidParameterLengthException.class, () -> parse("0007000A0100B001000A0100B00100"));
        // The same bytes with FF appended do parse, and FF gives ICMPType.UNKNOW rather than an
        // exception.
        assertEquals(ICMPType.UNKNOW, ((ICMPHeader) parse("0007000A0100B001000A0100B00100FF").getHeader()).getFrameType());
    }
}
