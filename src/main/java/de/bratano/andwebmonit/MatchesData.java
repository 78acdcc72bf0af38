/*
 * Keeps the last serialized match result in its own "MatchesData" store, an empty string until
 * first written, so Job can compare each new result against it.
 */
package de.bratano.andwebmonit;

import android.content.Context;

public class MatchesData {

	private static final String PREFSTORE_MATCHESDATA = "MatchesData";
	public String matchesMsg;
	
	private SimplePersistence persist;
	
	public MatchesData(Context ctx) {
		persist = new SimplePersistence(ctx, PREFSTORE_MATCHESDATA);
		load();
	}
	
	public void load() {
		persist.reload();
		matchesMsg=persist.getString("matchesMsg", "");
	}

	public void writeConfig() {
		persist.putString("matchesMsg", this.matchesMsg);
		persist.commit();
	}

	@Override
	public String toString() {
		return matchesMsg;
	}
}
