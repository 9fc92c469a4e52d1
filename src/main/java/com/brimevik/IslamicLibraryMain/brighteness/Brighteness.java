/*
 * Lets the user set screen brightness with a seek bar. Each progress change applies the level to
 * this activity's window at once, and releasing the thumb writes the same level to the system
 * brightness setting. The label's text size comes from the saved Font preference when that value
 * is non-zero.
 */
package com.brimevik.IslamicLibraryMain.brighteness;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brimevik.IslamicLibrary.R;

public class Brighteness extends Activity {
	/**
	 * Last level chosen on the bar, as a fraction from 0.0 to 1.0. onProgressChanged sets it and
	 * onStopTrackingTouch persists it.
	 */
	float BackLightValue = 0.5f;
	private SharedPreferences preferences;
	private int font = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.brigh);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		font = preferences.getInt("Font", 0);
		SeekBar BackLightControl = (SeekBar) findViewById(R.id.backlightcontrol);
		final TextView BackLightSetting = (TextView) findViewById(R.id.backlightsetting);
		if (font != 0)
			BackLightSetting.setTextSize(font);

		BackLightControl
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					public void onStopTrackingTouch(SeekBar seekBar) {
						// Persist the chosen level as the system brightness (0-255)
						int SysBackLightValue = (int) (BackLightValue * 255);
						Settings.System
								.putInt(getContentResolver(),
										Settings.System.SCREEN_BRIGHTNESS,
										SysBackLightValue);
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {

						// Divides by 100, so a bar running from 0 to 100 maps to 0.0 to 1.0; for
						// example, 75 becomes 0.75, which the label then shows.
						BackLightValue = progress / 100.0f;
						BackLightSetting.setText(String.valueOf(BackLightValue));
						// Window brightness affects only this activity, and the changed attributes
						// must be set back on the window to take effect.
						WindowManager.LayoutParams layoutpars = getWindow()
								.getAttributes();
						layoutpars.screenBrightness = BackLightValue;
						getWindow().setAttributes(layoutpars);
					}
				});

	}
}
