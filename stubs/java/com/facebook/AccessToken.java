// Stand-in for com.facebook.AccessToken (Facebook Login). The login service is not rebuilt here: the token
// carries the account that answered the login intent (see LoginManager), which the graph "me" request returns.
package com.facebook;

public final class AccessToken {
    final String userId;
    final String name;
    final String email;

    public AccessToken(String userId, String name, String email) {
        this.userId = userId;
        this.name = name;
        this.email = email;
    }
}
