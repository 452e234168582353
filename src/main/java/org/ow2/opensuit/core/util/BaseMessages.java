package org.ow2.opensuit.core.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * The framework's localized messages (BaseMessages.properties).
 */
public class BaseMessages {

	// Return a message
	public static String getMessage(Locale iLocale, String iKey) {
		// Throws MissingResourceException when the bundle or the key is absent; there is no
		// fallback text.
		return ResourceBundle.getBundle(BaseMessages.class.getName(), iLocale).getString(iKey);
	}

	// Return a message formatted with arguments
	public static String getMessage(Locale iLocale, String iKey, Object[] iArgs) {
		// For example, pattern '{0} rows' with arguments {12} gives '12 rows'.
		return new MessageFormat(getMessage(iLocale, iKey), iLocale).format(iArgs);
	}
}
