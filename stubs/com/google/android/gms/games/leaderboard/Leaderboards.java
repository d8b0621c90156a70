package com.google.android.gms.games.leaderboard;

import android.accounts.Account;
import android.content.Intent;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plain stand-in for the Play Games leaderboards (see Games): scores are kept in memory per
 * leaderboard, and the leaderboard screen is an intent that carries its id.
 */
public final class Leaderboards {
    public static final String ACTION_SHOW_LEADERBOARD = "com.google.android.gms.games.SHOW_LEADERBOARD";
    public static final String EXTRA_LEADERBOARD_ID = "com.google.android.gms.games.LEADERBOARD_ID";

    private final Map<String, List<Long>> scores = new HashMap<>();

    public interface SubmitScoreResult extends Result {
    }

    /** The answer to a submission, handed to its callback at once. */
    public static final class PendingSubmit {
        private final SubmitScoreResult result;

        PendingSubmit(SubmitScoreResult result) {
            this.result = result;
        }

        public void setResultCallback(ResultCallback<SubmitScoreResult> callback) {
            // The callback runs at once on the caller's thread, unlike Play Games, which delivers
            // the result later, once the submission has been handled.
            callback.onResult(result);
        }
    }

    public synchronized PendingSubmit submitScoreImmediate(Account apiClient, String leaderboardId, long score) {
        List<Long> board = scores.get(leaderboardId);
        if (board == null) {
            board = new ArrayList<>();
            scores.put(leaderboardId, board);
        }
        board.add(score);
        // The status is always SUCCESS here, whereas Play Games can report a failed submission.
        final Status status = new Status(CommonStatusCodes.SUCCESS, apiClient.name + " submitted " + score);
        return new PendingSubmit(() -> status);
    }

    public synchronized List<Long> getSubmittedScores(String leaderboardId) {
        List<Long> board = scores.get(leaderboardId);
        return board == null ? new ArrayList<>() : new ArrayList<>(board);
    }

    public Intent getLeaderboardIntent(Account apiClient, String leaderboardId, int timeSpan, int collection) {
        return new Intent(ACTION_SHOW_LEADERBOARD).putExtra(EXTRA_LEADERBOARD_ID, leaderboardId);
    }
}
