package cm.bound.configuration.options;

import cm.bound.Version;
import cm.utils.L10N;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * <b>Constraint Manager</b>
 * <p>Basic options of the Constraint Manager.</p>
 *
 */
public class BasicOption {
    private final static L10N L10N =
            new L10N("cm.bound.configuration.options.BasicOption");

    private final static String HELP = "h";
    private final static String EXAMPLE = "e";
    private final static String VERSION = "v";
    private final static String SYSTEM_LOG = "syslog";
    private final static String ACCESS_LOG = "aclog";
    private final static String VERBOSE = "verbose";
    private final static String ADMINPORT = "aport";
    private final static String _version = Version.getVersion();
    private final static String _copyright = Version.getCopyright();

    /**
     * These defaults are kept when setup is never called or the option is absent; the admin port
     * stays 0.
     */
    private String _syslog = "system.log";
    private String _accesslog = "access.log";
    private boolean _verbose = false;
    private int _adminport;

    /** Sets up all the basic configuration.
     * @param args the arguments given to this Constraint Manager,
     *             using the command line interface.
     * @throws ParseException if there is some serious problem while
     *                        parsing the commands.
     */
    public void setup(String args[]) throws ParseException {
        // Short names are whole words (-syslog, -aclog, -verbose, -aport), and BasicParser does
        // not split them into single letters.
        CommandLineParser parser = new BasicParser();
        // A missing value after -syslog, -aclog or -aport raises MissingArgumentException; an
        // unknown option raises UnrecognizedOptionException.
        CommandLine cl = parser.parse(buildOptions(), args);

        if (cl.hasOption(SYSTEM_LOG)) {
            _syslog = cl.getOptionValue(SYSTEM_LOG);
        }

        if (cl.hasOption(ACCESS_LOG)) {
            _accesslog = cl.getOptionValue(ACCESS_LOG);
        }

        // Verbose can only be switched on; a second setup on this instance never turns it off.
        if (cl.hasOption(VERBOSE)) {
            _verbose = true;
        }

        if (cl.hasOption(ADMINPORT)) {
            // No range check: negative or out-of-range ports are kept, and a non-numeric value
            // throws NumberFormatException.
            _adminport = Integer.parseInt(cl.getOptionValue(ADMINPORT));
        }
    }

    /**
     * Gets the system log file name.
     *
     * @return the system log file name.
     */
    public String getSystemLog() {
        return _syslog;
    }

    /**
     * Gets the access log file name.
     *
     * @return the access log file name.
     */
    public String getAccessLog() {
        return _accesslog;
    }

    /**
     * If the "verbose" mode is activated for this Constraint Manager instance.
     *
     * @return true if the verbose mode have been selected.
     */
    public boolean isVerbose() {
        return _verbose;
    }

    /**
     * Gets the administator port for this Constraint Manager instance.
     *
     * @return the adminitrator port for this Constraint Manager instance.
     */
    public int getAdminPort() {
        return _adminport;
    }

    /**
     * Gets the version of this Constraint Manager.
     *
     * @return the version of this Constraint Manager.
     */
    public static String getVersion() {
        return _version;
    }

    /**
     * Gets the copyright notice for this Constraint Manager.
     *
     * @return the copyright notice for this Constraint Manager.
     */
    public static String getCopyright() {
        return _copyright;
    }

    /**
     * Builds the basic options for this Constraint Manager.
     *
     * @return The basic Options instance for this Constraint Manager.
     */
    public static Options buildOptions() {
        // OptionBuilder keeps its settings in static fields that create() resets. Each option's
        // calls must stay together, and this method must not run concurrently.
        Options options = new Options();

        // the help option
        OptionBuilder.hasArg(false);
        // Help, example and version are handled by ConfigurationBuilder before parsing. They are
        // declared here so the help text lists them.
        OptionBuilder.isRequired(false);
        OptionBuilder.withLongOpt("help");
        OptionBuilder.withDescription(L10N.getString("helpDescription"));
        options.addOption(OptionBuilder.create(HELP));

        // the example option
        OptionBuilder.hasArg(false);
        OptionBuilder.isRequired(false);
        OptionBuilder.withLongOpt("example");
        OptionBuilder.withDescription(L10N.getString("exampleDescription"));
        options.addOption(OptionBuilder.create(EXAMPLE));

        // the version option
        OptionBuilder.hasArg(false);
        OptionBuilder.isRequired(false);
        OptionBuilder.withLongOpt("version");
        OptionBuilder.withDescription(L10N.getString("versionDescription"));
        options.addOption(OptionBuilder.create(VERSION));

        // the system log option
        OptionBuilder.hasArg(true);
        OptionBuilder.isRequired(false);
        OptionBuilder.withArgName("FILE");
        OptionBuilder.withLongOpt("system-log");
        OptionBuilder.withDescription(L10N.getString("syslogDescription"));
        options.addOption(OptionBuilder.create(SYSTEM_LOG));

        // the access log option
        OptionBuilder.hasArg(true);
        OptionBuilder.isRequired(false);
        OptionBuilder.withArgName("FILE");
        OptionBuilder.withLongOpt("access-log");
        OptionBuilder.withDescription(L10N.getString("accesslogDescription"));
        options.addOption(OptionBuilder.create(ACCESS_LOG));

        // the verbose option
        OptionBuilder.hasArg(false);
        OptionBuilder.isRequired(false);
        OptionBuilder.withLongOpt("verbose-mode");
        OptionBuilder.withDescription(L10N.getString("verboseDescription"));
        options.addOption(OptionBuilder.create(VERBOSE));

        // the admin port option
        OptionBuilder.hasArg(true);
        // No option is required, so parsing never raises MissingOptionException.
        OptionBuilder.isRequired(false);
        OptionBuilder.withArgName("PORT");
        OptionBuilder.withLongOpt("admin-port");
        OptionBuilder.withDescription(L10N.getString("adminPortDescription"));
        options.addOption(OptionBuilder.create(ADMINPORT));

        return options;
    }
}
