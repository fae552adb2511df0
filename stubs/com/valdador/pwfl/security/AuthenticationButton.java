// Stand-in for the platform's login button definition.
package com.valdador.pwfl.security;

import java.util.Map;

@lombok.Value
@lombok.Builder
public class AuthenticationButton {
	String name;
	SSORedirectType redirectType;
	String url;
	Map<String, String> postParameters;
	Map<String, String> styles;
}
