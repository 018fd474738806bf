// Stand-in for the HeyiJoy channel SDK's sign-in verification (its account server is not reachable
// here; plain, in-process): a session opened by a sign-in verifies, with a new access token, until
// it is closed; a closed or unknown session gives a failed token.
package com.heyijoy.sdk.verify;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class UToken {
    private static final Map<String, Integer> SESSIONS = new ConcurrentHashMap<>();

    private final boolean suc;
    private final int userID;
    private final String token;

    private UToken(boolean suc, int userID, String token) {
        this.suc = suc;
        this.userID = userID;
        this.token = token;
    }

    public boolean isSuc() {
        return suc;
    }

    public int getUserID() {
        return userID;
    }

    public String getToken() {
        return token;
    }

    /** Opens a session for the account and returns its id. */
    public static String openSession(int userID) {
        String sid = UUID.randomUUID().toString();
        SESSIONS.put(sid, userID);
        return sid;
    }

    public static void closeSession(String sid) {
        if (sid != null) {
            SESSIONS.remove(sid);
        }
    }

    /** Checks the session with the account server stand-in. */
    public static UToken verify(int userID, String sid) {
        Integer owner = sid == null ? null : SESSIONS.get(sid);
        if (owner == null || owner != userID) {
            return new UToken(false, userID, null);
        }
        return new UToken(true, userID, UUID.randomUUID().toString().replace("-", ""));
    }
}
