/*
 * One process-wide instance, created on the first getInstance, reads and writes the "sdk_config"
 * preferences. Each setter writes one key with apply, so the new value can be read at once and
 * reaches disk later. Session keys, overlay flags and per-uid entries share the file, and a
 * per-uid key is a fixed prefix followed by the uid.
 */
package config;

import android.content.Context;
import android.content.SharedPreferences;

import it.belrolix.base.AppServices;

import java.util.LinkedHashSet;
import java.util.Set;

import login.LoginProvider;

/**
 * Session and screen settings kept in the app's preferences. clear() ends the session; what belongs
 * to the device or to a uid (help seen, details hidden, pending codes and deletions) stays.
 */
public class SdkConfig {
    /**
     * Created lazily under the class lock, so only one instance opens the preferences.
     */
    private static SdkConfig instance;
    private SharedPreferences prefs;

    public static synchronized SdkConfig getInstance() {
        if (instance == null) {
            instance = new SdkConfig();
            instance.setUp();
        }
        return instance;
    }

    /** Opens the preferences. */
    public void setUp() {
        // AppServices.init must have run first, or getContext dereferences a null holder.
        prefs = AppServices.getContext().getSharedPreferences("sdk_config", Context.MODE_PRIVATE);
    }

    /** No overlay screen counts as shown. */
    public void reset() {
        prefs.edit().remove("driving_mode_shown").remove("code_input_shown").remove("update_shown")
                .remove("security_shown").apply();
    }

    public void clear() {
        // The overlay flags are left alone here, because reset() clears those.
        prefs.edit().remove("token").remove("login_token").remove("login_provider").remove("user").apply();
    }

    public String getToken() {
        return prefs.getString("token", null);
    }

    public void setToken(String token) {
        // Passing null removes the key, so getToken then returns null.
        prefs.edit().putString("token", token).apply();
    }

    public void setLoginToken(String token) {
        prefs.edit().putString("login_token", token).apply();
    }

    public void setLoginProvider(LoginProvider provider) {
        // String.valueOf stores the enum name, for example GOOGLE, or the text "null" when
        // provider is null.
        prefs.edit().putString("login_provider", String.valueOf(provider)).apply();
    }

    public void setUser(String user) {
        prefs.edit().putString("user", user).apply();
    }

    public boolean isHelpSeen() {
        return prefs.getBoolean("help_seen", false);
    }

    public void setHelpSeen(boolean seen) {
        prefs.edit().putBoolean("help_seen", seen).apply();
    }

    public boolean isDetailsHidden() {
        return prefs.getBoolean("details_hidden", false);
    }

    public void setDetailsHidden(boolean hidden) {
        prefs.edit().putBoolean("details_hidden", hidden).apply();
    }

    public void setDrivingModeShown(boolean shown) {
        prefs.edit().putBoolean("driving_mode_shown", shown).apply();
    }

    public void setCodeInputShown(boolean shown) {
        prefs.edit().putBoolean("code_input_shown", shown).apply();
    }

    public void setUpdateShown(boolean shown) {
        prefs.edit().putBoolean("update_shown", shown).apply();
    }

    public void setSecurityShown(boolean shown) {
        prefs.edit().putBoolean("security_shown", shown).apply();
    }

    /** A copy of the code indexes still to sync for uid, or null. */
    public Set<String> getPendingCodes(String uid) {
        Set<String> codes = prefs.getStringSet("pending_codes_" + uid, null);
        // The copy is needed because the set SharedPreferences returns must not be modified, and
        // callers may edit the result before passing it back to setPendingCodes.
        return codes == null ? null : new LinkedHashSet<>(codes);
    }

    public void setPendingCodes(Set<String> codes, String uid) {
        // The key is per uid, so uid 42 gives pending_codes_42 and a null uid gives
        // pending_codes_null.
        prefs.edit().putStringSet("pending_codes_" + uid, codes).apply();
    }

    /** The uid when its account deletion is pending, else null. */
    public String getPendingDeletion(String uid) {
        return prefs.getString("pending_deletion_" + uid, null);
    }

    public void savePendingDeletion(String uid) {
        // The stored value is the uid itself, so getPendingDeletion returns either null or its own
        // argument.
        prefs.edit().putString("pending_deletion_" + uid, uid).apply();
    }

    public void removePendingDeletion(String uid) {
        prefs.edit().remove("pending_deletion_" + uid).apply();
    }
}
