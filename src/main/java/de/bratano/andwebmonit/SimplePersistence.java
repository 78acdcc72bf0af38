/*
 * Wraps one named, app-private SharedPreferences file. Reads go straight to the loaded
 * preferences. Puts collect in a single lazily made editor, which commit() writes synchronously
 * and then drops, so a value that has been put is not readable until commit. reload() fetches the
 * preferences for the name again.
 */
package de.bratano.andwebmonit;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A named store on the app's private SharedPreferences; puts are collected in one editor until
 * commit() writes them.
 */
public class SimplePersistence {

	private Context ctx;
	private String name;
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;

	public SimplePersistence(Context ctx, String name) {
		this.ctx = ctx;
		this.name = name;
		reload();
	}

	public void reload() {
		prefs = ctx.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public String getString(String key, String defValue) {
		return prefs.getString(key, defValue);
	}

	public boolean getBoolean(String key, boolean defValue) {
		return prefs.getBoolean(key, defValue);
	}

	public int getInt(String key, int defValue) {
		return prefs.getInt(key, defValue);
	}

	public void putString(String key, String value) {
		editor().putString(key, value);
	}

	public void putBoolean(String key, boolean value) {
		editor().putBoolean(key, value);
	}

	public void putInt(String key, int value) {
		editor().putInt(key, value);
	}

	public void commit() {
		editor().commit();
		editor = null;
	}

	/**
	 * Made on the first put after construction or after a commit, so a batch of puts shares one
	 * editor.
	 */
	private SharedPreferences.Editor editor() {
		if (editor == null) {
			editor = prefs.edit();
		}
		return editor;
	}
}
