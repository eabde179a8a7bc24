/*
 * Stand-in for the JDK 8 internal class sun.misc.HexDumpEncoder, which JDK 17 no longer has.
 * A plain hex dump: each line holds the offset, 16 bytes in hex, then those bytes as printable
 * characters ('.' for the others).
 */
package sun.misc;

public class HexDumpEncoder extends CharacterEncoder {

    public String encode(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (int off = 0; off < b.length; off += 16) {
            sb.append(String.format("%04x: ", off));
            StringBuilder text = new StringBuilder();
            for (int i = off; i < off + 16; i++) {
                if (i < b.length) {
                    sb.append(String.format("%02x ", b[i] & 0xff));
                    char c = (char) (b[i] & 0xff);
                    text.append(c >= 0x20 && c < 0x7f ? c : '.');
                } else {
                    sb.append("   ");
                }
            }
            sb.append(' ').append(text).append(System.lineSeparator());
        }
        return sb.toString();
    }
}
