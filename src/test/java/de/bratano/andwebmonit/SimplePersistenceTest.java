/*
 * Checks how ConfigData persists its settings. A write must be readable by another ConfigData,
 * including one made before the write. Defaults must hold on an empty store, and raw beep words
 * written straight into the store must map to sounds.
 */
package de.bratano.andwebmonit;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SimplePersistenceTest {

	private final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void configIsWrittenAndReadBackByAnotherInstance() {
		// Made before the write, so loadConfig must re-read the store rather than keep its
		// construction-time values.
		ConfigData reader = new ConfigData(ctx);
		ConfigData writer = new ConfigData(ctx);
		writer.url = "http://127.0.0.1/x";
		writer.regex = "a(b)";
		writer.backgroundCheckEnabled = true;
		writer.checkIntervalMinutes = 30;
		writer.notifyOnChangeOnly = false;
		writer.beep = ConfigData.SoundEnum.BEEP;
		writer.writeConfig();

		reader.loadConfig();
		assertEquals(writer.toString(), reader.toString());
		assertEquals(writer.toString(), new ConfigData(ctx).toString());
	}

	@Test
	public void defaultsHoldWhenNothingIsStored() {
		ConfigData config = new ConfigData(ctx);
		assertEquals("https://play.google.com/store/devices/details?id=nexus_10_16gb&feature=device-featured", config.url);
		assertEquals("[ ]class[=]\"hardware-price[^\"]*\">([^<]*)[<][/]", config.regex);
		// Strips everything before ",a=", so only the switch, interval, mode and sound defaults
		// are compared.
		assertEquals(",a=false,m=120,c=true,b=NOTIFY", config.toString().replaceFirst("^.*(,a=)", "$1"));
		assertEquals("", new MatchesData(ctx).matchesMsg);
	}

	@Test
	public void storedBeepWordsMapToSounds() {
		// Each pair is a stored beep word and the sound expected; words not listed, such as loud,
		// map to NONE.
		String[][] cases = {{"true", "BEEP"}, {"false", "NONE"}, {"loud", "NONE"}, {"NOTIFY", "NOTIFY"}};
		for (String[] c : cases) {
			SimplePersistence store = new SimplePersistence(ctx, "ConfigData");
			store.putString("beep", c[0]);
			store.commit();
			assertEquals(c[0], c[1], new ConfigData(ctx).beep.toString());
		}
	}
}
