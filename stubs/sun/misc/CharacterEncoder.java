/*
 * Stand-in for the JDK 8 internal class sun.misc.CharacterEncoder, which JDK 17 no longer has.
 * Only the member that this project calls is here.
 */
package sun.misc;

public abstract class CharacterEncoder {

    /**
     * Encodes the bytes into text.
     */
    public abstract String encode(byte[] b);
}
