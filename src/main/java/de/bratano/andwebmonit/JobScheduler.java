/*
 * Arms the alarm that fires Job. startScheduling broadcasts to this receiver with the delay in
 * minutes, and onReceive sets a one-shot wall-clock alarm that far ahead plus 200 ms.
 */
package de.bratano.andwebmonit;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Date;

public class JobScheduler extends BroadcastReceiver {

	private final static String TAG = "WEBMON.Scheduler";

	public JobScheduler() {
		super();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		int delayMinutes = intent.getIntExtra("de.bratano.andwebmon.DELAYMINUTES", 15); // default 15 minutes
		// freshly create new intent - original intent is for this class
		Intent i = new Intent(context, Job.class);
		// The same Job intent with request code 0 is used each time, so a new set call replaces a
		// pending alarm instead of adding a second one.
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, i, 0);
		//... schedule job
		long timeNow = new Date().getTime();
		// For 120 minutes: 120*60*1000 = 7,200,000 ms. The largest interval offered, 1440, gives
		// 86,400,000, which still fits in int.
		Date d = new Date(delayMinutes * 60 * 1000 + timeNow+200);
		AlarmManager aManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		aManager.set(AlarmManager.RTC, d.getTime(), sender);
		Log.i(TAG, "Next Job execution scheduled: "+d.getDay()+", "+d.getHours()+":"+d.getMinutes());
	}

	public static void startScheduling(Context ctx, int delayMinutes) {
		Log.i(TAG, "startScheduling");
        Intent intent = new Intent(ctx, JobScheduler.class);	
        intent.putExtra("de.bratano.andwebmon.DELAYMINUTES", delayMinutes);
        ctx.sendBroadcast(intent);
	}
}
