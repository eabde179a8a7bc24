/*
 * Builds an SSLContext from an optional Key. getSSLContext chooses key managers and trust
 * managers, and both helpers load a KeyStore from the Key through getKeyStore. With a key and
 * strict trust, the same store serves as both identity and trust store. Relaxed trust puts in an
 * instance of RelaxedX509TrustManager. With neither, null arrays let SSLContext.init fall back to
 * the installed defaults.
 */
package cm.security;

import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * 
 * SSL security utility.
 * 
 */
public class SSLUtil {

    private static String _protocol = "SSL";

    /**
     * Accesses SSL context object.
     * 
     * @param key
     *            Key to use; may be <code>null</code>.
     * @param relaxedTrust
     *            If true, trust all.
     * @return Context.
     * @throws Exception
     *             Any fault.
     */
    public static SSLContext getSSLContext(Key key, boolean relaxedTrust)
            throws Exception {

        SSLContext ctx = SSLContext.getInstance(_protocol);

        KeyManager[] km = null;
        TrustManager[] tm = null;

        if (key != null) {
            km = getKeyManagers(key);
        }

        if (relaxedTrust) {

            tm = new TrustManager[1];
            tm[0] = new RelaxedX509TrustManager();

        }
        else if (key != null) {
            // Trust comes from the same key store as the key managers, so the certificates in that
            // store decide which peers are trusted.
            tm = getTrustManagers(key);
        }

        // When a key is given with strict trust, the store is loaded twice, once in each helper,
        // so getKeyAsStream is called twice and must return a fresh stream each time.
        ctx.init(km, tm, new SecureRandom());

        return ctx;
    }

    private static TrustManager[] getTrustManagers(Key key) throws Exception {

        TrustManagerFactory tmf = TrustManagerFactory
                .getInstance(TrustManagerFactory.getDefaultAlgorithm());
        KeyStore ks = getKeyStore(key);

        tmf.init(ks);

        return tmf.getTrustManagers();
    }

    private static KeyManager[] getKeyManagers(Key key) throws Exception {

        KeyManagerFactory kmf = KeyManagerFactory
                .getInstance(KeyManagerFactory.getDefaultAlgorithm());
        KeyStore ks = getKeyStore(key);

        kmf.init(ks, key.getKeyPass());

        return kmf.getKeyManagers();
    }

    private static KeyStore getKeyStore(Key key) throws Exception {

        KeyStore ks = KeyStore.getInstance(key.getStoreType());
        // A wrong store password or malformed store data makes load throw, and the exception
        // propagates out of getSSLContext.
        ks.load(key.getKeyAsStream(), key.getStorePass());

        return ks;
    }

}
