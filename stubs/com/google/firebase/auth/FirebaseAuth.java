package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Firebase Auth (not served here): email/password and provider accounts and the signed-in
 * user are kept in memory for the life of the process; ID tokens come from backend.IdTokens. A provider's
 * sign-in page is answered by the system property named after it (-Dapple=EMAIL).
 */
public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private final List<FirebaseUser> accounts = new ArrayList<>();
    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        FirebaseUser user = findByEmail(email);
        if (user == null || user.password == null || !user.password.equals(password)) {
            return Tasks.forException(new FirebaseException("Wrong email or password"));
        }
        return signIn(user);
    }

    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (findByEmail(email) != null) {
            return Tasks.forException(new FirebaseException("The email address is already in use"));
        }
        FirebaseUser user = new FirebaseUser(UUID.randomUUID().toString(), email, null);
        user.password = password;
        accounts.add(user);
        return signIn(user);
    }

    /** A provider's ID token (a JWT) signs in the account of its subject, made on first use. */
    public synchronized Task<AuthResult> signInWithCredential(AuthCredential credential) {
        try {
            String payload = credential.idToken.split("\\.")[1];
            JSONObject claims = new JSONObject(new String(Base64.decode(payload, Base64.URL_SAFE), StandardCharsets.UTF_8));
            String uid = credential.provider + ":" + claims.getString("sub");
            for (FirebaseUser user : accounts) {
                if (user.getUid().equals(uid)) return signIn(user);
            }
            FirebaseUser user = new FirebaseUser(uid, claims.optString("email", null), claims.optString("name", null));
            accounts.add(user);
            return signIn(user);
        } catch (Exception e) {
            return Tasks.forException(new FirebaseException("Bad credential", e));
        }
    }

    /**
     * Stands for the provider's sign-in page: it signs in the provider account of the email that the
     * system property named after the provider gives (-Dapple=EMAIL for apple.com), made on first use;
     * with none given the page is cancelled.
     */
    public synchronized Task<AuthResult> startActivityForSignInWithProvider(Activity activity, OAuthProvider provider) {
        String email = System.getProperty(provider.providerId.split("\\.")[0]);
        if (email == null) return Tasks.forException(new FirebaseException("The web operation was canceled by the user"));
        String uid = provider.providerId + ":" + email;
        for (FirebaseUser user : accounts) {
            if (user.getUid().equals(uid)) return signIn(user);
        }
        FirebaseUser user = new FirebaseUser(uid, email, null);
        accounts.add(user);
        return signIn(user);
    }

    /** No web sign-in is ever under way here, so there is no pending result. */
    public Task<AuthResult> getPendingAuthResult() {
        return null;
    }

    public void signOut() {
        currentUser = null;
        notifyListeners();
    }

    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        onMainThread(() -> listener.onAuthStateChanged(this));
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    synchronized FirebaseUser findByEmail(String email) {
        for (FirebaseUser user : accounts) {
            if (email.equalsIgnoreCase(user.getEmail())) return user;
        }
        return null;
    }

    private Task<AuthResult> signIn(FirebaseUser user) {
        currentUser = user;
        notifyListeners();
        return Tasks.forResult(new AuthResult(user));
    }

    /** Listeners hear of a change on the main thread, after the call that made it. */
    private static void onMainThread(Runnable call) {
        new Handler(Looper.getMainLooper()).post(call);
    }

    private void notifyListeners() {
        for (AuthStateListener listener : listeners) onMainThread(() -> listener.onAuthStateChanged(this));
    }
}
