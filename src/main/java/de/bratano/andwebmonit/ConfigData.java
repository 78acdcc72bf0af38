/*
 * Holds the monitor settings as public fields backed by the "ConfigData" persistence store: page
 * address, pattern, background switch, interval, change-only flag and sound. The constructor loads
 * the fields straight away. loadConfig reloads the store and overwrites every field, using a
 * default for each absent key. writeConfig saves all six fields and commits, so edits made to the
 * fields are lost at the next loadConfig unless written first.
 */
package de.bratano.andwebmonit;

import android.content.Context;

public class ConfigData {
	public String url;
	public String regex;
	public boolean backgroundCheckEnabled;
	public int checkIntervalMinutes;
	public boolean notifyOnChangeOnly;
	public SoundEnum beep;

	private SimplePersistence persist;
	
	public ConfigData(Context ctx) {
		persist = new SimplePersistence(ctx, "ConfigData");
		loadConfig();
	}
	
	public void loadConfig() {
		persist.reload();
		url=persist.getString("url", "https://play.google.com/store/devices/details?id=nexus_10_16gb&feature=device-featured");
		regex=persist.getString("regex", "[ ]class[=]\"hardware-price[^\"]*\">([^<]*)[<][/]");
		backgroundCheckEnabled=persist.getBoolean("backgroundCheckEnabled", false);
		checkIntervalMinutes=persist.getInt("checkIntervalMinutes", 2*60);
		notifyOnChangeOnly=persist.getBoolean("notifyOnChangeOnly", true);
		beep=convertSoundString(persist.getString("beep", "NOTIFY"));
	}
	
	/**
	 * Maps a stored sound string to the enum. "true" becomes BEEP and "false" becomes NONE, and
	 * any value valueOf rejects, including null, falls back to NONE, so a bad stored value never
	 * stops loading.
	 */
	private SoundEnum convertSoundString(String soundValue) {
		if ("true".equals(soundValue)) {
			soundValue="BEEP";
		} else if ("false".equals(soundValue)) {
			soundValue="NONE";
		}
		SoundEnum result = SoundEnum.NONE;
		try {
			result=SoundEnum.valueOf(soundValue);
		} catch (Exception e) {
			//ignore 
		}
		return result;
	}

	public void writeConfig() {
		persist.putString("url", this.url);
		persist.putString("regex", this.regex);
		persist.putBoolean("backgroundCheckEnabled", this.backgroundCheckEnabled);
		persist.putInt("checkIntervalMinutes", this.checkIntervalMinutes);
		persist.putBoolean("notifyOnChangeOnly", this.notifyOnChangeOnly);
		persist.putString("beep", this.beep.toString());
		persist.commit();
	}

	@Override
	public String toString() {
		return "u="+url+",r="+regex+",a="+backgroundCheckEnabled+",m="+checkIntervalMinutes+",c="+notifyOnChangeOnly+",b="+beep.toString();
	}

	public static enum SoundEnum {
		NONE,BEEP,NOTIFY;
	}
}
