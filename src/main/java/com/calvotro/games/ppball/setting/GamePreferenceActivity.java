package com.calvotro.games.ppball.setting;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;

import com.calvotro.games.ppball.R;
import com.calvotro.games.ppball.debug.GameLog;
import com.calvotro.games.ppball.playgames.GameHelper;
import com.calvotro.games.ppball.playgames.GameHelperListener;

/**
 * Settings screen. It also reflects the Play Games sign-in state and keeps the global foreground
 * flag in step with its own lifecycle.
 */
@SuppressWarnings("deprecation")
public class GamePreferenceActivity extends PreferenceActivity implements
		GameHelperListener
{
	private CheckBoxPreference disableAd;
	private MyDialogPreference resetDefaultDialog;
	MyDialogPreference resetHiScore;

	private Preference signInPreference;

	private Preference googlePlayPreference;

	GameHelper gameHelper;

	/**
	 * Only one of the two entries is ever enabled. "Sign in" is enabled while signed out, and Play
	 * settings is enabled while signed in. The signed-in summary reads the current player, so it
	 * is only built after isSignedIn() returns true.
	 */
	private void updateSignInSummary()
	{
		boolean signedInGameUtility = gameHelper.isSignedIn();

		signInPreference.setEnabled(!signedInGameUtility);
		// Reads back the state set just above, so this entry is always the opposite of the sign-in
		// entry.
		googlePlayPreference.setEnabled(!signInPreference.isEnabled());

		if (signedInGameUtility)
		{
			signInPreference.setSummary(String.format(
				getString(R.string.sign_in_summary_in),
				(gameHelper.getGamesClient().getCurrentPlayer().getDisplayName())));
		}
		else
		{
			signInPreference.setSummary(getString(R.string.sign_in_summary_out));
		}
	}

	@Override
	public final void onSignInFailed()
	{
		GameLog.warn("GamePreferenceActivity.this onSignInFailed");
	}

	@Override
	public final void onSignInSucceeded()
	{
		updateSignInSummary();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Only the request and result codes are passed on; the Intent is not.
		gameHelper.onActivityResult(requestCode, resultCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The theme has to be set before super.onCreate, or it will not apply to the views built
		// there.
		if (GameSettings.getInstance().getConfig().themeStyle == 1)
		{
			setTheme(R.style.theme_default_light);
		}

		super.onCreate(savedInstanceState);

		// Load the settings preferences from an XML resource
		addPreferencesFromResource(R.xml.preference);

		gameHelper = GameHelper.getInstance(this);

		// These keys must exist in R.xml.preference. Unlike the entries below, the result is used
		// without a null check.
		signInPreference = findPreference("sign_in");
		signInPreference
			.setOnPreferenceClickListener(new SignInClickListener(this));
		googlePlayPreference = findPreference("google_play_settings");
		googlePlayPreference
			.setOnPreferenceClickListener(new GooglePlayClickListener(this));

		resetDefaultDialog = (MyDialogPreference)findPreference("reset_default_dialog");
		resetDefaultDialog
			.setOnPreferenceChangeListener(new ResetDefaultChangeListener(this));

		SeekBarPreference volumeSeek = (SeekBarPreference)findPreference("volume");

		if (volumeSeek != null)
		{
			volumeSeek.setSummary(String.format(
				getString(R.string.set_volume),
				volumeSeek.getValue()));

			volumeSeek.setOnPreferenceChangeListener(new VolumeChangeListener(
				this,
				volumeSeek));
		}

		ListPreference mListPreference = (ListPreference)findPreference("theme");

		if (mListPreference != null)
		{
			// The stored theme must be one of the list's entry values. If it is not,
			// findIndexOfValue returns -1 and the array index throws.
			String selVal = (String)mListPreference.getEntries()[mListPreference
				.findIndexOfValue(GameSettings.getInstance().getConfig().theme)];
			mListPreference.setSummary(String.format(
				getString(R.string.pref_sel_theme_summary),
				selVal));

			mListPreference
				.setOnPreferenceChangeListener(new ThemeChangeListener(
					this,
					mListPreference));
		}

		resetHiScore = (MyDialogPreference)findPreference("reset_hi_score");

		if (resetHiScore != null)
		{
			final long score = GameSettings.getInstance().getScores().getHighScore();
			// Reset is only offered once a positive high score exists.
			resetHiScore.setEnabled(score > 0);

			resetHiScore
				.setOnPreferenceChangeListener(new ResetHiScoreChangeListener(
					this));
		}

		CheckBoxPreference AutoCheckUpdate = (CheckBoxPreference)findPreference("auto_check_update");

		if (AutoCheckUpdate != null)
		{
			// The entry is removed rather than disabled when update checks are not possible.
			if (!GameSettings.getInstance().canCheckUpdate())
			{
				PreferenceCategory category = (PreferenceCategory)findPreference("category_others");
				category.removePreference(AutoCheckUpdate);
			}
		}
		
		disableAd = (CheckBoxPreference)findPreference("disable_ad");
		if (disableAd != null)
		{
			GameSettings.getInstance().isAdFree();
			PreferenceCategory category = (PreferenceCategory)findPreference("category_others");
			category.removePreference(disableAd);
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		GameSettings.getInstance().setForeground(false);

		super.onPause();
	}

	@Override
	protected void onResume()
	{
		GameSettings.getInstance().setForeground(true);
		super.onResume();
	}

	@Override
	protected void onStart()
	{
		GameLog
			.debug(getClass().getName() + " onStart");
		super.onStart();

		// gameHelper is assigned in onCreate, which runs before onStart. The summary is refreshed
		// on every start.
		gameHelper.onStart(this, this);
		updateSignInSummary();
	}

	@Override
	protected void onStop()
	{
		GameLog
			.debug(getClass().getName() + " onStop");

		super.onStop();
		gameHelper.onStop(this);
	}
}
