package cm.io;

/**
 * 
 * Stream property values.
 * 
 *
 */
public interface StreamProperty {

    public static final int BUFFER_SIZE = 8192; // default buffer size

}
