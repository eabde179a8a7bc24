/*
 * Holds constants for writing HTTP messages: the CR and LF bytes that end header lines, the
 * character set for header text, protocol version strings, the CONNECT method name, and status
 * lines that pair a numeric code with its reason phrase. None of it has behaviour; callers combine
 * these values when building requests or responses.
 */
package cm.io;

/**
 * 
 * HTTP specific property values.
 * 
 *
 */
public interface HttpProperty {

    public static final byte CR = 13;
    public static final byte LF = 10;
    /**
     * CR comes before LF, so writing this array ends a line the way HTTP requires; the one array
     * object is shared by every user of the constant.
     */
    public static final byte[] HTTP_CRLF = new byte[] { CR, LF };

    /**
     * ISO-8859-1 maps each character from 0 to 255 to a single byte, so header text encoded with
     * it keeps one byte per character.
     */
    public static final String HEADER_ENC = "ISO-8859-1";

    public static final String HTTP_1_0 = "HTTP/1.0";
    public static final String HTTP_1_1 = "HTTP/1.1";

    public static final String CONNECT_METHOD = "CONNECT";

    /**
     * Each status string is the code, one space and the reason phrase, ready to follow the version
     * in a status line, for example HTTP_1_1 + " " + STATUS_OK gives "HTTP/1.1 200 OK".
     */
    public static final String STATUS_OK = "200 OK";
    public static final String STATUS_CREATED = "201 Created";
    public static final String STATUS_NOT_CONTENT = "204 No Content";
    public static final String STATUS_PARTIAL_CONTENT = "206 Partial Content";

    public static final String STATUS_MULTIPLE_CHOICES = "300 Multiple Choices";
    public static final String STATUS_MOVED_PERMANENTLY = "301 Moved Permanently";
    public static final String STATUS_NODIFIED = "304 Not Modified";

    public static final String STATUS_BAD_REQUEST = "400 Bad Request";
    public static final String STATUS_UNAUTHORIZED = "401 Unauthorized";
    public static final String STATUS_FORBIDDEN = "403 Forbidden";
    public static final String STATUS_NOT_FOUND = "404 Not Found";
    public static final String STATUS_NOT_ALLOWED = "405 Method Not Allowed";
    public static final String STATUS_NOT_ACCEPTABLE = "406 Not Acceptable";
    public static final String STATUS_GONE = "410 Gone";
    public static final String STATUS_REQUEST_ENTITY_TOO_LARGE = "413 Request Entity Too Large";
    public static final String STATUS_REQUESTED_RANGE_NOT_SATISFIABLE = "416 Requested Range Not Satisfiable";

    public static final String STATUS_INTERNAL_SERVER_ERROR = "500 Internal Server Error";
    public static final String STATUS_NOT_IMPLEMENTED = "501 Not Implemented";
    public static final String STATUS_SERVICE_UNAVAILABLE = "503 Service Unavailable";
    public static final String STATUS_GATEWAY_TIMEOUT = "504 Gateway Timeout";

}
