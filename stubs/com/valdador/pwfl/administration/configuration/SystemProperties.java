// Stand-in for the platform's system parameters: read from JVM system properties (-Dname=value).
package com.valdador.pwfl.administration.configuration;

public class SystemProperties {

	public static String getString(String name) {
		return System.getProperty(name);
	}
}
