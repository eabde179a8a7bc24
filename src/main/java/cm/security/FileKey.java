/*
 * Supplies key material from a key store file on disk, holding the store type, file and both
 * passwords exactly as passed to the constructor. getKeyAsStream opens a new FileInputStream on
 * each call, turning a missing or unreadable file into an UncheckedIOException.
 */
package cm.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/**
 * 
 * Key specified by file path.
 * 
 *
 */
public class FileKey implements Key {

    private String _storetype;
    private File _keystore;
    private char[] _storepass;
    private char[] _keypass;

    public FileKey(String storetype, File keystore, char[] storepass,
            char[] keypass) {
        _storetype = storetype;
        _keystore = keystore;
        _storepass = storepass;
        _keypass = keypass;
    }

    public String getStoreType() {
        return _storetype;
    }

    public char[] getStorePass() {
        return _storepass;
    }

    public char[] getKeyPass() {
        return _keypass;
    }

    /**
     * Closing the returned stream is left to the caller.
     */
    public InputStream getKeyAsStream() {
        try {
            return new FileInputStream(_keystore);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

}
