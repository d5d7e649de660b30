package com.google.firebase.auth;

/** Stand-in for Firebase Auth's Google provider (see FirebaseAuth); only the ID token is used. */
public class GoogleAuthProvider {

    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential("google.com", idToken);
    }
}
