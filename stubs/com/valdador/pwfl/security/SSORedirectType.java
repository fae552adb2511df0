// Stand-in for the platform's login button redirect type.
package com.valdador.pwfl.security;

public enum SSORedirectType {
	POST
}
