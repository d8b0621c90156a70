package com.google.android.gms.games;

/**
 * Plain stand-in (see Games): the result a Play Games screen gives when the player must sign in
 * again.
 */
public final class GamesActivityResultCodes {
    public static final int RESULT_RECONNECT_REQUIRED = 10001;

    private GamesActivityResultCodes() {
    }
}
