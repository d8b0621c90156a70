/*
 * Builds the game's settings screen from an XML resource and connects its entries to click
 * handlers, dialogs and the sign-in flow. Services are resolved once in onCreatePreferences
 * through the ServiceContainer. A SignInManager is created only when ServicesChecker reports
 * support, and every sign-in path checks for it first. Activity results arrive through a callback
 * set on SettingsActivity, which is cleared in onDestroy, and are handled in handleActivityResult.
 * The sign-in listener is held between onStart and onStop, and GameSettings notifications are on
 * between onResume and onPause.
 */
package app.game.settings

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import analytics.Analytics
import app.di.Inject
import app.di.ServiceContainer
import app.dialog.AboutDialog
import app.dialog.CheckUpdateDialog
import app.dialog.HiScoreDialog
import app.gameservices.SignInManager
import app.games.GamesClient
import app.util.AppUtil
import app.util.Logger
import com.calvotro.games.ppball.R
import com.calvotro.games.ppball.SettingsActivity
import com.google.android.gms.games.GamesActivityResultCodes
import java.util.Calendar

class GamePreferenceFragment : PreferenceFragmentCompat(), SignInManager.SignInListener {
    /**
     * Stays null when services are unsupported, and bindSignInPreferences then removes the whole
     * sign-in category.
     */
    private var signInHelper: SignInManager? = null
    /**
     * Set only when the helper exists, so the safe calls in updateSignInSummary do nothing
     * otherwise.
     */
    private var signInPreference: Preference? = null
    private var googlePlayPreference: Preference? = null

    @Inject
    private lateinit var gameSetting: GameSettings

    @Inject
    private lateinit var tracker: Analytics

    /**
     * Requires the host to be SettingsActivity, and the cast throws otherwise; the result callback
     * relies on that activity's API.
     */
    private fun getSettingsActivity(): SettingsActivity {
        return activity as SettingsActivity
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val container = ServiceContainer.getInstance()
        // Injection must run before anything below reads gameSetting or tracker.
        container.inject(this)
        val servicesChecker = container.get(ServicesChecker::class.java)!!

        setPreferencesFromResource(R.xml.preference, rootKey)
        setHasOptionsMenu(false)

        if (servicesChecker.isSupported) {
            signInHelper = SignInManager.create(getSettingsActivity(), false)
        }

        // The callback captures this fragment, so onDestroy removes it again and results stop
        // reaching a destroyed fragment.
        getSettingsActivity().setResultCallback { requestCode, resultCode, data ->
            forwardActivityResult(this, requestCode, resultCode, data)
        }

        bindSignInPreferences(signInHelper)

        bindPreference("check_update_now") { preference ->
            this.onCheckUpdateClick(preference)
        }

        if (!servicesChecker.needsUpdate()) {
            moveToCategory("check_update_now", "category_others")
            moveToCategory("auto_check_update_wifi_only", "category_others")
        }

        bindPreference("reset_default_dialog") { preference ->
            this.onResetDefaultClick(preference)
        }

        val themeList = findPreference<ListPreference>("theme")
        if (themeList != null) {
            val themeRegistry = ThemeRegistry.getInstance()
            val count = themeRegistry.getThemeCount()
            // Both arrays follow registry order, so label i matches value i. The values are the
            // stored theme keys and the entries are the localized labels.
            val names = arrayOfNulls<CharSequence>(count)
            val values = arrayOfNulls<CharSequence>(count)
            for (i in 0 until count) {
                val info = themeRegistry.getThemeAt(i)
                values[i] = info.getName()
                names[i] = getString(info.getNameResId())
            }
            themeList.entries = names
            themeList.entryValues = values
            // Example: a stored theme of "" makes getCurrentTheme fall back to the first
            // registered theme. Its key is at index 0, so the summary shows names[0].
            themeList.summary = getString(
                R.string.pref_sel_theme_summary,
                names[themeList.findIndexOfValue(gameSetting.getCurrentTheme().getName())]
            )

            // Returning true lets the ListPreference store the value, and GameSettings then
            // reports the change to its listeners while listening is on.
            themeList.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { preference, newValue ->
                this@GamePreferenceFragment.onThemeChanged(themeList, preference, newValue)
            }
        }

        bindPreference("view_local_high_scores") { preference ->
            this.onHighScoresClick(preference)
        }

        val aboutPreference = bindPreference("about") { preference ->
            this.onAboutClick(preference)
        }
        aboutPreference?.summary = buildAboutSummary(requireContext())
    }

    /**
     * The summary is rebuilt from newValue because the value is stored only after this listener
     * returns true.
     */
    private fun onThemeChanged(list: ListPreference, preference: Preference, newValue: Any): Boolean {
        val selectedValue = newValue as String
        val index = list.findIndexOfValue(selectedValue)
        val selectedEntry = list.entries[index]
        list.summary = getString(R.string.pref_sel_theme_summary, selectedEntry)
        Toast.makeText(activity, R.string.pref_sel_theme_changed_hint, Toast.LENGTH_SHORT).show()

        return true
    }

    override fun onStart() {
        super.onStart()
        Logger.debug(TAG, "onStart")
        if (signInHelper == null) return
        // Registered here and removed in onStop, so sign-in events reach only a started fragment.
        signInHelper!!.addListener(activity, this)
        // Sign-in state may change while the fragment is stopped, so the summary is refreshed on
        // every start.
        updateSignInSummary(signInHelper!!.isSignedIn())
    }

    override fun onStop() {
        Logger.debug(TAG, "onStop")
        super.onStop()
        if (signInHelper != null) {
            signInHelper!!.removeListener(activity)
        }
    }

    override fun onResume() {
        super.onResume()
        Logger.debug(TAG, "onResume")
        // Turns on the shared-preference listener in GameSettings while the screen is visible, so
        // edits made here reach its listeners at once.
        gameSetting.setListening(true)
    }

    override fun onPause() {
        super.onPause()
        Logger.debug(TAG, "onPause")
        gameSetting.setListening(false)
    }

    override fun onDestroy() {
        super.onDestroy()
        Logger.debug(TAG, "onDestroy")
        // Drops the callback set in onCreatePreferences.
        getSettingsActivity().setResultCallback(null)
    }

    private fun onResetDefaultClick(preference: Preference): Boolean {
        AlertDialog.Builder(requireActivity())
            .setTitle(R.string.restore_default)
            .setMessage(R.string.restore_default_dlg_msg)
            .setPositiveButton(android.R.string.cancel) { dialog, which -> onCancelDialog(dialog, which) }
            .setNegativeButton(android.R.string.ok) { dialog, which -> onRestoreConfirmed(dialog, which) }
            .show()
        return true
    }

    private fun onHighScoresClick(preference: Preference): Boolean {
        HiScoreDialog(requireActivity()).show()
        return true
    }

    private fun onAboutClick(preference: Preference): Boolean {
        AboutDialog(requireActivity()).show()
        return true
    }

    private fun onCheckUpdateClick(preference: Preference): Boolean {
        CheckUpdateDialog(requireActivity()).show()
        tracker.logEvent("menu_item", "menu_check_update_now")
        return false
    }

    private fun onCancelDialog(dialog: DialogInterface, which: Int) {
        // Cancel button selected
    }

    private fun onRestoreConfirmed(dialog: DialogInterface, which: Int) {
        // OK button selected
        resetSettings()
    }

    private fun onSignInPreferenceClick(helper: SignInManager, preference: Preference): Boolean {
        // Clicks while signed in do nothing, and updateSignInSummary disables this entry in that
        // state.
        if (!helper.isSignedIn()) {
            helper.signIn()
        }
        return true
    }

    private fun onGoogleSettingsClick(helper: SignInManager, preference: Preference): Boolean {
        if (helper.isSignedIn()) {
            // Launches the GamesClient intent for the signed-in account. Its result comes back as
            // RC_SIGN_OUT through handleActivityResult.
            val settingsIntent = GamesClient.getSignInIntent(helper.getAccount())
            getSettingsActivity().startActivityForResult(settingsIntent, RC_SIGN_OUT)
        }
        return true
    }

    override fun onSignInSucceeded(userSignIn: Boolean) {
        Logger.info(TAG, "GamePreferenceActivity.this onSignInSucceeded userSignIn=$userSignIn")
        updateSignInSummary(true)
    }

    override fun onSignInFailed() {
        Logger.warn(TAG, "GamePreferenceActivity.this onSignInFailed")
        updateSignInSummary(false)
    }

    private fun resetSettings() {
        gameSetting.resetDefaults()

        // Recreating the activity rebuilds this screen, so every entry shows the restored
        // defaults.
        requireActivity().recreate()
    }

    private fun updateSignInSummary(signedIn: Boolean) {
        signInPreference?.setEnabled(!signedIn)
        // The signed-in summary includes the player's display name, which is read through
        // signInHelper.
        signInPreference?.summary = if (signedIn) getString(R.string.sign_in_summary_in,
            GamesClient.players.getPlayer(signInHelper!!.getAccount()).getDisplayName()) else getString(R.string.sign_in_summary_out)
        // The two entries are enabled in opposite states: sign in while signed out, and open the
        // games settings while signed in.
        googlePlayPreference?.setEnabled(signedIn)
    }

    private fun bindSignInPreferences(helper: SignInManager?) {
        if (helper == null) {
            removeCategory("google_play_service_settings")
            return
        }
        signInPreference = bindPreference("sign_in") { preference ->
            this.onSignInPreferenceClick(helper, preference)
        }
        googlePlayPreference = bindPreference("google_play_settings") { preference ->
            this.onGoogleSettingsClick(helper, preference)
        }
    }

    /**
     * Returns the preference, or null when the key is not in the XML, so callers can keep it or
     * set more fields on it.
     */
    private fun bindPreference(preferenceName: String, listener: Preference.OnPreferenceClickListener): Preference? {
        val pref = findPreference<Preference>(preferenceName)
        if (pref != null) {
            pref.onPreferenceClickListener = listener
        }
        return pref
    }

    private fun removeCategory(categoryKey: String) {
        // A missing category is ignored.
        val pref = findPreference<PreferenceCategory>(categoryKey) ?: return

        preferenceScreen.removePreference(pref)
    }

    private fun moveToCategory(preferenceKey: String, category: String) {
        val preference = findPreference<Preference>(preferenceKey) ?: return
        val cat = findPreference<PreferenceCategory>(category) ?: return

        cat.removePreference(preference)
    }

    companion object {
        private const val TAG = "GamePreferenceFragment"
        /**
         * Request code for the games settings intent. handleActivityResult treats this code with
         * RESULT_RECONNECT_REQUIRED as a sign-out.
         */
        const val RC_SIGN_OUT = 2

        /** The about entry's summary, which AboutDialog shows as well. */
        fun buildAboutSummary(context: Context): String {
            val appName = context.getString(R.string.app_name)
            val version = AppUtil.getVersionName(context)
            val year = Calendar.getInstance().get(Calendar.YEAR).toString()
            val devName = context.getString(R.string.developer_name)

            return "$appName v$version\n©2010-$year $devName"
        }

        /**
         * Passes results from the SettingsActivity callback to the fragment's private handler.
         */
        fun forwardActivityResult(fragment: GamePreferenceFragment, requestCode: Int, resultCode: Int, data: Intent?) {
            fragment.handleActivityResult(requestCode, resultCode, data)
        }
    }

    private fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Without a helper there is no sign-in state to update, so the result is dropped.
        if (signInHelper == null) {
            return
        }
        // A reconnect-required result from the games settings screen signs out if the user is
        // still signed in. Every other result goes to the helper.
        if (requestCode == RC_SIGN_OUT && resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
            if (signInHelper!!.isSignedIn()) {
                signInHelper!!.signOut()
                updateSignInSummary(false)
            }
        } else {
            signInHelper!!.onActivityResult(requestCode, resultCode, data)
        }
    }
}
