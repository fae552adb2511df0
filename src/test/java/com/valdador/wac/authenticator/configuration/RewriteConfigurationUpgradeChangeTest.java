/*
 * Starts the stub platform twice on one temporary root. The first start must create
 * wac-authenticator/Konfiguracja SSO holding the bundled confSsoOldFile.xml text. The second must
 * leave a file edited in between untouched, so seeding happens only while the file is absent.
 */
package com.valdador.wac.authenticator.configuration;

import static org.junit.Assert.assertEquals;

import com.valdador.pwfl.Platform;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RewriteConfigurationUpgradeChangeTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void seedsConfigurationFileOnceAndKeepsEditedOne() throws Exception {
		Path root = folder.getRoot().toPath(), file = root.resolve("wac-authenticator/Konfiguracja SSO");
		Platform.start(root).close();
		assertEquals(IOUtils.resourceToString("/confSsoOldFile.xml", StandardCharsets.UTF_8), Files.readString(file));

		Files.writeString(file, "<edited/>");
		Platform.start(root).close();
		assertEquals("<edited/>", Files.readString(file));
	}
}
