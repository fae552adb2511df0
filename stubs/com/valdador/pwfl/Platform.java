// Stand-in for the host platform: loads the plug-in, runs its upgrade, shows its button.
package com.valdador.pwfl;

import com.valdador.plugin.framework.Plugin;
import com.valdador.plugin.pluginconfigurationmanager.configuration.definition.file.service.ConfigurationFileService;
import com.valdador.pwfl.security.Authenticator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;

import liquibase.Liquibase;
import liquibase.database.jvm.JdbcConnection;
import liquibase.resource.ClassLoaderResourceAccessor;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;

public class Platform {

	public static AnnotationConfigApplicationContext start(Path confDir) throws Exception {
		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
		context.registerBean(Plugin.class, "wac-authenticator");
		context.registerBean(ConfigurationFileService.class, confDir);
		context.scan("com.valdador.wac");
		context.refresh();
		try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:")) {
			new Liquibase("db/changelog.xml", new ClassLoaderResourceAccessor(), new JdbcConnection(connection)).update("");
		}
		return context;
	}

	public static void main(String[] args) throws Exception {
		for (Authenticator authenticator : start(Paths.get("conf")).getBeansOfType(Authenticator.class).values()) {
			System.out.println(authenticator.getName() + ": " + authenticator.authenticationButtonDefinition());
			if (args.length > 0) {
				MockHttpServletRequest request = new MockHttpServletRequest("POST", "/");
				request.addParameter("SAMLResponse", Files.readString(Paths.get(args[0])));
				System.out.println(authenticator.authenticate(request));
			}
		}
	}
}
