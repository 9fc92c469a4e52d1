/*
 * Checks that moving the brightness screen's seek bar sets the window brightness and its label at
 * once, and that letting go of the bar also writes the system brightness setting.
 */
package com.brimevik.IslamicLibrary;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brimevik.IslamicLibraryMain.brighteness.Brighteness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrightenessTest {

	@Test
	public void seekBarSetsWindowAndSystemBrightness() throws Exception {
		Brighteness activity = Robolectric.buildActivity(Brighteness.class).setup().get();
		SeekBar bar = (SeekBar) activity.findViewById(R.id.backlightcontrol);

		bar.setProgress(40);
		assertEquals(0.4f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
		assertEquals("0.4", ((TextView) activity.findViewById(R.id.backlightsetting)).getText().toString());

		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		// 102 is 0.4 of the system setting's 0 to 255 range. onStopTrackingTouch is called
		// directly because setProgress alone runs no touch.
		assertEquals(102, Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
	}
}
