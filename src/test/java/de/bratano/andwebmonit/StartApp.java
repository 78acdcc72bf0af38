package de.bratano.andwebmonit;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The start: does the launcher's part (Robolectric hosts Android), stores -Dwebmon.url and
 * -Dwebmon.regex as the settings screen would, opens WebMonitorActivity and prints its screen once
 * the update has ended.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		ConfigData config = new ConfigData(RuntimeEnvironment.getApplication());
		// Without the properties the stored values stay.
		config.url = System.getProperty("webmon.url", config.url);
		config.regex = System.getProperty("webmon.regex", config.regex);
		config.writeConfig();

		// the update's AsyncTask runs in place, so it has ended once the main looper is idle
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		WebMonitorActivity activity = Robolectric.buildActivity(WebMonitorActivity.class).setup().get();
		// Runs the update's posted results, so the rows are filled before printing.
		shadowOf(Looper.getMainLooper()).idle();
		// Prints the selection line, then one line per row.
		System.out.println(((TextView) activity.findViewById(R.id.tv_auswahl)).getText());
		for (String row : AppTest.rowTexts(activity)) {
			System.out.println(row);
		}
	}
}
