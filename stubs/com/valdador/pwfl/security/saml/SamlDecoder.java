// Stand-in for the platform's SAML decoder: checks the signature with the configured certificate.
package com.valdador.pwfl.security.saml;

import java.io.ByteArrayInputStream;
import java.io.Reader;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.Objects;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class SamlDecoder {

	public static String decodeUserId(String samlResponse, Reader certificateReader) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Node certificateText = Objects.requireNonNull(factory.newDocumentBuilder().parse(new InputSource(certificateReader)).getElementsByTagNameNS("*", "X509Certificate").item(0), "No X509Certificate");
		PublicKey key = CertificateFactory.getInstance("X.509").generateCertificate(
				new ByteArrayInputStream(Base64.getMimeDecoder().decode(certificateText.getTextContent()))).getPublicKey();
		Document response = factory.newDocumentBuilder().parse(new ByteArrayInputStream(
				Base64.getMimeDecoder().decode(Objects.requireNonNull(samlResponse, "No SAMLResponse"))));
		Node signature = Objects.requireNonNull(response.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0), "Not signed");
		Element signed = (Element) signature.getParentNode();
		signed.setIdAttribute("ID", true);
		DOMValidateContext context = new DOMValidateContext(key, signature);
		if (!XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context)) {
			throw new SecurityException("Signature does not validate");
		}
		return Objects.requireNonNull(signed.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "NameID").item(0), "No NameID").getTextContent();
	}
}
