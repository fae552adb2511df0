// Stand-in for the platform's translator: the "messages" bundle of a plug-in's class loader.
package com.valdador.pwfl.translation;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class Translator {

	private final ClassLoader classLoader;

	public String getMessage(String key, Object... args) {
		try {
			return MessageFormat.format(ResourceBundle.getBundle("messages", Locale.getDefault(), classLoader).getString(key), args);
		} catch (MissingResourceException e) {
			return key;
		}
	}
}
