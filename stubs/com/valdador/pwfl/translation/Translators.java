// Stand-in for the platform's translator registry.
package com.valdador.pwfl.translation;

public class Translators {

	public static Translator get(Class<?> owner) {
		return new Translator(owner.getClassLoader());
	}
}
