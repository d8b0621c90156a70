/*
 * Dialog preference that edits an integer with a seek bar, reading its message, value suffix,
 * default and maximum from android-namespace XML attributes. onCreateDialogView builds a vertical
 * layout holding the message, a large centred value label and the bar, and loads the persisted
 * value first. onProgressChanged keeps the label and currentValue in step while the bar moves.
 * Only the positive button persists currentValue and notifies the change listener.
 */
package com.calvotro.games.ppball.setting;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarPreference extends DialogPreference implements 
		SeekBar.OnSeekBarChangeListener
{	
	private Context context;
	
	private String dialogMessage, valueSuffix;
	private int defaultValue, maxValue;

	private int currentValue = 0;

	private TextView valueView;
	private TextView dialogMessageView;
	
	private SeekBar seekBar;

	/**
	 * Returns the value last set by restore, persistence or the bar, which may differ from the
	 * stored one.
	 */
	public final int getValue()
	{
		return currentValue;
	}
	
	public SeekBarPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;

		dialogMessage = attrs.getAttributeValue(
				"http://schemas.android.com/apk/res/android", "dialogMessage");

		valueSuffix = attrs.getAttributeValue(
				"http://schemas.android.com/apk/res/android", "text");

		defaultValue = attrs.getAttributeIntValue(
				"http://schemas.android.com/apk/res/android", "defaultValue", 0);

		// A missing max falls back to 100, and a missing defaultValue falls back to 0.
		maxValue = attrs.getAttributeIntValue(
				"http://schemas.android.com/apk/res/android", "max", 100);
	}

	@Override
	public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
	{
		String text = String.valueOf(progress);
		// With text "%" a progress of 40 shows "40%"; without a text attribute it shows "40".
		valueView.setText(valueSuffix == null ? text : text + valueSuffix);

		currentValue = progress;
	}

	@Override
	public void onStartTrackingTouch(SeekBar bar)
	{

	}

	@Override
	public void onStopTrackingTouch(SeekBar bar)
	{

	}

	@Override
	protected void onBindDialogView(View view)
	{
		super.onBindDialogView(view);
		// Uses the bar built in onCreateDialogView, which must run first because seekBar is null
		// until then.
		seekBar.setMax(maxValue);
		seekBar.setProgress(currentValue);
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		if (which == DialogInterface.BUTTON_POSITIVE)
		{
			// Writes only for a persistent preference; the listener gets the value either way.
			if (shouldPersist())
			{
				persistInt(currentValue);
			}

			callChangeListener(currentValue);
		}
	}

	@Override
	protected View onCreateDialogView()
	{
		LinearLayout.LayoutParams params;
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(6, 6, 6, 6);

		dialogMessageView = new TextView(context);
		
		if (dialogMessage != null)
		{
			dialogMessageView.setText(dialogMessage);
		}

		layout.addView(dialogMessageView);

		valueView = new TextView(context);
		valueView.setGravity(Gravity.CENTER_HORIZONTAL);
		valueView.setTextSize(32);
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layout.addView(valueView, params);

		seekBar = new SeekBar(context);
		seekBar.setOnSeekBarChangeListener(this);
		layout.addView(seekBar, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		// Reloads the stored value each time the view is built, so the bar opens at the persisted
		// number rather than an earlier unconfirmed drag.
		if (shouldPersist())
		{
			currentValue = getPersistedInt(defaultValue);
		}

		seekBar.setMax(maxValue);
		seekBar.setProgress(currentValue);

		return layout;
	}

	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue)
	{
		super.onSetInitialValue(restore, defaultValue);
		
		if (restore)
		{
			// On restore, reads the persisted int with the XML default as fallback, and a
			// non-persistent preference starts at 0. Otherwise the passed default is taken as an
			// Integer.
			currentValue = shouldPersist() ? getPersistedInt(this.defaultValue) : 0;
		}
		else 
		{
			currentValue = (Integer) defaultValue;
		}
	}
}
