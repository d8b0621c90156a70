/*
 * Hosts the game's preference screen. It reads the current theme from the service container before
 * the base onCreate, inflates the layout, and adds the preference fragment only on first creation.
 * Activity results are forwarded to an optional callback that is set from outside.
 */
package com.calvotro.games.ppball

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.di.ServiceContainer
import app.game.settings.GamePreferenceFragment
import app.game.settings.GameSettings

class SettingsActivity : AppCompatActivity() {

    /**
     * Receives results delivered to this activity; while it is null, results only reach the base
     * class.
     */
    private var resultCallback: ((requestCode: Int, resultCode: Int, Intent?) -> Unit)? = null

    fun setResultCallback(callback: ((requestCode: Int, resultCode: Int, Intent?) -> Unit)?) {
        resultCallback = callback
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        resultCallback?.invoke(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        val settings = ServiceContainer.getInstance().get(GameSettings::class.java)!!
        // The theme has to be applied before super.onCreate and setContentView, so that the
        // inflated views pick it up.
        setTheme(settings.getCurrentTheme().getStyleResId())

        super.onCreate(savedInstanceState)

        setContentView(R.layout.settings_activity)
        // On recreation the fragment manager restores the existing fragment, and replacing it
        // again would throw away that restored instance.
        if (savedInstanceState == null) {
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.settings, GamePreferenceFragment())
                .commit()
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }
}
