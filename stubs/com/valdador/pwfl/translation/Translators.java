// Stand-in for the platform's translators: the "messages" bundle of a plug-in's class loader.
package com.valdador.pwfl.translation;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Translators {

	public static Translator get(Class<?> owner) {
		return (key, args) -> {
			try {
				return MessageFormat.format(ResourceBundle.getBundle("messages", Locale.getDefault(), owner.getClassLoader()).getString(key), args);
			} catch (MissingResourceException e) {
				return key;
			}
		};
	}
}
