/*
 * Loads a resource bundle for a base name and locale, then returns its strings after two rewrites:
 * placeholders of the form {digits} are filled from a caller-supplied array, and each LF is
 * replaced with the platform line separator.
 */
package cm.utils;

import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Localization support
 *
 */
public class L10N {
	private static final Pattern _replace;
	private static final Pattern _separator;
	private static final String _LINE_SEP;
	private ResourceBundle _resource;
	
	static {
		_replace = Pattern.compile("\\{[0-9]+\\}");
		_separator = Pattern.compile("\\n");
		_LINE_SEP = System.getProperty("line.separator");
	}
	public L10N(String location) {
		this(location, Locale.getDefault());
	}
	public L10N(String location, Locale locale) {
		_resource = PropertyResourceBundle.getBundle(location, locale);		
	}
	public String getString(String key) {
		// A null array skips placeholder substitution, so any {n} text stays as it is.
		String[] dummy = null;
		return getString(key, dummy);
	}
	public String getString(String key, String replace) {
		String[] replaces = {replace};
		return getString(key, replaces);
	}
	public String getString(String key, String[] replaces) {
		String ret = _resource.getString(key);
		if (replaces != null) {
			Matcher matcher = _replace.matcher(ret);
			StringBuffer sb = new StringBuffer();
			// Placeholders are filled by order of appearance, not by the number inside the braces:
			// "{1} of {0}" with {"a","b"} becomes "a of b". The loop ends when either placeholders
			// or values run out; leftover placeholders stay as text and extra values are ignored.
			for (int i = 0; (matcher.find() && i < replaces.length); i++) {
				// quoteReplacement keeps any $ or \ in a value literal.
				matcher.appendReplacement(sb, Matcher.quoteReplacement(replaces[i]));
			}
			ret = matcher.appendTail(sb).toString();
		}
		// replace multiple lines
		StringBuffer sb = new StringBuffer();
		Matcher matcher = _separator.matcher(ret);
		while (matcher.find()) {
			matcher.appendReplacement(sb, _LINE_SEP);
		}
		ret = matcher.appendTail(sb).toString();
		
		return ret;
	}
}
