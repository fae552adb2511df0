/*
 * Exercises the WAC authenticator bean from the stub Platform, started on a fresh temporary
 * configuration folder with two system properties set. One test decodes the SAML AuthnRequest
 * carried by the login button. The other stores a test certificate in the plug-in configuration,
 * then signs a SAML response with the matching private key. It checks that only the untouched
 * signed response signs the user in.
 */
package com.valdador.wac.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.valdador.plugin.pluginconfigurationmanager.configuration.definition.file.service.ConfigurationFileService;
import com.valdador.pwfl.Platform;
import com.valdador.pwfl.security.AuthenticationButton;
import com.valdador.pwfl.security.AuthenticationResult;
import com.valdador.pwfl.security.SSORedirectType;
import com.valdador.wac.authenticator.configuration.RewriteConfigurationUpgradeChange;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.security.KeyStore;
import java.util.Base64;
import java.util.List;

import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WacAuthenticatorTest {

	/**
	 * Expected both as the request's AssertionConsumerServiceURL attribute and as its Issuer text.
	 */
	private static final String CONSUMER_URL = "http://localhost:8080/login";
	/**
	 * SAML 2.0 assertion namespace, used to find Issuer in the request and declared on the signed
	 * Assertion.
	 */
	private static final String ASSERTION = "urn:oasis:names:tc:SAML:2.0:assertion";

	/**
	 * A new folder per test is the configuration root for Platform and, in the second test, for
	 * the ConfigurationFileService that saves the certificate.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private WacAuthenticator authenticator;

	@Before
	public void start() throws Exception {
		// Set before Platform.start so the values are present when the context builds the
		// authenticator; the button assertions below expect exactly these URLs.
		System.setProperty("SingleSignURL", "http://localhost:8081/sso");
		System.setProperty("AssertionConsumerServiceURL", CONSUMER_URL);
		authenticator = Platform.start(folder.getRoot().toPath()).getBean(WacAuthenticator.class);
	}

	@Test
	public void buttonPostsAuthnRequestToProvider() throws Exception {
		AuthenticationButton button = authenticator.authenticationButtonDefinition();
		assertEquals("Log in with WAC", button.getName());
		assertEquals(SSORedirectType.POST, button.getRedirectType());
		assertEquals("http://localhost:8081/sso", button.getUrl());
		// The SAMLRequest POST parameter holds Base64 of the request XML; parsing is
		// namespace-aware so the namespace URI and local name can be compared.
		Element request = parse(Base64.getDecoder().decode(button.getPostParameters().get("SAMLRequest"))).getDocumentElement();
		assertEquals("urn:oasis:names:tc:SAML:2.0:protocol:AuthnRequest", request.getNamespaceURI() + ":" + request.getLocalName());
		assertEquals(CONSUMER_URL, request.getAttribute("AssertionConsumerServiceURL"));
		assertEquals(CONSUMER_URL, request.getElementsByTagNameNS(ASSERTION, "Issuer").item(0).getTextContent());
		// IssueInstant must be UTC to whole seconds with a trailing Z, shaped yyyy-MM-ddTHH:mm:ssZ
		// with no fraction or offset.
		assertTrue(request.getAttribute("IssueInstant").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ"));
		// A second button must carry a different request ID, so IDs are not reused between
		// requests.
		assertNotEquals(request.getAttribute("ID"), parse(Base64.getDecoder().decode(authenticator.authenticationButtonDefinition()
				.getPostParameters().get("SAMLRequest"))).getDocumentElement().getAttribute("ID"));
	}

	@Test
	public void signsInOnlyWithResponseSignedByConfiguredCertificate() throws Exception {
		// The test.p12 resource holds, under alias "test" and password "changeit", both the
		// certificate to trust and the private key that signs.
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(getClass().getResourceAsStream("/test.p12"), "changeit".toCharArray());
		String certificate = Base64.getEncoder().encodeToString(keyStore.getCertificate("test").getEncoded());
		// Writes <c><X509Certificate>Base64 DER</X509Certificate></c> under plug-in key
		// wac-authenticator and the upgrade change's file id, replacing any seeded file.
		new ConfigurationFileService(folder.getRoot().toPath()).saveFile("wac-authenticator",
				RewriteConfigurationUpgradeChange.CONF_PLUGIN_CONF_FILE_ID,
				new ByteArrayInputStream(("<c><X509Certificate>" + certificate + "</X509Certificate></c>").getBytes()));

		Document response = parse(("<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\"><saml:Assertion xmlns:saml=\""
				+ ASSERTION + "\" ID=\"a1\"><saml:Subject><saml:NameID>jan.kowalski</saml:NameID></saml:Subject></saml:Assertion></samlp:Response>").getBytes());
		// The string has no whitespace between tags, so the first child of Response is the
		// Assertion element.
		Element assertion = (Element) response.getDocumentElement().getFirstChild();
		// Marking ID as an XML ID lets the "#a1" reference resolve while signing.
		assertion.setIdAttribute("ID", true);
		XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
		// Enveloped signature appended inside the Assertion: exclusive canonicalization,
		// RSA-SHA256 and a SHA-256 digest, with the enveloped transform leaving the Signature out
		// of its own digest.
		factory.newXMLSignature(factory.newSignedInfo(
				factory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (XMLStructure) null),
				factory.newSignatureMethod(SignatureMethod.RSA_SHA256, null),
				List.of(factory.newReference("#a1", factory.newDigestMethod(DigestMethod.SHA256, null),
						List.of(factory.newTransform(Transform.ENVELOPED, (XMLStructure) null)), null, null))), null)
				.sign(new DOMSignContext(keyStore.getKey("test", "changeit".toCharArray()), assertion));

		// Serialised to text because post() Base64-encodes a string.
		StringWriter xml = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(response), new StreamResult(xml));
		// The unaltered signed response yields the NameID as user name.
		assertEquals(new AuthenticationResult(true, "jan.kowalski"), authenticator.authenticate(post(xml.toString())));
		// Swapping the NameID after signing changes the digest, so sign-in fails with no user.
		assertEquals(new AuthenticationResult(false, null), authenticator.authenticate(post(xml.toString().replace("jan.kowalski", "admin"))));
		// A request with no SAMLResponse parameter also fails rather than throwing.
		assertEquals(new AuthenticationResult(false, null), authenticator.authenticate(new MockHttpServletRequest("POST", "/")));
	}

	/**
	 * Without namespace awareness, getNamespaceURI, getLocalName and getElementsByTagNameNS would
	 * not match the namespaced elements these tests look up.
	 */
	private static Document parse(byte[] xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
	}

	/**
	 * Sends the response as a Base64 SAMLResponse form parameter on a POST, as the HTTP-POST
	 * binding carries it.
	 */
	private static MockHttpServletRequest post(String response) {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/");
		request.addParameter("SAMLResponse", Base64.getEncoder().encodeToString(response.getBytes()));
		return request;
	}
}
