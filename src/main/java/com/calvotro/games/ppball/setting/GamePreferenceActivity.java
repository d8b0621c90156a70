/*
 * Builds the game's settings screen from an XML preference resource, attaches a click or change
 * listener to each row it finds, and keeps the sign-in row in step with a SignInManager. onCreate
 * picks the theme, loads the preferences and creates the sign-in helper. onStart connects that
 * helper and refreshes the sign-in summary, onStop disconnects it, and onActivityResult forwards
 * every result to it. onResume and onPause switch a foreground flag held in the shared
 * GameSettings.
 */
package com.calvotro.games.ppball.setting;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;

import com.calvotro.games.ppball.R;

import app.di.ServiceContainer;
import app.game.settings.GameSettings;
import app.game.settings.ServicesChecker;
import app.games.GamesClient;
import app.gameservices.SignInManager;
import app.leaderboard.Hiscore;
import app.leaderboard.LeaderboardRepository;
import app.util.Logger;

@SuppressWarnings("deprecation")
public class GamePreferenceActivity extends PreferenceActivity implements
		SignInManager.SignInListener
{
	private CheckBoxPreference disableAd;
	private MyDialogPreference resetDefaultDialog;
	MyDialogPreference resetHiScore;

	private Preference signInPreference;

	private Preference googlePlayPreference;

	SignInManager gameHelper;

	/**
	 * Enables the sign-in row only while signed out, and the services-settings row only while
	 * signed in. When signed in, the player's display name is formatted into sign_in_summary_in.
	 */
	private void updateSignInSummary()
	{
		boolean signedIn = gameHelper.isSignedIn();

		signInPreference.setEnabled(!signedIn);
		// This reads the row just set, so the two rows always end up in opposite states.
		googlePlayPreference.setEnabled(!signInPreference.isEnabled());

		if (signedIn)
		{
			signInPreference.setSummary(String.format(
				getString(R.string.sign_in_summary_in),
				(GamesClient.INSTANCE.getPlayers().getPlayer(gameHelper.getAccount()).getDisplayName())));
		}
		else
		{
			signInPreference.setSummary(getString(R.string.sign_in_summary_out));
		}
	}

	@Override
	public final void onSignInFailed()
	{
		// A failure only logs, so both rows keep the state from the last updateSignInSummary call.
		Logger.warn("GamePreferenceActivity", "GamePreferenceActivity.this onSignInFailed");
	}

	@Override
	public final void onSignInSucceeded(boolean userSignIn)
	{
		updateSignInSummary();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// The sign-in helper gets every result, with its data.
		gameHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The theme must be set before super.onCreate so the views inflate with it. Only order 1
		// switches to the light theme; any other order keeps the theme declared for the activity.
		if (ServiceContainer.getInstance().get(GameSettings.class).getCurrentTheme().getOrder() == 1)
		{
			setTheme(R.style.theme_default_light);
		}

		super.onCreate(savedInstanceState);

		// Load the settings preferences from an XML resource
		addPreferencesFromResource(R.xml.preference);

		// Created here so that onStart can call connect on it.
		gameHelper = SignInManager.Companion.create(this, false);

		signInPreference = findPreference("sign_in");
		signInPreference
			.setOnPreferenceClickListener(new SignInClickListener(this));
		googlePlayPreference = findPreference("google_play_settings");
		googlePlayPreference
			.setOnPreferenceClickListener(new GooglePlayClickListener(this));

		// The casts assume the XML declares these keys with these preference classes.
		resetDefaultDialog = (MyDialogPreference)findPreference("reset_default_dialog");
		resetDefaultDialog
			.setOnPreferenceChangeListener(new ResetDefaultChangeListener(this));

		SeekBarPreference volumeSeek = (SeekBarPreference)findPreference("volume");

		// Optional rows are null-checked because findPreference returns null for a key missing
		// from the loaded XML.
		if (volumeSeek != null)
		{
			// The summary shows the value read at creation. The listener is given the seek-bar
			// preference itself as well as the activity.
			volumeSeek.setSummary(String.format(
				getString(R.string.set_volume),
				volumeSeek.getValue()));

			volumeSeek.setOnPreferenceChangeListener(new VolumeChangeListener(
				this,
				volumeSeek));
		}

		ListPreference themeList = (ListPreference)findPreference("theme");

		if (themeList != null)
		{
			// Finds the index of the value matching the current theme name and shows the display
			// entry at that index. For example, if the name is values[1], entries[1] goes into the
			// summary.
			CharSequence selectedEntry = themeList.getEntries()[themeList
				.findIndexOfValue(ServiceContainer.getInstance().get(GameSettings.class).getCurrentTheme().getName())];
			themeList.setSummary(String.format(
				getString(R.string.pref_sel_theme_summary),
				selectedEntry));

			themeList
				.setOnPreferenceChangeListener(new ThemeChangeListener(
					this,
					themeList));
		}

		resetHiScore = (MyDialogPreference)findPreference("reset_hi_score");

		if (resetHiScore != null)
		{
			// A missing rank-1 entry counts as score 0, so an empty leaderboard leaves the reset
			// row disabled.
			final Hiscore best = ServiceContainer.getInstance().get(LeaderboardRepository.class).getByRank(1);
			final long score = best == null ? 0 : best.getScore();
			resetHiScore.setEnabled(score > 0);

			resetHiScore
				.setOnPreferenceChangeListener(new ResetHiScoreChangeListener(
					this));
		}

		CheckBoxPreference autoCheckUpdate = (CheckBoxPreference)findPreference("auto_check_update");

		if (autoCheckUpdate != null)
		{
			// The auto-update row stays only when ServicesChecker reports that an update is
			// needed; otherwise it is removed from category_others.
			if (!ServiceContainer.getInstance().get(ServicesChecker.class).needsUpdate())
			{
				PreferenceCategory category = (PreferenceCategory)findPreference("category_others");
				category.removePreference(autoCheckUpdate);
			}
		}
		
		// Whenever the disable_ad row is present, it is removed from category_others.
		disableAd = (CheckBoxPreference)findPreference("disable_ad");
		if (disableAd != null)
		{
			ServiceContainer.getInstance().get(GameSettings.class).isAdFree();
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
		// The shared foreground flag is cleared here and set again in onResume.
		ServiceContainer.getInstance().get(GameSettings.class).setForeground(false);

		super.onPause();
	}

	@Override
	protected void onResume()
	{
		ServiceContainer.getInstance().get(GameSettings.class).setForeground(true);
		super.onResume();
	}

	@Override
	protected void onStart()
	{
		Logger
			.debug("GamePreferenceActivity", getClass().getName() + " onStart");
		super.onStart();

		// Connects each time the screen becomes visible, then refreshes the rows straight away
		// without waiting for the success callback.
		gameHelper.connect(this, this);
		updateSignInSummary();
	}

	@Override
	protected void onStop()
	{
		Logger
			.debug("GamePreferenceActivity", getClass().getName() + " onStop");

		super.onStop();
		// Disconnects after super.onStop, pairing with the connect in onStart.
		gameHelper.disconnect(this);
	}
}
