package cm.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * 
 * Passes every byte on and writes a copy of it to a dumper.
 * 
 */
public class DumpOutputStream extends OutputStream {

    private final OutputStream _out;
    /**
     * May be null: then the bytes only pass on.
     */
    private final OutputStream _dumper;

    public DumpOutputStream(OutputStream out, OutputStream dumper) {
        _out = out;
        _dumper = dumper;
    }

    public void write(int b) throws IOException {
        write(new byte[] { (byte) b }, 0, 1);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        _out.write(b, off, len);
        if (_dumper != null) {
            _dumper.write(b, off, len);
        }
    }

    public void flush() throws IOException {
        _out.flush();
        if (_dumper != null) {
            _dumper.flush();
        }
    }

    public void close() throws IOException {
        try {
            _out.close();
        } finally {
            if (_dumper != null) {
                _dumper.close();
            }
        }
    }
}
