// Stand-in for the platform's sign-in result.
package com.valdador.pwfl.security;

@lombok.Value
public class AuthenticationResult {
	boolean authenticated;
	String userName;
}
