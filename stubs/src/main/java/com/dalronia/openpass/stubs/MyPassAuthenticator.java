package com.dalronia.openpass.stubs;

import android.content.Intent;

import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the MyPass app's FIDO authenticator screen (SelectAuthenticator): answers the
 * intent it is given as the library reads it. Result 10 with extra "10", a response carrying the
 * request's challenge (and its transaction) from the key it holds for the app id and user; for
 * dereg "12" (aaid) and "13" (key id) of a key it registered, which it then forgets. Result 11
 * with "11" = 0x0000006 when it holds no key, or whatever a test's own {@link #failNext} asks.
 */
public class MyPassAuthenticator {
    public static final String SELECT_AUTHENTICATOR = "com.dalronia.openpasscore.FIDO.SelectAuthenticator";
    public static final String AAID = "4d50#0001";
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> keys = new HashMap<>();
    private Integer failCode;
    private String failError;

    public static final class Answer {
        public final int resultCode;
        public final Intent data;

        Answer(int resultCode, Intent data) {
            this.resultCode = resultCode;
            this.data = data;
        }
    }

    /** The next answer is resultCode, with "11" = error when error is not null, and no data otherwise. */
    public void failNext(int resultCode, String error) {
        failCode = resultCode;
        failError = error;
    }

    public Answer answer(Intent request) throws Exception {
        if (failCode != null) {
            Answer failed = new Answer(failCode, failError == null ? null : new Intent().putExtra("11", failError));
            failCode = null;
            return failed;
        }
        String operation = request.getStringExtra("OPERATION");
        String who = request.getStringExtra("APPID") + "/" + request.getStringExtra("USERID");
        if ("dereg".equals(operation)) {
            String keyId = keys.remove(who);
            return keyId == null ? notRegistered()
                    : new Answer(10, new Intent().putExtra("12", AAID).putExtra("13", keyId));
        }
        if ("reg".equals(operation)) {
            byte[] keyId = new byte[16];
            random.nextBytes(keyId);
            keys.put(who, Base64.getUrlEncoder().withoutPadding().encodeToString(keyId));
        }
        String keyId = keys.get(who);
        if (keyId == null) {
            return notRegistered();
        }
        JSONObject requestMessage = new JSONObject(request.getStringExtra("REQMSG"));
        JSONObject response = new JSONObject()
                .put("op", requestMessage.getString("op"))
                .put("challenge", requestMessage.getString("challenge"))
                .put("aaid", AAID)
                .put("keyID", keyId);
        if (requestMessage.has("transaction")) {
            response.put("transaction", requestMessage.getString("transaction"));
        }
        return new Answer(10, new Intent().putExtra("10", response.toString()));
    }

    private static Answer notRegistered() {
        return new Answer(11, new Intent().putExtra("11", "0x0000006"));
    }
}
