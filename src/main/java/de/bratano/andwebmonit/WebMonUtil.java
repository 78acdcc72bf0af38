package de.bratano.andwebmonit;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.media.ToneGenerator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the monitored page, finds the hits of the regex, keeps them as one string and plays the
 * chosen sound.
 */
public class WebMonUtil {

	public static String getWebPageContent(String url) throws IOException {
		// Connection and HTTP failures reach the caller as IOException.
		InputStream in = new URL(url).openStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) != -1; ) {
				out.write(buf, 0, n);
			}
			// The bytes are always decoded as UTF-8, whatever charset the server states.
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/**
	 * Each hit gives the text of its first group where the regex has one, else the whole hit.
	 */
	public static String[] parseWebPage(String content, String regex) {
		List<String> result = new ArrayList<String>();
		Matcher m = Pattern.compile(regex).matcher(content);
		while (m.find()) {
			// With several groups only group 1 counts; a group 1 that took no part in the hit
			// yields null.
			result.add(m.groupCount() > 0 ? m.group(1) : m.group());
		}
		return result.toArray(new String[0]);
	}

	/**
	 * Each hit is written as its length, a colon and its text, so any text round-trips and no
	 * hits give "".
	 */
	public static String serialize(String[] matches) {
		StringBuilder sb = new StringBuilder();
		for (String s : matches) {
			// Lengths count UTF-16 chars, as deSerialize reads them: {"ab", ""} gives "2:ab0:".
			sb.append(s.length()).append(':').append(s);
		}
		return sb.toString();
	}

	public static String[] deSerialize(String msg) {
		List<String> result = new ArrayList<String>();
		int pos = 0;
		while (pos < msg.length()) {
			// The number before the first colon after pos is the length, so colons inside a hit
			// are skipped over; "2:ab0:" gives "ab", then "".
			int colon = msg.indexOf(':', pos);
			int end = colon + 1 + Integer.parseInt(msg.substring(pos, colon));
			result.add(msg.substring(colon + 1, end));
			pos = end;
		}
		return result.toArray(new String[0]);
	}

	public static void playNotifySound(Context ctx, ConfigData.SoundEnum beep) {
		if (beep == ConfigData.SoundEnum.BEEP) {
			new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME)
					.startTone(ToneGenerator.TONE_PROP_BEEP, 200);
		} else if (beep == ConfigData.SoundEnum.NOTIFY) {
			// create() gives null where the sound can't be prepared; then nothing plays.
			MediaPlayer player = MediaPlayer.create(ctx, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			if (player != null) {
				// The player frees itself once it has played out.
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						mp.release();
					}
				});
				player.start();
			}
		}
	}
}
