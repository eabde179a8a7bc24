/*
 * Stand-in for the JDK 8 internal class sun.misc.BASE64Encoder, which JDK 17 no longer has.
 * It hands on to java.util.Base64 (MIME, lines of 76 characters).
 */
package sun.misc;

import java.util.Base64;

public class BASE64Encoder extends CharacterEncoder {

    public String encode(byte[] b) {
        return Base64.getMimeEncoder().encodeToString(b);
    }
}
