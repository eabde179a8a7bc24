package cm.bound.configuration;

import cm.bound.configuration.options.BasicOption;
import cm.bound.configuration.options.Option;
import cm.utils.L10N;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;

import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.MissingArgumentException;
import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.UnrecognizedOptionException;

/**
 * <b>Constraint Manager</b>
 * <p>Builds the Constraint Manager configuration from the command line.</p>
 *
 */
public class ConfigurationBuilder {
    private final static L10N L10N =
            new L10N("cm.bound.configuration.ConfigurationBuilder");
    private final static HelpFormatter HF = new HelpFormatter();

    /**
     * Default private constructor.
     *
     */
    private ConfigurationBuilder() {
    }

    /**
     * Builds the Constraint Manager configuration.
     *
     * @param args the arguments given to this Constraint Manager,
     * using the command line interface.
     * @return a Configuration instance, or null if only the help, example
     * or version was requested.
     * @throws ConfigurationException if there is a problem reading this
     * configuration.
     */
    public static Configuration buildConfiguration(String[] args)
            throws ConfigurationException {
        // HACK To show the help message and example messages as soon as we read
        // the arguments.
        for (int i = 0; i < args.length; i++) {
            // Help, example and version win over every other argument wherever they appear. The
            // first one met decides, and null is returned so no configuration is built.
            if (args[i].equals("-h") || args[i].equals("--help")) {
                printHelp(true);
                return null;
            } else if (args[i].equals("-e") || args[i].equals("--example")) {
                printExample();
                return null;
            } else if (args[i].equals("-v") || args[i].equals("--version")) {
                System.out.println(BasicOption.getVersion());
                return null;
            }
        }

        Configuration config = Configuration.getInstance();

        ArrayList pending = new ArrayList();
        ArrayList ops = new ArrayList();

        for (int i = 0; i < args.length; i++) {
            // Arguments are split into groups. A new group starts only at a non-dash argument with
            // exactly three colon-separated fields. For example, -aport 9000 a:b:c -x y d:e:f
            // gives [-aport 9000], [a:b:c -x y] and [d:e:f]. Only the first group can start with a
            // dash.
            if (args[i].startsWith("-")) {
                pending.add(args[i]);
            } else {
                // checks if the relation property has 3 elements, if so the
                // pending property will be added to the options list and it'll
                // be clear to accept a new option.
                int check = args[i].split(":").length;
                if (!pending.isEmpty() && (check == 3)) {
                    ops.add(pending.toArray());
                    pending.clear();
                }
                pending.add(args[i]);
            }

            // adds the last group to the options list.
            if (i == (args.length - 1)) {
                ops.add(pending.toArray());
            }
        }

        // A non-numeric admin port throws NumberFormatException, which none of these handlers
        // catch.
        try {
            int size = ops.size();

            // building basics properties for this instance of the Constraint
            // Manager
            BasicOption basicOp = new BasicOption();

            // building custom configurations for this Constraint Manager
            for (int i = 0; i < size; i++) {
                Object[] group = (Object[]) ops.get(i);
                String arg[] = new String[group.length];
                for (int j = 0; j < arg.length; j++) {
                    arg[j] = (String) group[j];
                }

                // A leading dash marks the basic group; every other group becomes one Option.
                if (arg[0].startsWith("-")) {
                    basicOp.setup(arg);
                } else {
                    Option op = new Option();
                    op.setup(arg);
                    config.addOption(op);
                }
            }
            // Set even without a basic group, so the defaults apply.
            config.setBasicOption(basicOp);

            // Also false when an earlier build left options in the shared instance.
            if (config.getOptions().isEmpty()) {
                printHelp();
                throw new ConfigurationException(L10N.getString("noArgumentsError"));
            } else {
                return config;
            }
        } catch (MissingOptionException moe) {
            printHelp();
            throw new ConfigurationException(
                    L10N.getString("missingOptionError", moe.getMessage()));
        } catch (MissingArgumentException mae) {
            printHelp();
            throw new ConfigurationException(
                    L10N.getString("missingArgumentError", mae.getMessage()));
        } catch (UnrecognizedOptionException uoe) {
            printHelp();
            throw new ConfigurationException(
                    L10N.getString("unrecognizedOptionError", uoe.getMessage()));
        } catch (ParseException pe) {
            printHelp();
            throw new ConfigurationException(L10N.getString("parseError"), pe);
        } catch (IOException e) {
            throw new ConfigurationException(e);
        }
    }

    /**
     * Prints the help message for this Constraint Manager.
     *
     * @param example whether to ask the user to show the examples afterwards.
     */
    private static void printHelp(boolean example) {
        PrintWriter pw = new PrintWriter(System.out, true);

        HF.printUsage(pw, 100, L10N.getString("usageHeader1"));
        pw.println(L10N.getString("usageHeader2"));
        pw.println();
        pw.println(L10N.getString("usageHeader3"));

        Options options = BasicOption.buildOptions();
        HF.printOptions(pw, 100, options, 2, 5);

        pw.println();
        pw.println(L10N.getString("usageHeader4"));

        options = Option.buildOptions();
        HF.printOptions(pw, 100, options, 2, 5);

        pw.println();

        String replace[] = new String[2];
        replace[0] = BasicOption.getVersion();
        replace[1] = BasicOption.getCopyright();

        pw.println(L10N.getString("usageHeader5", replace));

        if (example) {
            pw.println(L10N.getString("askExample"));

            try {
                BufferedReader br =
                        new BufferedReader(new InputStreamReader(System.in));

                // End of input gives null and an empty line has no first char. Both throw and are
                // ignored, so no example is shown.
                String yes = br.readLine();

                if ((yes.charAt(0) == 'y') || (yes.charAt(0) == 'Y')) {
                    printExample();
                }

                // The reader is left open: closing it closes System.in, and when the program was
                // started with standard input closed, that descriptor is the JVM's own.
            } catch (Exception ignore) {
            }
        }
    }

    private static void printExample() {
        PrintWriter pw = new PrintWriter(System.out, true);

        // example 1
        pw.println();
        pw.println(L10N.getString("example1"));

        // example 2
        pw.println();
        pw.println(L10N.getString("example2"));

        // example 3
        pw.println();
        pw.println(L10N.getString("example3"));

        // example 4
        pw.println();
        pw.println(L10N.getString("example4"));

        // example 5
        pw.println();
        pw.println(L10N.getString("example5"));

        pw.println();
    }

    /**
     * Prints the help message for this Constraint Manager.
     *
     */
    private static void printHelp() {
        printHelp(false);
    }
}
