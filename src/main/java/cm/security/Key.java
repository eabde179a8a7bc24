package cm.security;

import java.io.InputStream;

/**
 * 
 * Key for SSL communication.
 * 
 */
public interface Key {

    /**
     * Accesses key store type.
     * 
     * @return Store type name.
     */
    public String getStoreType();

    /**
     * Accesses store password.
     * 
     * @return Password character array.
     */
    public char[] getStorePass();

    /**
     * Accesses key password.
     * 
     * @return Password character array.
     */
    public char[] getKeyPass();

    /**
     * Accesses key stream.
     * 
     * @return Key input stream.
     */
    public InputStream getKeyAsStream();

}
