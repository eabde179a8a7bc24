package cm.io;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * 
 * Keeps what is written and, at each flush, sends it as one packet: the length of the GZIP
 * compressed bytes, then those bytes. GZIPPackInputStream reads the packets back.
 * 
 */
public class GZIPPackOutputStream extends OutputStream {

    private final DataOutputStream _out;
    private final ByteArrayOutputStream _buf = new ByteArrayOutputStream(
            StreamProperty.BUFFER_SIZE);

    public GZIPPackOutputStream(OutputStream out) {
        _out = new DataOutputStream(out);
    }

    public void write(int b) {
        _buf.write(b);
    }

    public void write(byte[] b, int off, int len) {
        _buf.write(b, off, len);
    }

    public void flush() throws IOException {
        if (_buf.size() > 0) {
            ByteArrayOutputStream packed = new ByteArrayOutputStream();
            GZIPOutputStream gz = new GZIPOutputStream(packed);
            _buf.writeTo(gz);
            gz.close();
            _buf.reset();
            _out.writeInt(packed.size());
            packed.writeTo(_out);
        }
        _out.flush();
    }

    public void close() throws IOException {
        try {
            flush();
        } finally {
            _out.close();
        }
    }
}
