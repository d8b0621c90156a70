/*
 * Builds the Play Games sign-in screen intent and looks up the current player, both for an account
 * that may be null.
 */
package app.games

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Intent
import com.google.android.gms.games.Games
import com.google.android.gms.games.Player

/**
 * The Play Games screens and players reached through an account.
 */
object GamesClient {
    /** The Play Games sign-in and settings screen. */
    const val ACTION_SIGN_IN = "com.google.android.gms.games.SIGN_IN"

    val players = Players()

    fun getSignInIntent(account: Account?): Intent =
        Intent(ACTION_SIGN_IN).putExtra(AccountManager.KEY_ACCOUNT_NAME, account?.name)

    class Players {
        fun getPlayer(account: Account?): Player = Games.Players.getCurrentPlayer(account)
    }
}
