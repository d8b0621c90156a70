package com.google.android.gms.games;

import android.accounts.Account;

import com.google.android.gms.games.leaderboard.Leaderboards;

/**
 * Plain stand-in for the Play Games API, which is not served: the player is the signed-in account
 * handed in as the API client, and the leaderboards keep the submitted scores in memory.
 */
public final class Games {
    public static final PlayersClient Players = new PlayersClient();
    public static final Leaderboards Leaderboards = new Leaderboards();

    private Games() {
    }

    public static final class PlayersClient {
        public Player getCurrentPlayer(Account apiClient) {
            // Always gives a new Player named after the account and never null, unlike Play Games,
            // which can give null when no player is available.
            return new Player(apiClient.name);
        }
    }
}
