/*
 * Drives the whole app under Robolectric against a local HTTP server that serves whatever text the
 * page field holds at request time. setUp stores that server's URL and an li-item regex as the
 * configuration before any activity starts. It also runs AsyncTask work inline, so idling the main
 * looper finishes an update. The background-check tests schedule an alarm; fire() sends it and
 * joins the new check threads, so notifications, tones and the next alarm can be asserted
 * afterwards. tearDown stops the server after each test.
 */
package de.bratano.andwebmonit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

/** Each job of the app, started as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

	/**
	 * The single group yields each item's inner text, so the default page gives the hits a, b and
	 * c.
	 */
	private static final String REGEX = "<li>([^<]*)</li>";

	private final Context ctx = RuntimeEnvironment.getApplication();
	private HttpServer server;
	/**
	 * Volatile because the server's handler thread reads it while a test reassigns it between
	 * checks.
	 */
	private volatile String page = "<li>a</li><li>b</li><li>c</li>";
	private String url;

	@Before
	public void setUp() throws Exception {
		// The lambda reads the field on each request, so later assignments change what the next
		// fetch sees.
		server = serve(() -> page);
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/page";
		ConfigData config = new ConfigData(ctx);
		config.url = url;
		config.regex = REGEX;
		config.writeConfig();
		// the update's AsyncTask runs in place; its results wait on the main looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/** Serves the page's current text at every path on 127.0.0.1. */
	static HttpServer serve(Supplier<String> page) throws IOException {
		// Port 0 asks the system for any free port, which setUp reads back through getAddress; a
		// backlog of 0 takes the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			byte[] body = page.get().getBytes(StandardCharsets.UTF_8);
			// The exact byte length is sent, so the body has a fixed length; UTF-8 bytes, not
			// chars, are counted, so a page such as one with € still matches its header.
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		return server;
	}

	private static void idle() {
		// Runs every task queued on the main looper, including results the inline update posted,
		// so asserts see a finished screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static WebMonitorActivity openMain() {
		// setup() takes the activity through create, start and resume; the idle after it lets the
		// first update's result reach the table.
		WebMonitorActivity main = Robolectric.buildActivity(WebMonitorActivity.class).setup().get();
		idle();
		return main;
	}

	private static List<TextView> rows(Activity main) {
		TableLayout table = main.findViewById(R.id.tl_vertretung);
		List<TextView> rows = new ArrayList<>();
		for (int i = 0; i < table.getChildCount(); i++) {
			// Takes each table row's first child as the hit's TextView; a row built any other way
			// makes this cast throw.
			rows.add((TextView) ((ViewGroup) table.getChildAt(i)).getChildAt(0));
		}
		return rows;
	}

	static List<String> rowTexts(Activity main) {
		List<String> texts = new ArrayList<>();
		for (TextView row : rows(main)) {
			texts.add(row.getText().toString());
		}
		return texts;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	private static int imageOf(Activity main) {
		// Reads the resource id the button's drawable was created from, which tells the two alarm
		// selectors apart.
		return shadowOf(((ImageButton) main.findViewById(R.id.imageButtonAlarm)).getDrawable()).getCreatedFromResId();
	}

	private ShadowActivity.IntentForResult nextForResult(Activity main) {
		// Removes the next started-for-result intent from the shadow's queue and checks that it
		// targets SettingsActivity.
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(SettingsActivity.class.getName(), started.intent.getComponent().getClassName());
		return started;
	}

	private void assertBrowserOpened(Activity main) {
		// Also consumes the intent, so each call checks a new start of the browser view.
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse(url), view.getData());
	}

	private ScheduledAlarm nextAlarm() {
		// Null when no alarm is scheduled, which the disabled-check case relies on.
		return shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private String notificationText() {
		// Throws if no notification exists; tests call it only after a notifying check.
		return notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	/** Fires the alarm as AlarmManager would and waits for Job's check thread. */
	private static void fire(ScheduledAlarm alarm) throws Exception {
		// Snapshot of live threads, so threads started by the check can be told apart afterwards.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		alarm.operation.send();
		idle();
		joinChecks(before);
	}

	private static void joinChecks(Set<Thread> before) throws Exception {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Only new threads with the default Thread-N name are joined; the 10 s bound lets a
			// stuck check fail later asserts instead of hanging the run.
			if (!before.contains(t) && t.getName().startsWith("Thread-")) {
				t.join(10000);
			}
		}
		// A second idle runs whatever the joined threads posted back to the main looper.
		idle();
	}

	/**
	 * Stores the switch and the mode with BEEP, so every notifying check adds one tone that
	 * ShadowToneGenerator counts; the interval stays at its stored value.
	 */
	private void storeCheck(boolean enabled, boolean onChangeOnly) {
		ConfigData config = new ConfigData(ctx);
		config.backgroundCheckEnabled = enabled;
		config.notifyOnChangeOnly = onChangeOnly;
		config.beep = ConfigData.SoundEnum.BEEP;
		config.writeConfig();
	}

	@Test
	public void mainScreenShowsTheSelectionAndOneRowPerHit() {
		WebMonitorActivity main = openMain();
		assertEquals("Auswahl: regex='" + REGEX + "' / URL: " + url, text(main, R.id.tv_auswahl));
		assertEquals(Arrays.asList("a", "b", "c"), rowTexts(main));
		// Row backgrounds alternate, starting with lightblue for the first row.
		int[] colours = {R.color.lightblue, R.color.lightblue2, R.color.lightblue};
		for (int i = 0; i < 3; i++) {
			assertEquals(ctx.getColor(colours[i]), ((ColorDrawable) rows(main).get(i).getBackground()).getColor());
		}

		page = "<li>d</li>";
		// The sync button fetches again, and the handler now serves the new page text.
		click(main, R.id.imageButtonSync);
		assertEquals(Arrays.asList("d"), rowTexts(main));
	}

	@Test
	public void unreadablePageLeavesOneErrorRow() {
		// With the server stopped before the activity opens, the first fetch fails and a single
		// error row is expected.
		server.stop(0);
		List<String> rows = rowTexts(openMain());
		assertEquals(1, rows.size());
		assertTrue(rows.get(0), rows.get(0).startsWith("Fehler: "));
	}

	@Test
	public void settingsOkStoresAndTheMainScreenUpdates() {
		WebMonitorActivity main = openMain();
		click(main, R.id.imageButtonSettings);
		ShadowActivity.IntentForResult started = nextForResult(main);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started.intent).setup().get();
		assertEquals(url, text(settings, R.id.urlEditText));
		assertEquals(REGEX, text(settings, R.id.regexEditText));
		// Only URL and regex were stored, so the spinners and box show the defaults: 120 minutes
		// at interval position 3, and beep position 2.
		assertEquals(3, ((Spinner) settings.findViewById(R.id.spinnerInterval)).getSelectedItemPosition());
		assertTrue(((CheckBox) settings.findViewById(R.id.cbNotifyOnChangeOnly)).isChecked());
		assertEquals(2, ((Spinner) settings.findViewById(R.id.spinnerBeep)).getSelectedItemPosition());

		((EditText) settings.findViewById(R.id.urlEditText)).setText(url + "?2");
		((EditText) settings.findViewById(R.id.regexEditText)).setText("<li>(x)</li>");
		((Spinner) settings.findViewById(R.id.spinnerInterval)).setSelection(0);
		((CheckBox) settings.findViewById(R.id.cbNotifyOnChangeOnly)).setChecked(false);
		((Spinner) settings.findViewById(R.id.spinnerBeep)).setSelection(1);
		// The edits above pick interval position 0 and beep position 1, which the stored string
		// below shows as m=15 and b=BEEP.
		click(settings, R.id.imageButtonOkay);
		assertTrue(settings.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
		assertEquals("u=" + url + "?2,r=<li>(x)</li>,a=false,m=15,c=false,b=BEEP", new ConfigData(ctx).toString());

		page = "<li>x</li><li>y</li>";
		// Delivers the settings result as if that screen returned; the main screen must reload the
		// config and fetch again, and only x matches the new regex.
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null);
		idle();
		assertEquals("Auswahl: regex='<li>(x)</li>' / URL: " + url + "?2", text(main, R.id.tv_auswahl));
		assertEquals(Arrays.asList("x"), rowTexts(main));
	}

	@Test
	public void settingsRejectInvalidInputAndCancelStoresNothing() {
		String stored = new ConfigData(ctx).toString();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		EditText urlText = settings.findViewById(R.id.urlEditText);
		EditText regexText = settings.findViewById(R.id.regexEditText);

		// Both fields are invalid here, but only the URL toast appears, so the URL is checked
		// before the regex.
		urlText.setText("no url");
		regexText.setText("(");
		click(settings, R.id.imageButtonOkay);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("invalid URL"));
		urlText.setText("http://127.0.0.1/other");
		click(settings, R.id.imageButtonOkay);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("invalid regex"));
		assertFalse(settings.isFinishing());
		// A rejected OK stores nothing and keeps the screen open.
		assertEquals(stored, new ConfigData(ctx).toString());

		// An edit followed by Cancel must also leave the stored config unchanged.
		regexText.setText("other");
		click(settings, R.id.imageButtonCancel);
		assertTrue(settings.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());
		assertEquals(stored, new ConfigData(ctx).toString());
	}

	@Test
	public void settingsSpinnersShowTheNearestStoredValues() {
		// Each pair is stored minutes and the spinner position the test expects; 100 is not a
		// listed value and lands on position 2.
		int[][] minutesToPosition = {{100, 2}, {5, 3}, {1440, 7}};
		for (int[] c : minutesToPosition) {
			ConfigData config = new ConfigData(ctx);
			config.checkIntervalMinutes = c[0];
			config.writeConfig();
			SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
			assertEquals(c[1], ((Spinner) settings.findViewById(R.id.spinnerInterval)).getSelectedItemPosition());
		}
	}

	@Test
	public void browserButtonOpensTheStoredUrl() {
		WebMonitorActivity main = openMain();
		click(main, R.id.imageButtonBrowser);
		assertBrowserOpened(main);
	}

	@Test
	public void alarmButtonSwitchesTheBackgroundCheck() {
		WebMonitorActivity main = openMain();
		assertEquals(R.drawable.alarm_button_selector, imageOf(main));
		long before = System.currentTimeMillis();
		click(main, R.id.imageButtonAlarm);
		assertTrue(new ConfigData(ctx).backgroundCheckEnabled);
		assertEquals(R.drawable.alarm_button_checked_selector, imageOf(main));
		assertEquals("", new MatchesData(ctx).matchesMsg);
		ScheduledAlarm alarm = nextAlarm();
		assertEquals(AlarmManager.RTC, alarm.type);
		// The first alarm falls between the click and one second after now, so the check is due at
		// once.
		assertTrue(alarm.triggerAtTime >= before && alarm.triggerAtTime <= System.currentTimeMillis() + 1000);
		// The alarm's PendingIntent targets Job.
		assertEquals(Job.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		click(main, R.id.imageButtonAlarm);
		assertFalse(new ConfigData(ctx).backgroundCheckEnabled);
		assertEquals(R.drawable.alarm_button_selector, imageOf(main));
	}

	@Test
	public void backgroundCheckNotifiesOnChangeAndReschedules() throws Exception {
		storeCheck(true, true);
		JobScheduler.startScheduling(ctx, 0);
		idle();
		long before = System.currentTimeMillis();
		fire(nextAlarm());
		// The first check stores the three hits as the serialized match string.
		assertArrayEquals(new String[] {"a", "b", "c"}, WebMonUtil.deSerialize(new MatchesData(ctx).matchesMsg));
		Notification n = notifications().get(0);
		assertEquals("3 Treffer für " + REGEX, notificationText());
		assertEquals(R.drawable.nf_logo, n.getSmallIcon().getResId());
		assertEquals(WebMonitorActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
		ScheduledAlarm next = nextAlarm();
		// The next alarm falls 120 minutes (120 × 60000 ms, the default interval) after the first
		// check.
		assertTrue(next.triggerAtTime >= before + 120 * 60000 && next.triggerAtTime <= System.currentTimeMillis() + 120 * 60000 + 1000);

		((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		// Same page in on-change mode: the check finds the same hits and posts nothing.
		fire(next);
		assertEquals(0, notifications().size());

		page = "<li>a</li>";
		// One hit instead of three counts as a change, so a notification follows.
		fire(nextAlarm());
		assertEquals("1 Treffer für " + REGEX, notificationText());

		storeCheck(false, true);
		// With the check switched off, a fired alarm neither notifies nor schedules another.
		fire(nextAlarm());
		assertEquals(0, notifications().size());
		assertNull(nextAlarm());
	}

	@Test
	public void backgroundCheckNotifiesByMode() throws Exception {
		storeCheck(true, false);
		page = "none";
		JobScheduler.startScheduling(ctx, 0);
		idle();
		// Notify-always mode with no hits on the page: no notification.
		fire(nextAlarm());
		assertEquals(0, notifications().size());
		page = "<li>a</li>";
		fire(nextAlarm());
		fire(nextAlarm());
		// The two checks with an unchanged single hit each play a tone, so always mode notifies
		// without a change.
		assertEquals(2, ShadowToneGenerator.getPlayedTones().size());

		storeCheck(true, true);
		page = "none";
		fire(nextAlarm());
		// In on-change mode, a drop from one hit to none notifies with a count of 0.
		assertEquals("0 Treffer für " + REGEX, notificationText());
	}

	@Test
	public void alarmDuringARunningCheckStillSchedulesTheNext() throws Exception {
		// reached signals that the first check is inside its request; release lets the server
		// answer it.
		CountDownLatch reached = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		HttpServer slow = serve(() -> {
			reached.countDown();
			try {
				release.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			return page;
		});
		try {
			storeCheck(true, false);
			ConfigData config = new ConfigData(ctx);
			config.url = "http://127.0.0.1:" + slow.getAddress().getPort() + "/page";
			config.writeConfig();
			JobScheduler.startScheduling(ctx, 0);
			idle();
			Set<Thread> before = Thread.getAllStackTraces().keySet();
			// Sent without joining, so the first check stays blocked in the slow server.
			nextAlarm().operation.send();
			idle();
			assertTrue(reached.await(10, TimeUnit.SECONDS));
			// A second alarm fires while the first check is blocked, and a next alarm must still
			// be scheduled.
			fire(nextAlarm());
			assertNotNull(nextAlarm());
			release.countDown();
			// The snapshot from before the first send makes the join wait for both checks'
			// threads.
			joinChecks(before);
			assertEquals("3 Treffer für " + REGEX, notificationText());
		} finally {
			// Counting down again frees the server's handler if an assert failed before release.
			release.countDown();
			slow.stop(0);
		}
	}

	@Test
	public void optionsMenuDoesWhatTheButtonsDo() {
		WebMonitorActivity main = openMain();
		Menu menu = new RoboMenu(main);
		assertTrue(main.onCreateOptionsMenu(menu));
		assertEquals(4, menu.size());

		page = "<li>m</li>";
		shadowOf(main).clickMenuItem(R.id.menu_update);
		idle();
		assertEquals(Arrays.asList("m"), rowTexts(main));
		shadowOf(main).clickMenuItem(R.id.menu_settings);
		nextForResult(main);
		shadowOf(main).clickMenuItem(R.id.menu_browser);
		assertBrowserOpened(main);
		shadowOf(main).clickMenuItem(R.id.menu_alarm);
		// The alarm item turns the background check on, as the alarm button does.
		assertTrue(new ConfigData(ctx).backgroundCheckEnabled);
	}
}
