package auth;

/**
 * Supplies the Authorization header of the back-end calls, or null when signed out.
 */
public interface AuthProvider {
    String getAuthToken();
}
