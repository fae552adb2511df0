/*
 * A Liquibase custom task that makes sure the plugin's SSO configuration file exists, creating it
 * from a bundled classpath resource when it is missing. Liquibase, not Spring, creates this
 * object, so beans are fetched through the static WacSpringContext holder, which must already be
 * populated. An existing file is left untouched, so running the task again changes nothing. The
 * remaining interface methods do no work.
 */
package com.valdador.wac.authenticator.configuration;

import com.valdador.plugin.framework.Plugin;
import com.valdador.plugin.pluginconfigurationmanager.configuration.definition.file.model.FileType;
import com.valdador.plugin.pluginconfigurationmanager.configuration.definition.file.service.ConfigurationFileService;
import com.valdador.wac.authenticator.util.WacSpringContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import liquibase.change.custom.CustomTaskChange;
import liquibase.database.Database;
import liquibase.exception.SetupException;
import liquibase.exception.ValidationErrors;
import liquibase.resource.ResourceAccessor;

import lombok.SneakyThrows;

import org.apache.commons.io.IOUtils;

public class RewriteConfigurationUpgradeChange implements CustomTaskChange {

    /**
     * A classpath resource at the root whose text becomes the initial content of the new file.
     */
    public static final String CONF_SSO_OLD_FILE_NAME = "confSsoOldFile.xml";
    /**
     * The same id WacAuthenticator uses when it reads the certificate file.
     */
    public static final String CONF_PLUGIN_CONF_FILE_ID = "Konfiguracja SSO";

    @Override
    @SneakyThrows
    public void execute(Database database) {

        // If the holder has not been set yet, getInstance returns null and this call throws a
        // NullPointerException.
        ConfigurationFileService fileConfigurationService = WacSpringContext.getBean(ConfigurationFileService.class);

        Plugin plugin = WacSpringContext.getBean(Plugin.class);
        // Creating and saving happen only when the file is absent, so edits made to an existing
        // file survive later runs.
        if (!fileConfigurationService.doesFileExist(plugin.getKey(), CONF_PLUGIN_CONF_FILE_ID)) {
            fileConfigurationService.createFile(plugin.getKey(), CONF_PLUGIN_CONF_FILE_ID, FileType.XML);

            final String content = getOldConfigFileContent();
            fileConfigurationService.saveFile(plugin.getKey(), CONF_PLUGIN_CONF_FILE_ID,
                    new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
        }
    }

    private String getOldConfigFileContent() {
        // The leading slash resolves the name from the classpath root rather than from this
        // class's package.
        try (final InputStream is = getClass().getResourceAsStream("/" + CONF_SSO_OLD_FILE_NAME)) {
            return IOUtils.toString(is, StandardCharsets.UTF_8);
        } catch (IOException ex) {
            // do not care
        }
        // Reached only after an IOException, in which case the file is created and saved with
        // empty content.
        return "";
    }

    @Override
    public String getConfirmationMessage() {
        return null;
    }

    @Override
    public void setUp() throws SetupException {
        // Do nothing
    }

    @Override
    public void setFileOpener(ResourceAccessor resourceAccessor) {
        // Do nothing
    }

    @Override
    public ValidationErrors validate(Database database) {
        return null;
    }
}
