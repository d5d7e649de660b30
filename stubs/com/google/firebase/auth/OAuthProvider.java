package com.google.firebase.auth;

import java.util.List;

/**
 * Stand-in for Firebase Auth's OAuth provider (see FirebaseAuth). Scopes and parameters would go to
 * the provider's web sign-in; the stand-in's page needs only the provider id, so only that is kept.
 */
public class OAuthProvider {

    final String providerId;

    private OAuthProvider(String providerId) {
        this.providerId = providerId;
    }

    public static Builder newBuilder(String providerId) {
        return new Builder(providerId);
    }

    public static class Builder {

        private final String providerId;

        Builder(String providerId) {
            this.providerId = providerId;
        }

        public Builder setScopes(List<String> scopes) {
            return this;
        }

        public Builder addCustomParameter(String key, String value) {
            return this;
        }

        public OAuthProvider build() {
            return new OAuthProvider(providerId);
        }
    }
}
