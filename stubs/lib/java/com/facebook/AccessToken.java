/*
 * Stand-in for the Facebook SDK's com.facebook.AccessToken (sign-in service): the token that a
 * login hands over.
 */
package com.facebook;

public class AccessToken {

    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
