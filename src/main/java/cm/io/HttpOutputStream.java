package cm.io;

import cm.utils.StreamUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * 
 * Writes to a socket and rewrites the header block of each HTTP message that passes: header lines
 * named in delHeaders are dropped, and the headers are added at the end of the block. The body
 * passes unchanged: Content-Length bytes of it, after which the next message starts. A request
 * without Content-Length has no body; a response without it, and any chunked message, pass
 * unchanged to the end of the connection.
 * 
 */
public class HttpOutputStream extends OutputStream implements HttpProperty {

    private static final int HEADER = 0;
    private static final int BODY = 1;
    private static final int PASS = 2;

    private final OutputStream _out;
    private final String[] _headers;
    private final String[] _delHeaders;
    /**
     * A header line that has not fully arrived yet.
     */
    private final ByteArrayOutputStream _pending = new ByteArrayOutputStream();
    private int _state = HEADER;
    private boolean _startLine = true;
    private boolean _response;
    private boolean _chunked;
    private long _contentLength;

    public HttpOutputStream(Socket socket, String[] headers, String[] delHeaders)
            throws IOException {
        _out = new BufferedOutputStream(socket.getOutputStream());
        _headers = headers;
        _delHeaders = delHeaders;
    }

    public void write(int b) throws IOException {
        write(new byte[] { (byte) b }, 0, 1);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        ByteArrayInputStream in = new ByteArrayInputStream(b, off, len);
        if (_pending.size() > 0) {
            // a header line goes on: parse it from its start
            _pending.write(b, off, len);
            in = new ByteArrayInputStream(_pending.toByteArray());
            _pending.reset();
        }
        int n;
        while ((n = in.available()) > 0) {
            if (_state == PASS) {
                _out.write(in.readNBytes(n));
            } else if (_state == BODY) {
                n = (int) Math.min(n, _contentLength);
                _out.write(in.readNBytes(n));
                _contentLength -= n;
                if (_contentLength == 0) {
                    _state = HEADER;
                }
            } else {
                byte[] line = StreamUtil.readLine(in, true);
                if (!endsWithCRLF(line)) {
                    // wait for the rest of the line
                    _pending.write(line);
                    break;
                }
                headerLine(line);
            }
        }
    }

    private static boolean endsWithCRLF(byte[] line) {
        int len = line.length;
        return len >= 2 && line[len - 2] == CR && line[len - 1] == LF;
    }

    private void headerLine(byte[] line) throws IOException {
        String s = new String(line, HEADER_ENC);
        if (_startLine) {
            _startLine = false;
            _response = s.startsWith("HTTP/");
            _chunked = false;
            _contentLength = -1;
            _out.write(line);
            return;
        }

        if (line.length == HTTP_CRLF.length) {
            // end of the header block
            if (_headers != null) {
                for (int i = 0; i < _headers.length; i++) {
                    _out.write(_headers[i].getBytes(HEADER_ENC));
                    _out.write(HTTP_CRLF);
                }
            }
            _out.write(line);
            _startLine = true;
            if (_chunked || (_response && _contentLength < 0)) {
                _state = PASS;
            } else if (_contentLength > 0) {
                _state = BODY;
            }
            return;
        }

        int colon = s.indexOf(':');
        String name = (colon < 0 ? s : s.substring(0, colon)).trim();
        String value = (colon < 0 ? "" : s.substring(colon + 1)).trim();
        if (name.equalsIgnoreCase("Content-Length")) {
            _contentLength = Long.parseLong(value);
        } else if (name.equalsIgnoreCase("Transfer-Encoding")
                && value.toLowerCase().indexOf("chunked") >= 0) {
            _chunked = true;
        }
        if (_delHeaders != null) {
            for (int i = 0; i < _delHeaders.length; i++) {
                if (name.equalsIgnoreCase(_delHeaders[i])) {
                    return;
                }
            }
        }
        _out.write(line);
    }

    public void flush() throws IOException {
        _out.flush();
    }

    public void close() throws IOException {
        _out.write(_pending.toByteArray());
        _out.close();
    }
}
