/*
 * Dialog preference that passes the pressed button's code, such as
 * DialogInterface.BUTTON_POSITIVE, to its change listener instead of storing any value.
 */
package com.calvotro.games.ppball.setting;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;

public class MyDialogPreference extends DialogPreference
{
	public MyDialogPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		callChangeListener(which);
	}
}
