/*
 * Tests WebMonUtil's four jobs: reading a page over HTTP, extracting hits, round-tripping hits
 * through the length-prefixed string, and choosing the sound. The page is served by AppTest's
 * server, and the sounds are seen through Robolectric's tone and media-player shadows.
 */
package de.bratano.andwebmonit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;
import android.media.RingtoneManager;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class WebMonUtilTest {

	@Test
	public void readsThePageAndThrowsWhereNothingListens() throws Exception {
		// The € sign and the umlaut check that bytes sent as UTF-8 come back as the same text.
		String page = "<p>Preis: 499 €</p>\n<p>zweite Zeile</p>";
		HttpServer server = AppTest.serve(() -> page);
		try {
			assertEquals(page, WebMonUtil.getWebPageContent("http://127.0.0.1:" + server.getAddress().getPort() + "/"));
		} finally {
			server.stop(0);
		}

		int port;
		// The socket is closed before use, so nothing listens on that port and the connection
		// fails with an IOException.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		try {
			WebMonUtil.getWebPageContent("http://127.0.0.1:" + port + "/");
			fail("read a page where nothing listens");
		} catch (IOException expected) {
		}
	}

	@Test
	public void hitsAreTheFirstGroupElseTheWholeMatch() {
		String page = "<li>b</li><li>a</li><li>c</li>";
		assertArrayEquals(new String[] {"b", "a", "c"}, WebMonUtil.parseWebPage(page, "<li>([^<]*)</li>"));
		// Without a group the whole match is kept; c is not in [ab], so it is left out.
		assertArrayEquals(new String[] {"<li>b</li>", "<li>a</li>"}, WebMonUtil.parseWebPage(page, "<li>[ab]</li>"));
		assertArrayEquals(new String[0], WebMonUtil.parseWebPage(page, "<td>"));
	}

	@Test
	public void serializedHitsComeBackUnchanged() {
		// As a worked case, "12:a" serializes as "4:12:a"; deSerialize parses the number up to the
		// first colon and then skips by length, so inner colons, "" (as "0:") and "ä\n€" (3 chars)
		// survive.
		String[] hits = {"12:a", "", "x:y", "ä\n€"};
		assertArrayEquals(hits, WebMonUtil.deSerialize(WebMonUtil.serialize(hits)));
		assertEquals("", WebMonUtil.serialize(new String[0]));
		assertArrayEquals(new String[0], WebMonUtil.deSerialize(""));
	}

	@Test
	public void playsTheChosenSound() {
		Context ctx = RuntimeEnvironment.getApplication();
		List<ShadowMediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		// Registering a 500 ms duration for the default notification sound lets MediaPlayer.create
		// return a player instead of null.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ctx, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
				new ShadowMediaPlayer.MediaInfo(500, 0));

		WebMonUtil.playNotifySound(ctx, ConfigData.SoundEnum.NONE);
		assertEquals(0, ShadowToneGenerator.getPlayedTones().size());
		assertEquals(0, players.size());

		WebMonUtil.playNotifySound(ctx, ConfigData.SoundEnum.BEEP);
		assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
		assertEquals(0, players.size());

		WebMonUtil.playNotifySound(ctx, ConfigData.SoundEnum.NOTIFY);
		assertEquals(1, players.size());
		// The NOTIFY path must start the player it created.
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
	}
}
