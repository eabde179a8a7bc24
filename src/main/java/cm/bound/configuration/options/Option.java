/*
 * Turns a command line into settings for listening on a port and forwarding to a host and port,
 * with a protocol chosen for each side. buildOptions declares the flags through the static
 * OptionBuilder, and setup parses the arguments against them. setup then reads the positional
 * target and runs the inbound and outbound protocol helpers before setupCommon, which needs the
 * forward host and port already set. Every parsed value lands in an instance field, and the
 * getters only return those fields, so they hold their defaults until setup has run. Bad input
 * surfaces as a ConfigurationException with a localized message, or as a NumberFormatException
 * from integer parsing.
 */
package cm.bound.configuration.options;

import cm.bound.configuration.ConfigurationException;
import cm.utils.EncodeOutputStream;
import cm.utils.L10N;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * <p>
 * コマンドラインオプションを処理するクラスです
 * </p>
 */
public class Option {
	/**
	 * Looks up localized message and description text by key; every error and help string in this
	 * class goes through it.
	 */
	private static final L10N L10N = new L10N("cm.bound.configuration.options.Option");

	/**
	 * Protocol codes stored in _inboundProtocol and _outboundProtocol. TCP remains when a side
	 * names no protocol or a name that no branch recognises.
	 */
	public static final int TCP = 0;
	public static final int SSL = 1;
	public static final int HTTP = 2;
	public static final int GZIP = 3;
	public static final int DUMP = 4;

	/**
	 * Short option names passed to OptionBuilder.create and to the CommandLine lookups; each is
	 * paired with a long name in buildCommonOptions or buildProtocolOptions.
	 */
	private static final String ALLOW_ADDRESSES = "a";
	private static final String QUEUE_LENGTH = "Q";
	private static final String MAX_THREADS = "T";

	private static final String INIT_THREADS = "iT";
	private static final String GAIN_THREADS = "gT";

	private static final String PROXY = "P";
	private static final String PROXYAUTH = "A";

	private static final String HTTP_OUTBOUND = "o";
	private static final String HTTP_INBOUND = "i";

	private static final String DEL_HTTP_OUTBOUND = "O";
	private static final String DEL_HTTP_INBOUND = "I";

	private static final String DUMP_LOG_DIR = "dumplog";
	private static final String DUMP_FORMAT = "dump";

	private static final String SERVER_KEYSTORE = "ss";
	private static final String SERVER_STOREPASS = "sspass";
	private static final String SERVER_KEYPASS = "skpass";
	private static final String SERVER_NEED_CLIENTAUTH = "needauth";

	private static final String CLIENT_KEYSTORE = "cs";
	private static final String CLIENT_STOREPASS = "cspass";
	private static final String CLIENT_KEYPASS = "ckpass";
	private static final String CLIENT_IGNORE_SERVERAUTH = "igauth";

	/**
	 * Stays -1 until setup parses the positional target.
	 */
	private int _listenPort = -1;
	private String _forwardHost = null;
	private String[] _allowAddresses;
	private int _queueLength = 50;

	private int _initThreads = 10;
	/**
	 * This initial 5 is always replaced in setupCommon, either by the -gT value or by half of
	 * _initThreads.
	 */
	private int _gainThreads = 5;
	/**
	 * Stays -1 unless -T is given.
	 */
	private int _maxThreads = -1;
	private int _forwardPort = -1;

	private int _inboundProtocol = TCP;
	private int _outboundProtocol = TCP;

	/**
	 * These stay null or -1 unless -P or -A is given and setupCommon finds the forward host is not
	 * local.
	 */
	private String _proxyHost = null;
	private int _proxyPort = -1;
	private String _proxyAuth = null;

	/**
	 * These hold the raw -o, -i, -O and -I values, set only when the matching side uses the http
	 * protocol; the getters return these same arrays.
	 */
	private String[] _outboundHttpHeaders = null;
	private String[] _inboundHttpHeaders = null;

	private String[] _delOutboundHttpHeaders = null;
	private String[] _delInboundHttpHeaders = null;

	/**
	 * The default is the "byte" format of getDumpFormat.
	 */
	private int _dumpFormat = EncodeOutputStream.BYTE;
	/**
	 * Both dump fields are shared by the two sides: if both use dump, the same -dump and -dumplog
	 * values are applied twice to these single fields.
	 */
	private String _dumplog = ".";

	/**
	 * SSL settings for the listening side, filled only when the inbound protocol is ssl and -ss is
	 * given.
	 */
	private File _server_keystore = null;
	private char[] _server_storepass = null;
	/**
	 * This can be the very same array as _server_storepass when -skpass is omitted.
	 */
	private char[] _server_keypass = null;
	private boolean _need_clientauth = false;

	private File _client_keystore = null;
	private char[] _client_storepass = null;
	/**
	 * This can be the very same array as _client_storepass when -ckpass is omitted.
	 */
	private char[] _client_keypass = null;
	private boolean _ignore_serverauth = false;

	public int getListenPort() {
		return _listenPort;
	}

	public String getForwardHost() {
		return _forwardHost;
	}

	public int getForwardPort() {
		return _forwardPort;
	}

	/**
	 * Null when -a was not given.
	 */
	public String[] getAllowAddresses() {
		return _allowAddresses;
	}

	public int getQueueLength() {
		return _queueLength;
	}

	public int getInitThreads() {
		return _initThreads;
	}

	public int getGainThreads() {
		return _gainThreads;
	}

	public int getMaxThreads() {
		return _maxThreads;
	}

	public int getInboundProtocol() {
		return _inboundProtocol;
	}

	public int getOutboundProtocol() {
		return _outboundProtocol;
	}

	public String getProxyHost() {
		return _proxyHost;
	}

	public int getProxyPort() {
		return _proxyPort;
	}

	public String getProxyAuth() {
		return _proxyAuth;
	}

	public String[] getOutboundHttpHeaders() {
		return _outboundHttpHeaders;
	}

	public String[] getInboundHttpHeaders() {
		return _inboundHttpHeaders;
	}

	public String[] getDelOutboundHttpHeaders() {
		return _delOutboundHttpHeaders;
	}

	public String[] getDelInboundHttpHeaders() {
		return _delInboundHttpHeaders;
	}

	public int getDumpFormat() {
		return _dumpFormat;
	}

	public String getDumpLogDir() {
		return _dumplog;
	}

	public File getServerKeyStore() {
		return _server_keystore;
	}

	/**
	 * Returns the stored array itself, which may also be the array returned by getServerKeyPass.
	 */
	public char[] getServerStorePass() {
		return _server_storepass;
	}

	public char[] getServerKeyPass() {
		return _server_keypass;
	}

	public boolean isNeedClientAuth() {
		return _need_clientauth;
	}

	public File getClientKeyStore() {
		return _client_keystore;
	}

	public char[] getClientStorePass() {
		return _client_storepass;
	}

	public char[] getClientKeyPass() {
		return _client_keypass;
	}

	public boolean isIgnoreServerAuth() {
		return _ignore_serverauth;
	}

	/**
	 * コマンドラインを解析します
	 * 
	 * @param args
	 *            　コマンドライン引数
	 * @throws ParseException
	 * @throws ConfigurationException
	 * @throws IOException
	 */
	public void setup(String[] args) throws ParseException,
			ConfigurationException, IOException {
		// BasicParser matches the arguments against a fresh buildOptions(); tokens that are not
		// options are kept in cl.getArgs().
		CommandLineParser parser = new BasicParser();
		CommandLine cl = parser.parse(buildOptions(), args);

		// 中継先などの解析
		if (cl.getArgs().length < 1) {
			throw new ConfigurationException(
					L10N.getString("noListenPortAndHostError"));
		}
		// Only the first positional argument is read; any later ones are ignored.
		String target = cl.getArgs()[0];
		// The expected form is LISTENPORT[/PROTO]:HOST:PORT[/PROTO]. For example,
		// "8080/ssl:example.com:443/http" splits into "8080/ssl", "example.com" and "443/http". A
		// host that contains ':' yields more than three parts and is rejected.
		String[] serv = target.split(":");
		if (serv.length != 3) {
			throw new ConfigurationException(
					L10N.getString("invalidListenPortOrHostError", target));
		}
		// Splitting on '/' separates the port from an optional protocol name. "8080/ssl" gives
		// ["8080", "ssl"], while a plain "8080" gives one element and leaves that side at TCP.
		String[] p1 = serv[0].split("/");
		String[] p2 = serv[2].split("/");

		// A non-numeric port raises NumberFormatException here, not ConfigurationException.
		_listenPort = Integer.parseInt(p1[0]);
		_forwardHost = serv[1];
		_forwardPort = Integer.parseInt(p2[0]);

		// Only index 1 is used, so any text after a second '/' is ignored.
		if (p1.length > 1) {
			setupInboundProtocols(p1[1], cl);
		}
		if (p2.length > 1) {
			setupOutboundProtocols(p2[1], cl);
		}

		// This must come after the host and ports are set, since setupCommon resolves _forwardHost
		// and _forwardPort to decide whether the proxy settings apply.
		setupCommon(cl);
	}

	/**
	 * Reads the options shared by all protocols: proxy, proxy credentials, queue length, thread
	 * counts and allowed addresses. The proxy values are parsed into locals first and copied to
	 * fields only when the forward target is remote.
	 */
	private void setupCommon(CommandLine cl) throws ConfigurationException,
			IOException {
		// プロキシの解析
		String proxyHost = null;
		int proxyPort = -1;
		if (cl.hasOption(PROXY)) {
			String proxyHostPort = cl.getOptionValue(PROXY);
			// Rejects a value with no colon (index -1) or with a leading colon (index 0), such as
			// ":8080". Everything after the first colon must parse as the port, so "h:1:2" fails
			// in parseInt.
			if (proxyHostPort.indexOf(":") <= 0) {
				throw new ConfigurationException(L10N.getString(
						"invalidProxyPortOrHostError", proxyHostPort));
			}
			proxyHost = proxyHostPort.substring(0, proxyHostPort.indexOf(":"));
			proxyPort = Integer.parseInt(proxyHostPort.substring(proxyHostPort
					.indexOf(":") + 1, proxyHostPort.length()));
		}

		// プロキシ認証の解析
		String proxyAuth = null;
		if (cl.hasOption(PROXYAUTH)) {
			String auth = cl.getOptionValue(PROXYAUTH);
			// Encodes the USERNAME:PASSWORD text in base64 through EncodeOutputStream. getBytes
			// uses the platform default charset, and the result is read after flush but before
			// close.
			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			EncodeOutputStream enc = new EncodeOutputStream(bao, EncodeOutputStream.BASE64);
			enc.write(auth.getBytes());
			enc.flush();
			proxyAuth = bao.toString();
			enc.close();
		}

		if (cl.hasOption(QUEUE_LENGTH)) {
			_queueLength = Integer.parseInt(cl.getOptionValue(QUEUE_LENGTH));
		}
		if (cl.hasOption(INIT_THREADS)) {
			_initThreads = Integer.parseInt(cl.getOptionValue(INIT_THREADS));
		}
		// Without -gT the gain is half the initial count, using integer division: the default 10
		// gives 5, and -iT 9 gives 4. This relies on -iT being read just above.
		if (cl.hasOption(GAIN_THREADS)) {
			_gainThreads = Integer.parseInt(cl.getOptionValue(GAIN_THREADS));
		} else {
			_gainThreads = _initThreads / 2;
		}
		if (cl.hasOption(MAX_THREADS)) {
			_maxThreads = Integer.parseInt(cl.getOptionValue(MAX_THREADS));
		}
		if (cl.hasOption(ALLOW_ADDRESSES)) {
			// Because -a is built with hasArgs, all of its values are returned as given.
			_allowAddresses = cl.getOptionValues(ALLOW_ADDRESSES);
		}

		// The constructor tries to resolve the host name, and getAddress returns null when that
		// fails. It throws IllegalArgumentException for a port outside 0-65535.
		InetAddress ad = new InetSocketAddress(_forwardHost, _forwardPort)
				.getAddress();
		if (ad == null
				|| (ad.isLoopbackAddress() == false && (ad.equals(InetAddress
						.getLocalHost()) == false))) {
			if (proxyHost != null) {
				_proxyHost = proxyHost;
				_proxyPort = proxyPort;
			}
			if (proxyAuth != null) {
				_proxyAuth = proxyAuth;
			}
		}
	}

	/**
	 * Applies the protocol named after the listen port. Names are matched ignoring case, and an
	 * unknown name leaves _inboundProtocol at TCP without any error.
	 */
	private void setupInboundProtocols(String protocol, CommandLine cl)
			throws ConfigurationException {
		if (protocol.equalsIgnoreCase("ssl")) {
			_inboundProtocol = SSL;
			// サーバ用KeyStoreの解析
			if (cl.hasOption(SERVER_KEYSTORE)) {
				// A keystore is optional for ssl. When one is given it must exist and needs
				// -sspass, while the key password falls back to the store password.
				File keystore = new File(cl.getOptionValue(SERVER_KEYSTORE));
				if (!keystore.exists()) {
					throw new ConfigurationException(L10N.getString(
							"keyStoreDoesNotExsistError", keystore.getName()));
				}
				_server_keystore = keystore;

				// サーバ用KeyStoreのパスワード解析
				if (!cl.hasOption(SERVER_STOREPASS)) {
					throw new ConfigurationException(L10N.getString(
							"needKeyPassOptionError", new String[] {
									SERVER_KEYSTORE, SERVER_STOREPASS }));
				}
				String password = cl.getOptionValue(SERVER_STOREPASS);
				_server_storepass = password.toCharArray();

				// サーバ用鍵パスワードの解析
				if (cl.hasOption(SERVER_KEYPASS)) {
					String keyPassword = cl.getOptionValue(SERVER_KEYPASS);
					_server_keypass = keyPassword.toCharArray();
				} else {
					// This shares the array rather than copying it.
					_server_keypass = _server_storepass;
				}
			}
			// This flag is read whether or not a keystore was given.
			if (cl.hasOption(SERVER_NEED_CLIENTAUTH)) {
				_need_clientauth = true;
			}
		} else if (protocol.equalsIgnoreCase("http")) {
			String[] add = null;
			String[] del = null;
			// Either the add list -i or the delete list -I is enough; HTTP is set only once at
			// least one of them is present.
			if (cl.hasOption(HTTP_INBOUND)) {
				add = cl.getOptionValues(HTTP_INBOUND);
				_inboundHttpHeaders = add;
			}
			if (cl.hasOption(DEL_HTTP_INBOUND)) {
				del = cl.getOptionValues(DEL_HTTP_INBOUND);
				_delInboundHttpHeaders = del;
			}
			if (add == null && del == null) {
				throw new ConfigurationException(L10N.getString(
						"needOptionsForInboundHttpProtocolError",
						new String[] { HTTP_INBOUND, DEL_HTTP_INBOUND }));
			}
			_inboundProtocol = HTTP;
		} else if (protocol.equalsIgnoreCase("gzip")) {
			_inboundProtocol = GZIP;
		} else if (protocol.equalsIgnoreCase("dump")) {
			_inboundProtocol = DUMP;
			// getDumpFormat returns -2 for an unknown name, and it is called a second time to get
			// the code to store.
			if (cl.hasOption(DUMP_FORMAT)) {
				String s = cl.getOptionValue(DUMP_FORMAT);
				if (getDumpFormat(s) == -2) {
					throw new ConfigurationException(L10N.getString(
							"nonSupportedDumpFormatError", s));
				} else {
					_dumpFormat = getDumpFormat(s);
				}
			}
			// The path must already exist, and it is stored as given.
			if (cl.hasOption(DUMP_LOG_DIR)) {
				String s = cl.getOptionValue(DUMP_LOG_DIR);
				File dir = new File(s);
				if (!dir.exists()) {
					throw new ConfigurationException(L10N.getString(
							"notExsistsDumpLogDir", s));
				}
				_dumplog = s;
			}
		}
	}

	/**
	 * Mirrors setupInboundProtocols for the forwarding side. It uses the client keystore options
	 * -cs, -cspass, -ckpass and -igauth, and the header options -o and -O.
	 */
	private void setupOutboundProtocols(String protocol, CommandLine cl)
			throws ConfigurationException {
		if (protocol.equalsIgnoreCase("ssl")) {
			_outboundProtocol = SSL;
			// クライアント用KeyStoreの解析
			if (cl.hasOption(CLIENT_KEYSTORE)) {
				File keystore = new File(cl.getOptionValue(CLIENT_KEYSTORE));
				if (!keystore.exists()) {
					throw new ConfigurationException(L10N.getString(
							"keyStoreDoesNotExsistError", keystore.getName()));
				}
				_client_keystore = keystore;

				// クライアント用KeyStoreのパスワード解析
				if (!cl.hasOption(CLIENT_STOREPASS)) {
					throw new ConfigurationException(L10N.getString(
							"needKeyPassOptionError", new String[] {
									CLIENT_KEYSTORE, CLIENT_STOREPASS }));
				}
				String password = cl.getOptionValue(CLIENT_STOREPASS);
				_client_storepass = password.toCharArray();

				// クライアント用鍵パスワードの解析
				if (cl.hasOption(CLIENT_KEYPASS)) {
					String keyPassword = cl.getOptionValue(CLIENT_KEYPASS);
					_client_keypass = keyPassword.toCharArray();
				} else {
					// This shares the array rather than copying it.
					_client_keypass = _client_storepass;
				}
			}
			if (cl.hasOption(CLIENT_IGNORE_SERVERAUTH)) {
				_ignore_serverauth = true;
			}
		} else if (protocol.equalsIgnoreCase("http")) {
			String[] add = null;
			String[] del = null;
			if (cl.hasOption(HTTP_OUTBOUND)) {
				add = cl.getOptionValues(HTTP_OUTBOUND);
				_outboundHttpHeaders = add;
			}
			if (cl.hasOption(DEL_HTTP_OUTBOUND)) {
				del = cl.getOptionValues(DEL_HTTP_OUTBOUND);
				_delOutboundHttpHeaders = del;
			}
			if (add == null && del == null) {
				throw new ConfigurationException(L10N.getString(
						"needOptionsForOutboundHttpProtocolError",
						new String[] { HTTP_OUTBOUND, DEL_HTTP_OUTBOUND }));
			}
			_outboundProtocol = HTTP;
		} else if (protocol.equalsIgnoreCase("gzip")) {
			_outboundProtocol = GZIP;
		} else if (protocol.equalsIgnoreCase("dump")) {
			// Writes the same shared _dumpFormat and _dumplog fields as the inbound dump branch,
			// so the later call wins if the values differ.
			_outboundProtocol = DUMP;
			if (cl.hasOption(DUMP_FORMAT)) {
				String s = cl.getOptionValue(DUMP_FORMAT);
				if (getDumpFormat(s) == -2) {
					throw new ConfigurationException(L10N.getString(
							"nonSupportedDumpFormatError", s));
				} else {
					_dumpFormat = getDumpFormat(s);
				}
			}
			if (cl.hasOption(DUMP_LOG_DIR)) {
				String s = cl.getOptionValue(DUMP_LOG_DIR);
				File dir = new File(s);
				if (!dir.exists()) {
					throw new ConfigurationException(L10N.getString(
							"notExsistsDumpLogDir", s));
				}
				_dumplog = s;
			}
		}
	}

	/**
	 * The codes are the EncodeOutputStream formats BYTE, BASE64 and HEX, and these become
	 * _dumpFormat. Unknown names return -2. The initial -1 is never returned because every
	 * matching branch overwrites it.
	 */
	private static int getDumpFormat(String str) {
		int type = -1;
		// Names match ignoring case, so "HEX" and "hex" both give EncodeOutputStream.HEX.
		if (str.equalsIgnoreCase("byte")) {
			type = EncodeOutputStream.BYTE;
		} else if (str.equalsIgnoreCase("hex")) {
			type = EncodeOutputStream.HEX;
		} else if (str.equalsIgnoreCase("base64")) {
			type = EncodeOutputStream.BASE64;
		} else {
			return -2;
		}
		return type;
	}

	/**
	 * コマンドオプションを構築します
	 * 
	 * @return 構築したオプション
	 */
	@SuppressWarnings("static-access")
	public static Options buildOptions() {
		// A new Options object is built on each call, and setup builds one for each parse.
		Options options = new Options();

		buildCommonOptions(options);
		buildProtocolOptions(options);

		return options;
	}

	@SuppressWarnings("static-access")
	private static Options buildCommonOptions(Options options) {

		// OptionBuilder keeps its settings in static fields until create, which builds the option
		// from them and resets them. Each block must therefore end with create before the next
		// block begins, and calls from two threads at once would interleave.
		OptionBuilder.hasArg(true);
		OptionBuilder.isRequired(false);
		OptionBuilder.withArgName("HOSTNAME:PORT");
		OptionBuilder.withLongOpt("proxy");
		OptionBuilder.withDescription(L10N.getString("proxyDescription"));
		options.addOption(OptionBuilder.create(PROXY));

		// hasArgs without a count lets -a take any number of values.
		OptionBuilder.hasArgs();
		OptionBuilder.isRequired(false);
		OptionBuilder.withArgName("ADDRESSES");
		OptionBuilder.withLongOpt("allow-addresses");
		OptionBuilder.withDescription(L10N
				.getString("allowAddressListDescription"));
		options.addOption(OptionBuilder.create(ALLOW_ADDRESSES));

		OptionBuilder.hasArg(true);
		OptionBuilder.isRequired(false);
		OptionBuilder.withArgName("INTEGER");
		OptionBuilder.withLongOpt("max-queue-length");
		OptionBuilder.withDescription(L10N.getString("maxQueueLengthDescription"));
		options.addOption(OptionBuilder.create(QUEUE_LENGTH));

		OptionBuilder.hasArg(true);
		OptionBuilder.isRequired(false);
		OptionBuilder.withArgName("INTEGER");
		OptionBuilder.withLongOpt("initial-threads");
		OptionBuilder.withDescription(L10N.getString("initialThreadsDescription"));
		options.addOption(OptionBuilder.create(INIT_THREADS));

		OptionBuilder.hasArg(true);
		OptionBuilder.isRequired(false);
		OptionBuilder.withArgName("INTEGER");
		OptionBuilder.withLongOpt("gain-threads");
		OptionBuilder.withDescription(L10N.getString("gainThreadsDescription"));
		options.addOption(OptionBuilder.create(GAIN_THREADS));

		OptionBuilder.hasArg(true);
		OptionBuilder.isRequired(false);
		OptionBuilder.withArgName("INTEGER");
		OptionBuilder.withLongOpt("max-threads");
		OptionBuilder.withDescription(L10N.getString("maxThreadsDescription"));
		options.addOption(OptionBuilder.create(MAX_THREADS));

		OptionBuilder.hasArg(true);
		OptionBuilder.isRequired(false);
		OptionBuilder.withArgName("USERNAME:PASSWORD");
		OptionBuilder.withLongOpt("proxy-authorization");
		OptionBuilder.withDescription(L10N.getString("proxyAuthDescription"));
		options.addOption(OptionBuilder.create(PROXYAUTH));

		return options;
	}

	@SuppressWarnings("static-access")
	private static Options buildProtocolOptions(Options options) {
		// The header options take any number of values, which become the arrays read by the http
		// protocol branches.
		OptionBuilder.hasArgs();
		OptionBuilder.isRequired(false);
		OptionBuilder.withArgName("STRINGS");
		OptionBuilder.withLongOpt("http-outbound");
		OptionBuilder.withDescription(L10N.getString("outboundHttpHeaderDescription"));
		options.addOption(OptionBuilder.create(HTTP_OUTBOUND));

		OptionBuilder.hasArgs();
		OptionBuilder.isRequired(false);
		OptionBuilder.withArgName("STRINGS");
		OptionBuilder.withLongOpt("http-inbound");
		OptionBuilder.withDescription(L10N.getString("inboundHttpHeaderDescription"));
		options.addOption(OptionBuilder.create(HTTP_INBOUND));

		OptionBuilder.hasArgs();
		OptionBuilder.isRequired(false);
		OptionBuilder.withArgName("STRINGS");
		OptionBuilder.withLongOpt("delete-http-outbound");
		OptionBuilder.withDescription(L10N.getString("delOutboundHttpHeaderDescription"));
		options.addOption(OptionBuilder.create(DEL_HTTP_OUTBOUND));

		OptionBuilder.hasArgs();
		OptionBuilder.isRequired(false);
		OptionBuilder.withArgName("STRINGS");
		OptionBuilder.withLongOpt("delete-http-inbound");
		OptionBuilder.withDescription(L10N.getString("delInboundHttpHeaderDescription"));
		options.addOption(OptionBuilder.create(DEL_HTTP_INBOUND));

		OptionBuilder.hasArg(true);
		OptionBuilder.isRequired(false);
		OptionBuilder.withArgName("DIRECTORY");
		OptionBuilder.withLongOpt("dump-log-dir");
		OptionBuilder.withDescription(L10N.getString("dumplogDescription"));
		options.addOption(OptionBuilder.create(DUMP_LOG_DIR));

		// The argument name lists the names getDumpFormat accepts, and matching there ignores
		// case.
		OptionBuilder.hasArg(true);
		OptionBuilder.isRequired(false);
		OptionBuilder.withArgName("BYTE | HEX | BASE64");
		OptionBuilder.withLongOpt("dump-format");
		OptionBuilder.withDescription(L10N.getString("dumpDescription"));
		options.addOption(OptionBuilder.create(DUMP_FORMAT));

		OptionBuilder.hasArg(true);
		OptionBuilder.isRequired(false);
		OptionBuilder.withArgName("FILE");
		OptionBuilder.withLongOpt("server-keystore");
		OptionBuilder.withDescription(L10N.getString("sslServerKeyStoreDescription"));
		options.addOption(OptionBuilder.create(SERVER_KEYSTORE));

		OptionBuilder.hasArg(true);
		OptionBuilder.isRequired(false);
		OptionBuilder.withArgName("PASSWORD");
		OptionBuilder.withLongOpt("server-keystore-password");
		OptionBuilder.withDescription(L10N.getString("sslServerStorePassDescription"));
		options.addOption(OptionBuilder.create(SERVER_STOREPASS));

		OptionBuilder.hasArg(true);
		OptionBuilder.isRequired(false);
		OptionBuilder.withArgName("PASSWORD");
		OptionBuilder.withLongOpt("server-key-password");
		OptionBuilder.withDescription(L10N.getString("sslServerKeyPassDescription"));
		options.addOption(OptionBuilder.create(SERVER_KEYPASS));

		// Flags take no argument; setup checks only whether they are present.
		OptionBuilder.hasArg(false);
		OptionBuilder.isRequired(false);
		OptionBuilder.withLongOpt("server-need-client-authentication");
		OptionBuilder.withDescription(L10N.getString("sslServerNeedClientAuthDescription"));
		options.addOption(OptionBuilder.create(SERVER_NEED_CLIENTAUTH));

		OptionBuilder.hasArg(true);
		OptionBuilder.isRequired(false);
		OptionBuilder.withArgName("FILE");
		OptionBuilder.withLongOpt("client-keystore");
		OptionBuilder.withDescription(L10N.getString("sslClientKeyStoreDescription"));
		options.addOption(OptionBuilder.create(CLIENT_KEYSTORE));

		OptionBuilder.hasArg(true);
		OptionBuilder.isRequired(false);
		OptionBuilder.withArgName("PASSWORD");
		OptionBuilder.withLongOpt("client-keystore-password");
		OptionBuilder.withDescription(L10N.getString("sslClientStorePassDescription"));
		options.addOption(OptionBuilder.create(CLIENT_STOREPASS));

		OptionBuilder.hasArg(true);
		OptionBuilder.isRequired(false);
		OptionBuilder.withArgName("PASSWORD");
		OptionBuilder.withLongOpt("client-key-password");
		OptionBuilder.withDescription(L10N.getString("sslClientKeyPassDescription"));
		options.addOption(OptionBuilder.create(CLIENT_KEYPASS));

		OptionBuilder.hasArg(false);
		OptionBuilder.isRequired(false);
		OptionBuilder.withLongOpt("client-ignore-server-authentication");
		OptionBuilder.withDescription(L10N.getString("sslClientIgnoreServerAuthDescription"));
		options.addOption(OptionBuilder.create(CLIENT_IGNORE_SERVERAUTH));

		return options;
	}

}
