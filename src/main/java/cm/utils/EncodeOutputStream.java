/*
 * Buffers every byte written to it and, on each flush, writes them to the wrapped stream either
 * unchanged or converted as a whole into Base64 or hex-dump text. Close flushes first, then closes
 * the buffer and the wrapped stream. A command-line main encodes either a string argument or a
 * file's contents to standard output.
 */
package cm.utils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import sun.misc.BASE64Encoder;
import sun.misc.CharacterEncoder;
import sun.misc.HexDumpEncoder;

/***
 * Encoding output stream
 * specify the output stream and encoding method.
 * method could be select from BYTE, BASE64 and HEX.
 *
 * write any thing to this stream, when you flush, the output stream
 * is written.
 *
 */
public class EncodeOutputStream extends FilterOutputStream {
    /***
     * BYTE
     * do not encode, simple output what you write.
     */
    public static final int BYTE = 0;

    /***
     * BASE64
     * BASE64 encode output
     */
    public static final int BASE64 = 1; // BASE 64
    /***
     * HEX
     * HEX dump output
     */
    public static final int HEX = 2; // Hex dump
    /**
     * Chosen once in the constructor; it stays null for BYTE, where flush passes the raw bytes
     * through.
     */
    private CharacterEncoder _encoder;
    /**
     * Holds every byte written since the last flush.
     */
    private ByteArrayOutputStream _buf =
        new ByteArrayOutputStream();
    /**
     * flush branches on this value rather than on whether _encoder is null.
     */
    private final int _encodeType;

    public EncodeOutputStream(OutputStream out, int type) {
        super(out);
        switch (type) {
        case BYTE:
            _encoder = null;
            break;
        case BASE64:
            _encoder = new BASE64Encoder();
            break;
        case HEX:
            _encoder = new HexDumpEncoder();
            break;
        }
        _encodeType = type;
    }

    /**
     * None of the write overloads touch the wrapped stream; they only append to the buffer, so
     * nothing appears downstream until flush or close.
     */
    public void write(int b) throws IOException {
        _buf.write(b);
    }
    public void write(byte[] b) throws IOException {
        _buf.write(b);
    }
    public void write(byte[] b, int off, int len) throws IOException {
        _buf.write(b, off, len);
    }
    public void flush() throws IOException {
        byte[] tmp;
        if (_encodeType == EncodeOutputStream.BYTE) {
            tmp = _buf.toByteArray();
        } else {
            // The whole buffer is encoded in one call, so writing 5 bytes and then 3 bytes gives
            // one 8-byte block; the resulting text becomes bytes in the platform default charset.
            String encoded = _encoder.encode(_buf.toByteArray());
            tmp = encoded.getBytes();
        }
        // Clearing the buffer makes the next flush start from bytes written after this one; a
        // flush with an empty buffer still calls out.flush().
        _buf.reset();
        out.write(tmp);
        out.flush();
    }
    public void close() throws IOException {
        // Flushing first is what moves any still-buffered bytes to the wrapped stream before it is
        // closed.
        flush();
        _buf.close();
        out.close();
    }

    /***
     * test and command line utility
     */
    private static void usage() {
        System.out.println("usage   : EncodeOutputStream <METHOD> <STRING> | <METHOD> -file <FILE>");
        System.out.println("<METHOD>: BASE64 | HEX");
    }
    public static void main(String[] args) {
        if (args.length < 2) {
            usage();
            System.exit(0);
        }
        byte[] b = null;
        try {
            // Exactly two arguments means args[1] itself is encoded; three or more with "-file"
            // read the named file one byte at a time.
            if (args.length == 2) {
                b = args[1].getBytes();
            } else if (args.length >= 3 &&
                       args[1].equals("-file")) {
                FileInputStream in = new FileInputStream(args[2]);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                int i;
                while ((i = in.read()) != -1) {
                    out.write(i);
                }
                b = out.toByteArray();
                in.close();
                out.close();

            } else {
                usage();
                System.exit(0);
            }
            // Only BASE64 and HEX are accepted here, so -1 is left only on the path that exits.
            int method = -1;
            if (args[0].equalsIgnoreCase("BASE64")) {
                method = EncodeOutputStream.BASE64;
            } else if (args[0].equalsIgnoreCase("HEX")) {
                method = EncodeOutputStream.HEX;
            } else {
                System.out.println("Non supported method: " + args[0]);
                System.exit(1);
            }
            EncodeOutputStream enc = new EncodeOutputStream(System.out, method);
            enc.write(b);
            enc.flush();
            // Closing the encoder also closes System.out, since that is the wrapped stream.
            enc.close();
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }
}
