/*
 * Supplies a fixed key store built into the class as a Key: the store type is JKS, both passwords
 * are constant character arrays, and the store itself is kept as Base64 text. getKeyAsStream
 * decodes that text on each call and wraps the bytes in a new in-memory stream, so each caller
 * gets its own stream positioned at the start. SSLUtil uses the type, the store password and the
 * stream to load a KeyStore, and the key password to recover the private key.
 */
package cm.security;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import sun.misc.BASE64Decoder;

/**
 * 
 * Default key for SSL communication, embedded as a Base64 encoded key store.
 * 
 *
 */
public class DefaultKey implements Key {

    /**
     * JKS names the Java key store format, so the decoded bytes must be in that format for
     * KeyStore.getInstance with this type to load them.
     */
    private static final String _storetype = "JKS";

    /**
     * All state is static and final, so any two instances return the same values.
     */
    public DefaultKey() {
    }

    public String getStoreType() {
        return _storetype;
    }

    /**
     * Returns the shared static array itself, so a caller that clears or edits it changes the
     * password seen by every later caller.
     */
    public char[] getStorePass() {
        return _storepass;
    }

    public char[] getKeyPass() {
        return _keypass;
    }

    public InputStream getKeyAsStream() {

        BASE64Decoder decoder = new BASE64Decoder();
        byte[] b;
        try {
            // Decoding runs on every call, so two calls yield separate byte arrays and separate
            // streams.
            b = decoder.decodeBuffer(_keystore);
        } catch (IOException e) {
            // A null returned here reaches KeyStore.load in SSLUtil, which with a null stream
            // initialises an empty key store instead of failing.
            return null;
        }

        // The stream reads from memory only, so no file or socket is tied to it.
        return new ByteArrayInputStream(b);
    }

    /**
     * The store and key passwords are equal; the key password is the one KeyManagerFactory.init in
     * SSLUtil uses to recover the private key.
     */
    private static final char[] _storepass = "changeit".toCharArray();
    private static final char[] _keypass = "changeit".toCharArray();

    /**
     * Base64 text of an entire key store; it is decoded only in getKeyAsStream. Replacing it
     * requires the Base64 of another store of the type above that opens with the passwords above.
     */
    private static final String _keystore = "/u3+7QAAAAIAAAACAAAAAgAGZGVtb2NhAAABAhrRCg0ABVguNTA5AAACHzCCAhswggGEAgkAk9vk5mTMywYwDQYJKoZIhvcNAQEEBQAwUjELMAkGA1UEBhMCSlAxDjAMBgNVBAgTBVRva3lvMSEwHwYDVQQKExhJbnRlcm5ldCBXaWRnaXRzIFB0eSBMdGQxEDAOBgNVBAMTB2RlbW8gQ0EwHhcNMDUwMjE2MTA1MzE3WhcNMTUwMjE0MTA1MzE3WjBSMQswCQYDVQQGEwJKUDEOMAwGA1UECBMFVG9reW8xITAfBgNVBAoTGEludGVybmV0IFdpZGdpdHMgUHR5IEx0ZDEQMA4GA1UEAxMHZGVtbyBDQTCBnzANBgkqhkiG9w0BAQEFAAOBjQAwgYkCgYEAs9dwusRXbiI1J2jRDkVmfHkwT2wN/mcDFGUxqelOcyS7SEpHrRcGAJOsO4w+XblI7pK5lrbBzAP2XJFVyee8FgFIle1Wap79gOdpmiEbt/pDk+NCaJG2qn3TbnJNhvm1BMKyrU89CO7RlWnlGnVloOjidaxeZAgGEpuNYYp77Y0CAwEAATANBgkqhkiG9w0BAQQFAAOBgQAz8/hdGYEOLvSCvlSWrbsLXzxBqGU4VpHyMAjDKenX8BurIcJLqHDlWsIzrkNF8kX5Hd4GLkPLMZHTIF6SDdguZ7ow+ToqeMDIldTQiraz2uJGHjIzYXejZm3s3M8yVNxCK/9yUBXb7iksAvQwyny7XsyOAbHon3XZbE2qElkhfgAAAAEABGRlbW8AAAECGtHN8AAAArowggK2MA4GCisGAQQBKgIRAQEFAASCAqIJQ6CycWhHW79Ku5lFZMF1Q44uHDC1NKSuirEdcuxJfaNt6tUK+whYgPhAoUjMGc2nSBEpobnM6OvsMeMLy60YUphAP4mjM4VYsbWwWbbjVXrkmCpQlcbwc0QouhwK+yE6YWqHLLEneFab7nKIppW5XLxcI0lbYAL7f72ZMHcVss/M1SmWVbusxTqow0KOkfXmvHu35aONahYveKY+q+pXOnrK9D2enbs5ARL7lBW3yM0xC/hAsy9uoPgpbc1fz3u59ZqiiWHaJqoFCL2OY+zM91X+zFcokvRmj4e6DWHP7FgSU0VT485y1x/ST/uT9rDOJFHIqo8hqmt41F48C3mzrPV2kxjEj5c2KGWwp0dRZiRvjB2q0JLDJrjarQhI038DGvxxpoAjTrnLMBE9CSO/c5UCHLiKp5hgof5jVNPBcE6KNQoyTuQZr8eD0h7CuJf6mV/GS7S/zqKiQnW2aOYx4pg5LzqWIf810kXe1fBiuJbt2ZjM9nrHpwJLl71RNvtpwoa8LRiwnZdivVuzmu0t/+DCB5+HGbJ+msU+58M2gTKidHBz54ekdRNa+LbJ8SlCkhygKIhOTTlPdnTa4MoDdCBmpPvZi1ZANYXegLVFWof+Y88cQHjdMOmDpp6UJS2mPAOfeC2U0DCoPZi1Y3IR5h+aloQd3rwdb7rivBg0br1xUWnNEbboIGSxjkOWf5nGsiuynjgIyAoHAiF8KffXiUPBrYlwiXasmOi63na2WKvXZ8A5XLxuyuk131cd1Qi+rRPvLe0MQYd+DRQ34kCQcFoPpK8Ev96IThEFnrTGEi3b6sH3pOjaDysjZ/Eyf5DLCMq0JqhNgqlycvNbb0fwPAeqG1DgQl3Ko5OP6GoYIAB9ew7lPYBTU5zD+4tWeALZzAAAAAIABVguNTA5AAACJjCCAiIwggGLAgkAh8F7mCXlHZAwDQYJKoZIhvcNAQEEBQAwUjELMAkGA1UEBhMCSlAxDjAMBgNVBAgTBVRva3lvMSEwHwYDVQQKExhJbnRlcm5ldCBXaWRnaXRzIFB0eSBMdGQxEDAOBgNVBAMTB2RlbW8gQ0EwHhcNMDUwMjE2MTA1NTQ4WhcNMTUwMjE0MTA1NTQ4WjBZMQswCQYDVQQGEwJKUDEOMAwGA1UECBMFVG9reW8xDTALBgNVBAcTBGRlbW8xDTALBgNVBAoTBGRlbW8xDTALBgNVBAsTBGRlbW8xDTALBgNVBAMTBGRlbW8wgZ8wDQYJKoZIhvcNAQEBBQADgY0AMIGJAoGBANdRixQ5nUanYL+wXk+1xox+SPqhFkku+oHxWbkG8m81RRr0YbPxo2J9x6CRG0MLzXyMsl1T7C8U3C4YlTkvF/gHChBJ04oLZufKEfXMSRhdPuLAxd2AD+H+HQKgyOX8iY8INCOrDY2ci/NR4oqi6qjoIgzECT/zljlqDpAkbBixAgMBAAEwDQYJKoZIhvcNAQEEBQADgYEAUUbeIzEb8ox6dYOF4V2YL14OmSTpghViC0Tcj7O6KERHm9va3tqmuwaODTByh06rxIupvA1eNI0nZz+mTymhBSINF668TIcVzU0hidThzeoLJepajZW2nH5ShQJihYhW25Phgwi6uskCT59Rj8ESRUs60M8hO/eeioXorl4HLyYABVguNTA5AAACHzCCAhswggGEAgkAk9vk5mTMywYwDQYJKoZIhvcNAQEEBQAwUjELMAkGA1UEBhMCSlAxDjAMBgNVBAgTBVRva3lvMSEwHwYDVQQKExhJbnRlcm5ldCBXaWRnaXRzIFB0eSBMdGQxEDAOBgNVBAMTB2RlbW8gQ0EwHhcNMDUwMjE2MTA1MzE3WhcNMTUwMjE0MTA1MzE3WjBSMQswCQYDVQQGEwJKUDEOMAwGA1UECBMFVG9reW8xITAfBgNVBAoTGEludGVybmV0IFdpZGdpdHMgUHR5IEx0ZDEQMA4GA1UEAxMHZGVtbyBDQTCBnzANBgkqhkiG9w0BAQEFAAOBjQAwgYkCgYEAs9dwusRXbiI1J2jRDkVmfHkwT2wN/mcDFGUxqelOcyS7SEpHrRcGAJOsO4w+XblI7pK5lrbBzAP2XJFVyee8FgFIle1Wap79gOdpmiEbt/pDk+NCaJG2qn3TbnJNhvm1BMKyrU89CO7RlWnlGnVloOjidaxeZAgGEpuNYYp77Y0CAwEAATANBgkqhkiG9w0BAQQFAAOBgQAz8/hdGYEOLvSCvlSWrbsLXzxBqGU4VpHyMAjDKenX8BurIcJLqHDlWsIzrkNF8kX5Hd4GLkPLMZHTIF6SDdguZ7ow+ToqeMDIldTQiraz2uJGHjIzYXejZm3s3M8yVNxCK/9yUBXb7iksAvQwyny7XsyOAbHon3XZbE2qElkhfj5YfCCOolm5mjYO1kVb38ZvvV2M";

}
