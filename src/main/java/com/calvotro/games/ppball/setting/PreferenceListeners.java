/*
 * Click and change listeners for the settings screen, each holding the GamePreferenceActivity it
 * acts on. The sign-in pair goes through the activity's gameHelper. The summary listeners rewrite
 * a summary from the new value and return true, so the value is stored. The two reset listeners
 * act only on BUTTON_POSITIVE and always return false, so the dialog's button value is never
 * stored as the preference.
 */
package com.calvotro.games.ppball.setting;

import android.content.DialogInterface;
import android.preference.ListPreference;
import android.preference.Preference;

import com.calvotro.games.ppball.R;

import app.di.ServiceContainer;
import app.game.settings.GamePreferenceFragment;
import app.game.settings.GameSettings;
import app.games.GamesClient;
import app.leaderboard.LeaderboardRepository;

/** Starts the Play Games sign-in. */
class SignInClickListener implements Preference.OnPreferenceClickListener {
	private final GamePreferenceActivity activity;

	SignInClickListener(GamePreferenceActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		activity.gameHelper.signIn();
		// true marks the click as handled.
		return true;
	}
}

/** Opens the Play Games settings screen while signed in. */
class GooglePlayClickListener implements Preference.OnPreferenceClickListener {
	private final GamePreferenceActivity activity;

	GooglePlayClickListener(GamePreferenceActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		if (activity.gameHelper.isSignedIn()) {
			// Does nothing while signed out; the result comes back to the activity under
			// RC_SIGN_OUT.
			activity.startActivityForResult(GamesClient.INSTANCE.getSignInIntent(activity.gameHelper.getAccount()), GamePreferenceFragment.RC_SIGN_OUT);
		}
		return true;
	}
}

/** On OK, restores the default settings and rebuilds the screen. */
class ResetDefaultChangeListener implements Preference.OnPreferenceChangeListener {
	private final GamePreferenceActivity activity;

	ResetDefaultChangeListener(GamePreferenceActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Integer.valueOf(...).equals is false for null or any non-Integer value, so only the OK
		// button resets.
		if (Integer.valueOf(DialogInterface.BUTTON_POSITIVE).equals(newValue)) {
			ServiceContainer.getInstance().get(GameSettings.class).resetDefaults();
			// recreate rebuilds the screen, so every preference shows the restored defaults.
			activity.recreate();
		}
		return false;
	}
}

/** Shows the new volume in the summary. */
class VolumeChangeListener implements Preference.OnPreferenceChangeListener {
	private final GamePreferenceActivity activity;
	private final SeekBarPreference seekBar;

	VolumeChangeListener(GamePreferenceActivity activity, SeekBarPreference seekBar) {
		this.activity = activity;
		this.seekBar = seekBar;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// The new value fills the placeholder in set_volume.
		seekBar.setSummary(String.format(activity.getString(R.string.set_volume), newValue));
		return true;
	}
}

/** Shows the chosen theme in the summary. */
class ThemeChangeListener implements Preference.OnPreferenceChangeListener {
	private final GamePreferenceActivity activity;
	private final ListPreference list;

	ThemeChangeListener(GamePreferenceActivity activity, ListPreference list) {
		this.activity = activity;
		this.list = list;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// The stored value is mapped to the entry at the same index, so the summary shows the
		// label rather than the raw value.
		CharSequence entry = list.getEntries()[list.findIndexOfValue((String) newValue)];
		list.setSummary(String.format(activity.getString(R.string.pref_sel_theme_summary), entry));
		return true;
	}
}

/** On OK, deletes the local high scores. */
class ResetHiScoreChangeListener implements Preference.OnPreferenceChangeListener {
	private final GamePreferenceActivity activity;

	ResetHiScoreChangeListener(GamePreferenceActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if (Integer.valueOf(DialogInterface.BUTTON_POSITIVE).equals(newValue)) {
			ServiceContainer.getInstance().get(LeaderboardRepository.class).reset();
			// Disabled after clearing, so the reset cannot be chosen again on this screen.
			preference.setEnabled(false);
		}
		return false;
	}
}
