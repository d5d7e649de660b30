package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

import backend.IdTokens;

/** Stand-in for Firebase Auth's user (see FirebaseAuth): an account kept in memory. */
public class FirebaseUser {

    private final String uid;
    private String email;
    private final String displayName;
    String password;

    FirebaseUser(String uid, String email, String displayName) {
        this.uid = uid;
        this.email = email;
        this.displayName = displayName;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** Accounts here are made without a phone number. */
    public String getPhoneNumber() {
        return null;
    }

    /** A fresh token on every call, so forceRefresh needs no cache. */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return Tasks.forResult(new GetTokenResult(IdTokens.issue(uid, email)));
    }

    public Task<Void> updateEmail(String email) {
        FirebaseUser owner = FirebaseAuth.getInstance().findByEmail(email);
        if (owner != null && owner != this) {
            return Tasks.forException(new FirebaseException("The email address is already in use"));
        }
        this.email = email;
        return Tasks.forResult(null);
    }
}
