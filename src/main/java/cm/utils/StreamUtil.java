package cm.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stream utility
 *
 */
public class StreamUtil {
    public static final byte CR = 0x0d;
    public static final byte LF = 0x0a;

    /**
     * Read until carriage return and line feed.
     * If checkAvailable is true, when you have read all data that the stream has,
     * stop reading more data, so that a further blocking read is avoided.
     * Use checkAvailable false to read until CRLF or the end of the stream
     * 
     * @param in the stream to read from
     * @param checkAvailable whether to stop when no more data is available
     * @return the bytes read including the line terminator, or null if nothing was read
     * @throws IOException
     */
    public static byte[] readLine(InputStream in, boolean checkAvailable) throws IOException {
        boolean cr = false;
        boolean crlf = false;
        boolean hasContents = false;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int c;
        while ( ! crlf && (c = in.read()) != -1) {
            // A CR followed by another CR keeps the flag set, so "\r\r\n" still ends the line at
            // the LF. A lone LF does not end a line.
            if (c == CR) {
                cr = true;
            } else if (c == LF && cr) {
                crlf = true;
            } else {
                cr = false;
            }
            hasContents = true;
            out.write(c);
            // This can stop mid-line, so the result may lack CRLF. available() is only an estimate
            // of the bytes readable without blocking.
            if (checkAvailable && in.available() == 0) {
                break;
            }
        }
        byte[] ret = out.toByteArray();
        out.close();
        // Null only when the stream ended before any byte; a blank line returns the two bytes CR
        // and LF.
        return ((! hasContents) ? null: ret);
    }
    
    public static byte[] readLine(InputStream in) throws IOException {
        return readLine(in, false);
    }
}
