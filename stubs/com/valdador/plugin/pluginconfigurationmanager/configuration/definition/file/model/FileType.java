// Stand-in for the platform's configuration file type.
package com.valdador.plugin.pluginconfigurationmanager.configuration.definition.file.model;

public enum FileType {
	XML
}
