package cm.bound.configuration;

import cm.bound.configuration.options.BasicOption;
import cm.bound.configuration.options.Option;

import java.util.ArrayList;
import java.util.List;

/**
 * <b>Constraint Manager</b>
 * <p>Holds the configuration built from the command line.</p>
 *
 */
public class Configuration {
    private BasicOption _basicOp;
    private ArrayList _ops = new ArrayList();
    /**
     * Created eagerly and never replaced, so every caller shares one instance, and options added
     * by earlier builds stay in the list.
     */
    private static Configuration _config = new Configuration();

    /**
     * Default private constructor.
     *
     */
    private Configuration() {
    }

    /**
     * Gets the configuration instance for this Constraint Manager instance.
     *
     * @return A configuration instance.
     */
    public static Configuration getInstance() {
        return _config;
    }

    /**
     * Gets all the basic properties for this Configuration.
     *
     * @return A BasicOption instance.
     * @see BasicOption
     */
    public BasicOption getBasicOption() {
        return _basicOp;
    }

    /**
     * Sets the basic configuration for this configuration.
     *
     * @param globalOp A BasicOption
     */
    public void setBasicOption(BasicOption globalOp) {
        this._basicOp = globalOp;
    }

    /**
     * Gets all the options specified for this configuration.
     *
     * @return a List of options.
     */
    public List getOptions() {
        // Returns the internal list itself, so changes made by callers are seen by this
        // configuration.
        return _ops;
    }

    /**
     * Adds a new option to this configuration. This method is invoked from the
     * ConfigurationBuilder.buildConfiguration method.
     *
     * @param op An option.
     */
    public void addOption(Option op) {
        // Appends without checking for duplicates or null; order follows the command line.
        _ops.add(op);
    }
}
