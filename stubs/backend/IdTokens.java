package backend;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in (see README): the ID tokens that the Firebase Auth stand-in issues and the back-end
 * stand-in accepts. A token is "payload.signature": the payload holds uid, email and issue time,
 * the signature is an HMAC over it with a key both stand-ins share; a token is good for an hour.
 */
public final class IdTokens {

    private static final byte[] KEY = "scooter-stand-in-token-key".getBytes(StandardCharsets.UTF_8);
    private static final long LIFETIME_MS = 60 * 60 * 1000L;

    private IdTokens() {
    }

    public static String issue(String uid, String email) {
        String payload = encode((uid + "\n" + (email == null ? "" : email) + "\n" + System.currentTimeMillis())
                .getBytes(StandardCharsets.UTF_8));
        return payload + "." + encode(sign(payload));
    }

    /** The uid and email of a good token, or null for a forged, malformed or expired one. */
    public static String[] verify(String token) {
        if (token == null) return null;
        if (token.startsWith("Bearer ")) token = token.substring(7);
        int dot = token.indexOf('.');
        if (dot < 0) return null;
        String payload = token.substring(0, dot);
        try {
            byte[] signature = Base64.getUrlDecoder().decode(token.substring(dot + 1));
            if (!MessageDigest.isEqual(signature, sign(payload))) return null;
            String[] fields = new String(Base64.getUrlDecoder().decode(payload), StandardCharsets.UTF_8).split("\n", -1);
            if (fields.length != 3 || System.currentTimeMillis() - Long.parseLong(fields[2]) > LIFETIME_MS) return null;
            return new String[] {fields[0], fields[1]};
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static byte[] sign(String payload) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
            return mac.doFinal(payload.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
