package cm.io;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * 
 * Reads the packets of a GZIPPackOutputStream and gives back the original bytes.
 * 
 */
public class GZIPPackInputStream extends InputStream {

    private final DataInputStream _in;
    private byte[] _packet = new byte[0];
    private int _pos = 0;

    public GZIPPackInputStream(InputStream in) {
        _in = new DataInputStream(in);
    }

    /**
     * When the current packet is used up, waits for the next one and unpacks it.
     * 
     * @return false at the end of the stream.
     */
    private boolean fill() throws IOException {
        while (_pos >= _packet.length) {
            int len;
            try {
                len = _in.readInt();
            } catch (EOFException e) {
                return false;
            }
            byte[] packed = new byte[len];
            _in.readFully(packed);
            GZIPInputStream gz = new GZIPInputStream(new ByteArrayInputStream(packed));
            _packet = gz.readAllBytes();
            _pos = 0;
            gz.close();
        }
        return true;
    }

    public int read() throws IOException {
        return fill() ? _packet[_pos++] & 0xff : -1;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (!fill()) {
            return -1;
        }
        int n = Math.min(len, _packet.length - _pos);
        System.arraycopy(_packet, _pos, b, off, n);
        _pos += n;
        return n;
    }

    /**
     * The bytes left in the current packet, so that a packet is forwarded at once.
     */
    public int available() {
        return _packet.length - _pos;
    }

    public void close() throws IOException {
        _in.close();
    }
}
