/*
 * Stand-in for the JDK 8 internal class sun.misc.BASE64Decoder, which JDK 17 no longer has.
 * It hands on to java.util.Base64 (MIME, so line breaks are skipped).
 */
package sun.misc;

import java.io.IOException;
import java.util.Base64;

public class BASE64Decoder {

    public byte[] decodeBuffer(String s) throws IOException {
        try {
            return Base64.getMimeDecoder().decode(s);
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
