package com.google.firebase.auth;

/** Stand-in for Firebase Auth's credential (see FirebaseAuth): a provider's ID token. */
public class AuthCredential {

    final String provider;
    final String idToken;

    AuthCredential(String provider, String idToken) {
        this.provider = provider;
        this.idToken = idToken;
    }
}
