package cm.security;

import java.net.Socket;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * 
 * Trust manager that trusts every certificate chain.
 * 
 * It extends X509ExtendedTrustManager so that the JDK doesn't wrap it with its own algorithm
 * checks, which would still refuse certificates such as the MD5withRSA one of DefaultKey.
 * 
 */
public class RelaxedX509TrustManager extends X509ExtendedTrustManager {

    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) {
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) {
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) {
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
    }

    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
