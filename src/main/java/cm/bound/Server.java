/*
 * Runs a listening thread that accepts connections on a configured port, checks each one against
 * the allowed addresses, and opens a matching connection to the forward host, either directly or
 * through a proxy tunnel, with optional SSL. For each accepted pair it builds two requests, one
 * per direction, and puts them on two worker queues that the constructor creates and starts. HTTP
 * header rules and dump streams are attached to those requests before they are queued. Accept,
 * reject and dump counters are static, so every Server instance shares them under the Server.class
 * lock. The accept loop runs until an error outside per-connection handling ends the thread.
 */
package cm.bound;

import cm.bound.configuration.options.Option;
import cm.bound.handler.CheckSocketHandler;
import cm.bound.handler.HandlerException;
import cm.bound.handler.OpenSocketHandler;
import cm.bound.handler.SSLSocketHandler;
import cm.bound.handler.SocketHandlerChain;
import cm.bound.handler.TunnelSocketHandler;
import cm.security.DefaultKey;
import cm.security.FileKey;
import cm.security.Key;
import cm.utils.EncodeOutputStream;
import cm.utils.L10N;
import cm.utils.SocketUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.AccessControlException;

import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLServerSocket;

public class Server extends Thread {

    private static final L10N L10N = new L10N(Server.class.getName());

    // The maximum queue length for incoming connection indications (a request
    // to connect). If a connection indication arrives when the queue is full,
    // the connection is refused.
    private static final int BACKLOG = 100;

    private static int _clientCount = 0;
    /**
     * Number of connections that have had dump files set up so far. It is bumped under the
     * Server.class lock, so each dumped connection gets its own number, even across instances.
     */
    private static int _dumpNum = 0;
    /**
     * Nine-digit, zero-padded suffix for dump file names, rewritten from _dumpNum for each dumped
     * connection and read by getDumpOutputStream under the same lock.
     */
    private static char[] _dumpFileTail = new char[] { '0', '0', '0', '0', '0',
            '0', '0', '0', '0' };

    /**
     * Written by the accept loops of every Server instance under the class lock, which the getters
     * take too.
     */
    private static long _acceptCount = 0;
    /**
     * Counts connections dropped by a RejectRequestException, AccessControlException or
     * HandlerException. It is guarded like _acceptCount.
     */
    private static long _rejectCount = 0;

    private final Option _op;

    /**
     * Queue for the direction from the accepted client to the forward side.
     */
    private RequestQueue _rqOutbound;

    /**
     * Queue for the reverse direction, from the forward side back to the client.
     */
    private RequestQueue _rqInbound;

    public static synchronized long getAcceptCount() {
        return _acceptCount;
    }

    public static synchronized long getRejectCount() {
        return _rejectCount;
    }

    /**
     * 服务器构造函数
     * 
     * @param op 所有参数的配置对象
     */
    public Server(Option op) {
        // The queues are created and their channels started here, so worker threads are already
        // running before this thread is started.
        _op = op;
        initRequestQueue();
    }

    /**
     * Both queues get the same sizing from the options. The args array is reused for the two log
     * lines, and only the direction label in args[0] changes.
     */
    private void initRequestQueue() {
        int qlen = _op.getQueueLength();
        int initThreads = _op.getInitThreads();
        int maxThreads = _op.getMaxThreads();
        int gainThreads = _op.getGainThreads();
        String[] args = { null, null, null, null, null };

        args[0] = L10N.getString("outbound");
        args[1] = String.valueOf(qlen);
        args[2] = String.valueOf(initThreads);
        if (maxThreads < 0) {
            // A negative maximum is only shown as "unlimited" in the log. The raw negative value
            // is still passed to RequestQueue.
            args[3] = "unlimited";
        } else {
            args[3] = String.valueOf(maxThreads);
        }
        args[4] = String.valueOf(gainThreads);
        _rqOutbound = new RequestQueue(qlen, initThreads, maxThreads, gainThreads);
        _rqOutbound.startChannels();
        String info = L10N.getString("startWorkerThreadsInfo", args);
        Log.getConsoleLogger().info(info);
        Log.getSysLogger().info(info);

        args[0] = L10N.getString("inbound");
        _rqInbound = new RequestQueue(qlen, initThreads, maxThreads, gainThreads);
        _rqInbound.startChannels();
        info = L10N.getString("startWorkerThreadsInfo", args);
        Log.getConsoleLogger().info(info);
        Log.getSysLogger().info(info);
    }

    @Override
    public void run() {
        int listenPort = _op.getListenPort();
        String[] inboundHttpHeaders = _op.getInboundHttpHeaders();
        String[] delInboundHttpHeaders = _op.getDelInboundHttpHeaders();
        String[] outboundHttpHeaders = _op.getOutboundHttpHeaders();
        String[] delOutboundHttpHeaders = _op.getDelOutboundHttpHeaders();
        int outboundProtocol = _op.getOutboundProtocol();
        int inboundProtocol = _op.getInboundProtocol();
        String forwardHost = _op.getForwardHost();
        int forwardPort = _op.getForwardPort();
        String proxyHost = _op.getProxyHost();
        int proxyPort = _op.getProxyPort();
        String proxyAuth = _op.getProxyAuth();
        int dumpFormat = _op.getDumpFormat();
        String dumpLogDir = _op.getDumpLogDir();

        // One handler serves every connection. It targets the proxy when one is set, otherwise the
        // forward host directly.
        OpenSocketHandler openSocketHandler = null;
        if (proxyHost != null) {
            openSocketHandler = new OpenSocketHandler(proxyHost, proxyPort);
        } else {
            openSocketHandler = new OpenSocketHandler(forwardHost, forwardPort);
        }

        // A DefaultKey is used unless a JKS key store path is configured for that side.
        Key serverKey = new DefaultKey();
        if (_op.getServerKeyStore() != null) {
            serverKey = new FileKey("JKS", _op.getServerKeyStore(),
                    _op.getServerStorePass(), _op.getServerKeyPass());
        }

        Key clientKey = new DefaultKey();
        if (_op.getClientKeyStore() != null) {
            clientKey = new FileKey("JKS", _op.getClientKeyStore(),
                    _op.getClientStorePass(), _op.getClientKeyPass());
        }

        try {
            ServerSocketFactory ssFactory = null;
            // Only an SSL inbound side uses a key-backed factory. A null key gives a plain socket
            // factory.
            if (inboundProtocol == Option.SSL) {
                ssFactory = SocketUtil.getServerSocketFactory(serverKey);
            } else {
                ssFactory = SocketUtil.getServerSocketFactory(null);
            }

            ServerSocket serverSocket = ssFactory.createServerSocket(listenPort,
                    BACKLOG);

            // The cast holds only when the inbound protocol is SSL. Otherwise it throws
            // ClassCastException, and the outer catch ends this thread.
            if (_op.isNeedClientAuth()) {
                ((SSLServerSocket) serverSocket).setNeedClientAuth(true);
            }

            printLaunchLog(listenPort, forwardHost, forwardPort,
                    inboundProtocol, outboundProtocol, proxyHost, proxyPort);

            // A failure on one connection is caught inside the loop, so the next accept still
            // runs.
            while (true) {
                Socket client = null, server = null;
                try {
                    client = serverSocket.accept();

                    if (null != client) {
                        String msg = L10N.getString("acceptConnectionInfo",
                                client.toString());
                        Log.getAccessLogger().info(msg);
                        if (Log.getConsoleLogger().isDebugEnabled()) {
                            Log.getConsoleLogger().debug(msg);
                        }

                        SocketHandlerChain clientChain = new SocketHandlerChain(
                                client);
                        clientChain.addHandler(new CheckSocketHandler(_op
                                .getAllowAddresses()));
                        // The chain may return a different socket than it was given, so client is
                        // replaced and the later close acts on what the chain returned.
                        client = clientChain.doConnect();

                        client.setTcpNoDelay(true);

                        // Handler order matters: open the TCP socket, then tunnel through the
                        // proxy if one is set, then wrap in SSL. The SSL handshake therefore runs
                        // end to end with the forward host, not with the proxy.
                        SocketHandlerChain serverChain = new SocketHandlerChain();
                        serverChain.addHandler(openSocketHandler);
                        // through a proxy, open a tunnel to the forward host
                        if (proxyHost != null) {
                            serverChain
                                    .addHandler(new TunnelSocketHandler(forwardHost,
                                            forwardPort, proxyAuth));
                        }
                        if (outboundProtocol == Option.SSL) {
                            serverChain.addHandler(new SSLSocketHandler(forwardHost,
                                    forwardPort, clientKey, _op.isIgnoreServerAuth()));
                        }
                        server = serverChain.doConnect();
                        server.setTcpNoDelay(true);

                        // The two options hold the same sockets and protocols in swapped order,
                        // one for each copy direction.
                        RequestImpl.RequestOption outboundRO = new RequestImpl.RequestOption(client,
                                inboundProtocol, server, outboundProtocol);
                        RequestImpl.RequestOption inboundRO = new RequestImpl.RequestOption(server,
                                outboundProtocol, client, inboundProtocol);

                        // Header rules apply only to a side whose protocol is HTTP.
                        if (outboundProtocol == Option.HTTP) {
                            outboundRO.setHttpHeaders(outboundHttpHeaders);
                            outboundRO.setDelHttpHeaders(delOutboundHttpHeaders);
                        }
                        if (inboundProtocol == Option.HTTP) {
                            inboundRO.setHttpHeaders(inboundHttpHeaders);
                            inboundRO.setDelHttpHeaders(delInboundHttpHeaders);
                        }

                        if (inboundProtocol == Option.DUMP
                                || outboundProtocol == Option.DUMP) {
                            synchronized (Server.class) {
                                _dumpNum = _dumpNum + 1;

                                // Copies the count's digits right-aligned over the tail. For
                                // example, 42 turns "000000000" into "000000042", giving files
                                // such as inbound000000042.log. Counts only grow, so any earlier
                                // digits are overwritten. A count longer than nine digits skips
                                // the copy, and no dumper is attached.
                                char[] tmp = Integer.toString(_dumpNum)
                                        .toCharArray();
                                int i = tmp.length - 1;
                                int j = _dumpFileTail.length - 1;
                                if (i <= j) {
                                    while (i >= 0) {
                                        _dumpFileTail[j] = tmp[i];
                                        i--;
                                        j--;
                                    }

                                    // Opened while the lock is still held, so the file name uses
                                    // this connection's suffix and not one changed by another
                                    // thread.
                                    if (inboundProtocol == Option.DUMP) {
                                        inboundRO.setDumper(getDumpOutputStream(
                                                dumpFormat, dumpLogDir, "inbound"));
                                    }

                                    if (outboundProtocol == Option.DUMP) {
                                        outboundRO.setDumper(getDumpOutputStream(
                                                dumpFormat, dumpLogDir, "outbound"));
                                    }
                                }
                            }
                        }

                        Request outbound = new RequestImpl(outboundRO);
                        // Each direction is queued on its own queue, so the two copy directions
                        // are worked by separate worker pools.
                        _rqOutbound.putRequest(outbound);
                        Request inbound = new RequestImpl(inboundRO);
                        _rqInbound.putRequest(inbound);

                        String[] args = { forwardHost, String.valueOf(forwardPort) };
                        msg = L10N.getString("openConnectionToInfo", args);
                        Log.getAccessLogger().info(msg);
                        if (Log.getConsoleLogger().isDebugEnabled()) {
                            Log.getConsoleLogger().debug(msg);
                        }

                        synchronized (Server.class) {
                            _acceptCount++;
                        }
                    }

                } catch (Exception e) {
                    if (e instanceof RejectRequestException
                            || e instanceof AccessControlException
                            || e instanceof HandlerException) {
                        Log.getAccessLogger().warn(L10N.getString("rejectRequestWarn"), e);
                        synchronized (Server.class) {
                            _rejectCount++;
                        }
                    } else {
                        String error = L10N.getString("serverThreadGotError",
                                String.valueOf(listenPort));
                        Log.getSysLogger().error(error, e);
                        Log.getConsoleLogger().error(error, e);
                    }

                    // server stays null when the failure happens before the forward connection
                    // opens, so only the client is closed.
                    if (null != client) {
                        client.close();
                    }
                    if (null != server) {
                        server.close();
                    }
                }
            }

        } catch (Exception e) {
            String error = L10N.getString("serverThreadGotError",
                    String.valueOf(listenPort));
            Log.getSysLogger().error(error, e);
            Log.getConsoleLogger().error(error, e);
            return;
        }

    }

    /**
     * Builds dumpLogDir/<basename><nine-digit tail>.log, for example logs/outbound000000007.log.
     * The file is encoded in dumpFormat through EncodeOutputStream and buffered.
     */
    private OutputStream getDumpOutputStream(int dumpFormat, String dumpLogDir,
            String basename) throws Exception {
        String fileTail = new String(_dumpFileTail);
        StringBuffer logFile = new StringBuffer();
        logFile.append(dumpLogDir).append(File.separator).append(basename)
                .append(fileTail).append(".log");
        return new BufferedOutputStream(new EncodeOutputStream(
                new FileOutputStream(new File(logFile.toString())), dumpFormat));
    }

    /**
     * Logs one launch line in the form "arrow listenPort arrow host:port". With a proxy a second
     * hop is added, for example " ssl 8080 tcp proxy:3128 tcp fwd:443".
     */
    private void printLaunchLog(int listenPort, String forwardHost,
            int forwardPort, int inboundProtocol, int outboundProtocol, String proxyHost,
            int proxyPort) {
        // Each arrow stays at the TCP arrow unless the protocol is SSL, GZIP, HTTP or DUMP.
        String sarrow = L10N.getString("tcpArrow");
        final String _LINE_SEP = System.getProperty("line.separator");
        if (inboundProtocol == Option.SSL) {
            sarrow = L10N.getString("sslArrow");
        } else if (inboundProtocol == Option.GZIP) {
            sarrow = L10N.getString("gzipArrow");
        } else if (inboundProtocol == Option.HTTP) {
            sarrow = L10N.getString("httpArrow");
        } else if (inboundProtocol == Option.DUMP) {
            sarrow = L10N.getString("dumpArrow");
        }

        String carrow = L10N.getString("tcpArrow");
        if (outboundProtocol == Option.SSL) {
            carrow = L10N.getString("sslArrow");
        } else if (outboundProtocol == Option.GZIP) {
            carrow = L10N.getString("gzipArrow");
        } else if (outboundProtocol == Option.HTTP) {
            carrow = L10N.getString("httpArrow");
        } else if (outboundProtocol == Option.DUMP) {
            carrow = L10N.getString("dumpArrow");
        }

        String info = L10N.getString("enteredListenModeByInfo");
        StringBuffer sb = new StringBuffer();
        sb.append(info).append(_LINE_SEP).append(" ").append(sarrow).append(" ")
                .append(listenPort);
        if (proxyHost != null) {
            sb.append(" ").append(carrow).append(" ").append(proxyHost).append(":")
                    .append(proxyPort).append(" ").append(carrow).append(" ")
                    .append(forwardHost).append(":").append(forwardPort);
        } else {
            sb.append(" ").append(carrow).append(" ").append(forwardHost).append(":")
                    .append(forwardPort);
        }

        Log.getConsoleLogger().info(sb);
        Log.getSysLogger().info(sb);
    }
}
