package login;

/** How the user signed in, kept with the session. */
public enum LoginProvider {
    EMAIL, GOOGLE, APPLE
}
