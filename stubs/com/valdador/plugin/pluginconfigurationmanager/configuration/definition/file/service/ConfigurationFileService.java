// Stand-in for the platform's configuration file store: <root>/<pluginKey>/<fileId> on disk.
package com.valdador.plugin.pluginconfigurationmanager.configuration.definition.file.service;

import com.valdador.plugin.pluginconfigurationmanager.configuration.definition.file.model.FileType;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

@lombok.RequiredArgsConstructor
public class ConfigurationFileService {

	private final Path root;

	private Path path(String pluginKey, String fileId) {
		return root.resolve(pluginKey).resolve(fileId);
	}

	public boolean doesFileExist(String pluginKey, String fileId) {
		return Files.exists(path(pluginKey, fileId));
	}

	public void createFile(String pluginKey, String fileId, FileType type) throws IOException {
		Files.createDirectories(root.resolve(pluginKey));
		Files.createFile(path(pluginKey, fileId));
	}

	public void saveFile(String pluginKey, String fileId, InputStream content) throws IOException {
		Files.copy(content, path(pluginKey, fileId), StandardCopyOption.REPLACE_EXISTING);
	}

	public InputStream readFile(String pluginKey, String fileId) throws IOException {
		return Files.newInputStream(path(pluginKey, fileId));
	}
}
