/*
 * Runs one web check per alarm broadcast and keeps the alarm chain going. onReceive reads the
 * settings. When background checking is off, it removes the notification and schedules nothing,
 * which ends the chain. Otherwise it starts checkWeb on a new thread unless the static inWork flag
 * shows a check still running, and then asks JobScheduler for the next alarm. checkWeb fetches and
 * parses the page, stores the serialized matches in MatchesData, and posts a notification and
 * plays the sound when the result is worth reporting.
 */
package de.bratano.andwebmonit;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Job extends BroadcastReceiver {

	private static final String TAG = "WEBMON.JOB";

	/**
	 * Static, so it is shared by every receiver instance in the process; only CheckWebRunnable
	 * sets and clears it.
	 */
	private static boolean inWork = false;
	
	public Job() {
		super();
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		ConfigData configData = new ConfigData(context);
		Log.i(TAG,"CONFIG:"+configData.toString());
		if (!configData.backgroundCheckEnabled) {
			Log.i(TAG,"JOB FINISHED");
			// delete notification
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // R.string.app_name is the same id showNotification posts with, so this removes that
            // notification.
            nm.cancel(R.string.app_name);
		} else {
			if (inWork) {
				Log.i(TAG,"LAST JOB STILL RUNNING");
			} else {
				Log.i(TAG,"JOB SCHEDULED");
				try {
					startCheckWeb(context);
				} catch (Exception e) {
					Log.e(TAG,"JOB failed: "+e.getClass()+" - "+e.getMessage(), e);
				}
			}
			// schedule next job, also while the last one still runs, so the chain goes on
			JobScheduler.startScheduling(context, configData.checkIntervalMinutes);
		}
	}

	private void startCheckWeb(Context context) {
		Thread t = new Thread(new CheckWebRunnable(context));
		t.start();
	}

	class CheckWebRunnable implements Runnable {

		private Context ctx;

		public CheckWebRunnable(Context ctx) {
			this.ctx = ctx;
		}
		
		@Override
		public void run() {
			try {
				inWork=true;
				Job.this.checkWeb(ctx);
			} finally {
				// Cleared in finally so that a failing check does not block every later one.
				inWork=false;
			}
		}
		
	}

	private void checkWeb(Context ctx) {
		Log.i(TAG,"Svc.checkWeb");

		// Settings are read again on the worker thread, so a change made after onReceive still
		// applies, including switching checking off.
		ConfigData configData = new ConfigData(ctx);

		try {
			if (configData.backgroundCheckEnabled) {
				String content = WebMonUtil.getWebPageContent(configData.url);
				String[] matches = WebMonUtil.parseWebPage(content, configData.regex);
				Log.i(TAG, "WEBMONSvc.matches="+matches.length);
				String matchesMsg = WebMonUtil.serialize(matches);
				// The new result is stored before comparing, and the previous one (empty on the
				// first run) is returned for the comparison below.
				String oldMatchesMsg = updateResult(ctx, matchesMsg);
				if (configData.notifyOnChangeOnly) {
					if (checkVPChanges(oldMatchesMsg, matchesMsg)) {
						// proceed
					} else {
						Log.d(TAG, "no changes");
						return; // return from method
					}
				} else if (matches.length==0) {
					Log.d(TAG, "no match");
					return; // return from method
				}
				int iconResId = R.drawable.nf_logo;
				String msg = matches.length+" Treffer für "+configData.regex;
	            Intent intent = new Intent(ctx, WebMonitorActivity.class);
				showNotification(ctx, iconResId, msg, intent );
				// playback sound 
				WebMonUtil.playNotifySound(ctx, configData.beep);
			}
		} catch (Exception e) {
			Log.e(TAG, "WEBMONSvc.check failed", e);
		}
	}

	private boolean checkVPChanges(String vpMsg1, String vpMsg2) {
		android.util.Log.e(TAG, "comparing('"+vpMsg1+"', '"+vpMsg2+"')");
		if (vpMsg1==null) {
			vpMsg1="";
		}
		if (vpMsg2==null) {
			vpMsg2="";
		}
		// compare only from the @VP@ marker on
		if (vpMsg1.indexOf("@VP@")!=-1) {
			vpMsg1=vpMsg1.substring(vpMsg1.indexOf("@VP@"));
		}
		if (vpMsg2.indexOf("@VP@")!=-1) {
			vpMsg2=vpMsg2.substring(vpMsg2.indexOf("@VP@"));
		}
		return !vpMsg1.equals(vpMsg2);
	}

	private String updateResult(Context ctx, String matchesMsg) {
		MatchesData data = new MatchesData(ctx);
		String oldMatchesMsg = data.matchesMsg;
		data.matchesMsg=matchesMsg;
		data.writeConfig();
		return oldMatchesMsg;
	}

	private void showNotification(Context ctx, int iconResId, String msg, Intent data) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        Log.i(TAG,"GGBVPSvc.showNotification: '"+msg+"'");
        PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, data, 0);
        Notification notification = new Notification.Builder(ctx).setSmallIcon(iconResId).setTicker(msg)
                .setWhen(System.currentTimeMillis()).setContentTitle(ctx.getText(R.string.app_name))
                .setContentText(msg).setContentIntent(contentIntent).build();
        nm.notify(R.string.app_name, notification);
	}

}
