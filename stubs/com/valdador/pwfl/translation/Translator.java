// Stand-in for the platform's translator.
package com.valdador.pwfl.translation;

public interface Translator {

	String getMessage(String key, Object... args);
}
