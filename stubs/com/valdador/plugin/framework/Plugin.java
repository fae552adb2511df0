// Stand-in for the platform's plug-in handle, created by the platform with the plug-in's key.
package com.valdador.plugin.framework;

@lombok.Value
public class Plugin {
	String key;
}
