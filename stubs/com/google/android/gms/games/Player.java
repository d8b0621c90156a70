package com.google.android.gms.games;

/**
 * Plain stand-in for a Play Games player (see Games).
 */
public final class Player {
    private final String displayName;

    public Player(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
