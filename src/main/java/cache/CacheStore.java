/*
 * Keeps any object as a JSON string in the private "cache" preferences under the caller's key, and
 * reads it back into a given class with one shared Gson.
 */
package cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

/**
 * Objects kept as JSON in the app's preferences until the session is cleared.
 */
public class CacheStore {
    private static final Gson GSON = new Gson();
    private final SharedPreferences prefs;

    public CacheStore(Context context) {
        prefs = context.getSharedPreferences("cache", Context.MODE_PRIVATE);
    }

    public <T> T get(String key, Class<T> type) {
        // A missing key yields a null string, and Gson turns that into null.
        return GSON.fromJson(prefs.getString(key, null), type);
    }

    public void put(String key, Object value) {
        prefs.edit().putString(key, GSON.toJson(value)).apply();
    }

    public void clear() {
        // Removes every key in the "cache" file, whoever wrote it.
        prefs.edit().clear().apply();
    }
}
