/*
 * Acts as a SAML single sign-on authenticator with two halves. authenticationButtonDefinition
 * builds a login button that POSTs a Base64 AuthnRequest to the identity provider URL.
 * authenticate later reads the SAMLResponse posted back and decodes the user id from it. Both URLs
 * are looked up in SystemProperties on each call. The certificate used for decoding comes from the
 * plugin configuration file that RewriteConfigurationUpgradeChange seeds under the same file id.
 */
package com.valdador.wac.authenticator;

import com.valdador.plugin.framework.Plugin;
import com.valdador.plugin.pluginconfigurationmanager.configuration.definition.file.service.ConfigurationFileService;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.security.AuthenticationButton;
import com.valdador.pwfl.security.AuthenticationResult;
import com.valdador.pwfl.security.Authenticator;
import com.valdador.pwfl.security.SSORedirectType;
import com.valdador.pwfl.security.saml.SamlDecoder;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.translation.Translators;
import com.valdador.wac.authenticator.configuration.RewriteConfigurationUpgradeChange;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class WacAuthenticator implements Authenticator {

	private static final Logger log = LoggerFactory.getLogger(WacAuthenticator.class);

	private static final String WAC_NAME = "WAC";

	/**
	 * These are property keys, not URLs; the first gives the button's target, the second is used
	 * both as the consumer URL and as the Issuer in the request.
	 */
	private static final String PROVIDER_SSO_URL = "SingleSignURL";
	private static final String ASSERTION_CONSUMER_SERVICE_URL = "AssertionConsumerServiceURL";

	private static final Translator translator = Translators.get(WacAuthenticator.class);

	@Autowired
	private ConfigurationFileService fileConfigurationService;

	@Autowired
	private Plugin plugin;

	@Override
	public String getName() {
		return WAC_NAME;
	}

	@Override
	public AuthenticationResult authenticate(HttpServletRequest request) {
		try {
			// Any exception thrown while reading the file or decoding the response lands in the
			// catch below, so a failed login yields a failed result instead of an exception.
			String userName = SamlDecoder.decodeUserId(request.getParameter("SAMLResponse"), getCertificateReader());
			return new AuthenticationResult(true, userName);
		} catch (Exception e) {
			log.error("Could not authenticate with WAC.");
			log.error(e.getMessage(), e);
			// A failed result carries no user name.
			return new AuthenticationResult(false, null);
		}
	}

	private Reader getCertificateReader() throws Exception {
		// The file is looked up by this plugin's key and the shared file id; its whole text is
		// buffered into a string so the stream can close here while the returned reader stays
		// usable.
		try (InputStream file = fileConfigurationService.readFile(plugin.getKey(), RewriteConfigurationUpgradeChange.CONF_PLUGIN_CONF_FILE_ID)) {
			return new StringReader(IOUtils.toString(file));
		}
	}

	@Override
	public AuthenticationButton authenticationButtonDefinition() {
		String providerSsoUrl = SystemProperties.getString(PROVIDER_SSO_URL);
		String buttonName = translator.getMessage("wac.authenticator.buttonName", "WAC");
		Map<String, String> postParameters = new HashMap<String, String>();
		// A new request is generated each time the button is defined, so every button carries a
		// fresh ID and timestamp.
		postParameters.put("SAMLRequest", generateSamlRequest());

        // With the POST redirect type, the entries of postParameters are submitted as form fields
        // to the SSO URL.
        return AuthenticationButton.builder()
                .name(buttonName)
                .redirectType(SSORedirectType.POST)
                .url(providerSsoUrl)
                .postParameters(postParameters)
                .styles(buttonStyles())
                .build();
	}

	/**
	 * The request is assembled as plain text; the consumer URL is inserted unchanged into both the
	 * attribute and the Issuer element.
	 */
	public String generateSamlRequest(){
		final String assertionConsumerServiceUrl = SystemProperties.getString(ASSERTION_CONSUMER_SERVICE_URL);

		StringBuilder samlRequest = new StringBuilder("<samlp:AuthnRequest");
		samlRequest.append(" AssertionConsumerServiceURL=\"" + assertionConsumerServiceUrl + "\"");
		// The underscore prefix keeps the ID from starting with a digit, which a UUID may do and
		// which an XML ID may not.
		samlRequest.append(" ID=\"_" + UUID.randomUUID() + "\"");
		samlRequest.append(" IssueInstant=\"" + nowDateAsISO() + "\"");
		samlRequest.append(" xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\"");
		samlRequest.append(" xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\">");
		samlRequest.append(" <saml:Issuer>" + assertionConsumerServiceUrl + "</saml:Issuer>");
		samlRequest.append(" </samlp:AuthnRequest>");

		// The XML bytes are only Base64-encoded, not deflated, which matches what the HTTP-POST
		// binding expects.
		return Base64.encodeBase64String(samlRequest.toString().getBytes());
	}

	private String nowDateAsISO() {
		TimeZone tz = TimeZone.getTimeZone("UTC");
		// A time of 14:05:30 UTC is written as T14:05:30Z.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		// The Z in the pattern is literal text, so the formatter must run in UTC; otherwise local
		// time would be printed with a Z suffix.
		df.setTimeZone(tz);
		return df.format(new Date());
	}

	/**
	 * The keys are CSS property names that are applied to the login button.
	 */
	private Map<String, String> buttonStyles() {
		Map<String, String> styles = new HashMap<>();
		styles.put("color", "white");
		styles.put("background", "linear-gradient(#007dc1,#0073b2)");
		styles.put("border-color", "#004b75");
		return styles;
	}
}
