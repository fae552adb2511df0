// Stand-in for the platform's sign-in extension point.
package com.valdador.pwfl.security;

import javax.servlet.http.HttpServletRequest;

public interface Authenticator {

	String getName();

	AuthenticationResult authenticate(HttpServletRequest request);

	AuthenticationButton authenticationButtonDefinition();
}
