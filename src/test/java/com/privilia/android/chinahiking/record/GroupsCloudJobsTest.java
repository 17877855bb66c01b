/*
 * Runs the main screen and its child screens under Robolectric against a CloudServer started for
 * each test, covering live location broadcast, markers shared with a group, and feedback. start()
 * points the app at the server and grants location and storage permissions before setup, so the
 * main screen starts with them; stop() tears down in about the reverse order and empties the
 * tGroup table. The live tests either start broadcast through SendLocationActivity or call
 * startOnServer(), which switches it on at the server and writes the prefs the app reads. They
 * then feed GPS fixes to the APL service with fix() and poll the public live page with get(). The
 * await, shown and text helpers come from GroupsTestData.
 */
package com.privilia.android.chinahiking.record;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static com.privilia.android.chinahiking.GroupsTestData.await;
import static com.privilia.android.chinahiking.GroupsTestData.shown;
import static com.privilia.android.chinahiking.GroupsTestData.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Spinner;
import android.widget.TextView;

import com.privilia.android.chinahiking.APL;
import com.privilia.android.chinahiking.FeedbackActivity2;
import com.privilia.android.chinahiking.GroupsTestData;
import com.privilia.android.chinahiking.HikingUtils;
import com.privilia.android.chinahiking.MarkerShareActivity;
import com.privilia.android.chinahiking.MyApplication;
import com.privilia.android.chinahiking.R;
import com.privilia.android.chinahiking.SendLocationActivity;
import com.privilia.android.chinahiking.TrackDatabase;
import com.privilia.android.chinahiking.bean.MarkerBean;
import com.privilia.android.chinahiking.bean.ResponseBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;

import cloudserver.CloudServer;

/** From the main screen, against the cloud server replacement: live broadcast (APL uploads, live icons), markers shared with a group, feedback. */
@RunWith(RobolectricTestRunner.class)
public class GroupsCloudJobsTest {
	private CloudServer server;
	private ActivityController<MainActivity4> controller;
	private MainActivity4 main;
	/**
	 * Set only by the tests that build APL; stop() destroys it when set.
	 */
	private ServiceController<APL> service;
	private TrackDatabase db;

	@Before
	public void start() {
		server = CloudServer.start(0);
		server.useForApp();
		controller = Robolectric.buildActivity(MainActivity4.class);
		// Permissions are granted on the application before setup runs.
		shadowOf(controller.get().getApplication()).grantPermissions(ACCESS_FINE_LOCATION, WRITE_EXTERNAL_STORAGE);
		main = controller.setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		db = new TrackDatabase(main);
		db.open();
	}

	@After
	public void stop() {
		db.execSql("delete from tGroup");
		db.closeDatabase();
		// The service is destroyed before the activity and the server go away.
		if (service != null) service.destroy();
		controller.pause().stop().destroy();
		server.stop();
	}

	@Test
	public void menuStartsBroadcastAndServiceUploadsAtInterval() throws Exception {
		shadowOf(main).clickMenuItem(R.id.miLiveBroadcast);
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(SendLocationActivity.class.getName(), open.getComponent().getClassName());
		SendLocationActivity send = Robolectric.buildActivity(SendLocationActivity.class, open).setup().get();

		send.findViewById(R.id.btnStartLive).performClick();
		// The start request goes to the server on another thread, so the test waits for the live
		// hint instead of idling once.
		await(() -> send.getString(R.string.hint_now_in_live).equals(text(send, R.id.tvLiveHint)));
		// The broadcast URL is read from the share chooser the screen opened.
		String url = shared(send);

		// Interval 2 for uploads; the test later sleeps 2.1 s of real time before expecting the
		// next upload.
		HikingUtils.setPrefInt(send, "pref_live_broadcast_interval", 2);
		Intent started = shadowOf(main.getApplication()).getNextStartedService();
		assertEquals(APL.class.getName(), started.getComponent().getClassName());
		service = Robolectric.buildService(APL.class, started).create().startCommand(0, 1);
		fix(121.4737);
		// The first fix is uploaded and shows up on the live page.
		await(() -> get(url).contains("121.4737"));
		assertTrue(text(send, R.id.tvLocationHint).startsWith(send.getString(R.string.position_received)));
		fix(121.4738);
		// The fix sent right after is expected not to be uploaded: the upload count stays at 1 and
		// the page never shows 121.4738.
		assertEquals(1, HikingUtils.getPrefInt(send, "pref_live_broadcast_number", 0));
		Thread.sleep(2100);
		fix(121.4739);
		await(() -> get(url).contains("121.4739"));
		assertTrue(!get(url).contains("121.4738"));
	}

	@Test
	public void liveIconsShareAndStopBroadcastAndNextOneUploads() throws Exception {
		String url = startOnServer();
		Intent started = shadowOf(main.getApplication()).getNextStartedService();
		service = Robolectric.buildService(APL.class, started).create().startCommand(0, 1);
		fix(121.4737);
		await(() -> get(url).contains("121.4737"));
		main.findViewById(R.id.tvSendLocation).performClick();
		assertEquals(SendLocationActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// Pause then resume runs the main screen's resume path before the live icons are clicked.
		controller.pause().resume();
		main.findViewById(R.id.ivLiveBroadcast).performClick();
		main.findViewById(R.id.ivShareLiveBroadcast).performClick();
		assertEquals(url, shared(main));

		main.findViewById(R.id.ivLiveBroadcast).performClick();
		main.findViewById(R.id.ivStopLiveBroadcast).performClick();
		await(() -> shown(main, main.getString(R.string.succeed_stop_live_broadcast)));
		assertTrue(get(url).contains("\"live\":false"));
		// A stop confirmed by the server clears the broadcast begin time to 0.
		assertEquals(0L, HikingUtils.getPrefLong(main, "pref_live_broadcast_begin_time", 0L));

		controller.pause();
		// A new start command reaches the service while the main screen is paused; the next
		// broadcast's fixes must still reach the new page.
		service.startCommand(0, 2);
		String next = startOnServer();
		fix(121.4738);
		await(() -> get(next).contains("121.4738"));
	}

	@Test
	public void unconfirmedStopIsRetriedUntilServerConfirms() throws Exception {
		String url = startOnServer();
		// A message with what 98 and a ResponseBean built from zeros is posted to the UI handler;
		// the screen shows the stop as failed.
		main.uiHandler.obtainMessage(98, new ResponseBean(0, 0, "", 0)).sendToTarget();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shown(main, main.getString(R.string.failed_stop_live_broadcast)));
		// Advancing the looper by 3 s lets the retry run, which this time reaches the server and
		// ends in the success message.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		await(() -> shown(main, main.getString(R.string.succeed_stop_live_broadcast)));
		assertTrue(get(url).contains("\"live\":false"));
	}

	@Test
	public void selectedMarkersReachChosenGroup() throws Exception {
		// Seeds a group with the given codes and marks it as joined, so the share screen has a
		// group to offer.
		GroupsTestData.joined(db, main, GroupsTestData.seedGroup(main, "888", "4321"));
		MyApplication.markers = new ArrayList<MarkerBean>();
		for (int i = 0; i < 2; i++) MyApplication.markers.add(new MarkerBean(i + 1, 31.2, 121.4 + i, "Spring " + i, "", 0, 0));
		MarkerShareActivity share = Robolectric.buildActivity(MarkerShareActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The joined group, named Hills, is preselected in the spinner.
		assertEquals("Hills", ((Spinner) share.findViewById(R.id.spGroup)).getSelectedItem());
		share.findViewById(R.id.btnShare).performClick();
		await(() -> shown(share, share.getString(R.string.ok)));
	}

	@Test
	public void feedbackRefusedEmptyThenSentAndConfirmed() throws Exception {
		shadowOf(main).clickMenuItem(R.id.miFeedback);
		assertEquals(FeedbackActivity2.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// The feedback entry on the main screen starts the same activity as the menu; this second
		// intent is the one built.
		main.findViewById(R.id.tvFeedback).performClick();
		FeedbackActivity2 feedback = Robolectric.buildActivity(FeedbackActivity2.class, shadowOf(main).getNextStartedActivity()).setup().get();
		feedback.findViewById(R.id.btnSend).performClick();
		// An empty message is refused with a toast and nothing is sent.
		assertEquals(feedback.getString(R.string.emptyFeedback), ShadowToast.getTextOfLatestToast());
		feedback.findViewById(R.id.cbxReply).performClick();
		((TextView) feedback.findViewById(R.id.etName)).setText("Bob");
		((TextView) feedback.findViewById(R.id.etContact)).setText("bob@example.org");
		((TextView) feedback.findViewById(R.id.etFeedback)).setText("Great maps & tracks");
		feedback.findViewById(R.id.btnSend).performClick();
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(feedback.getString(R.string.feedbackSuccess), shadowOf(dialog).getMessage().toString());
		// The dialog's positive button closes the feedback screen after a success.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(feedback.isFinishing());
	}

	/** An error reply and then no server at all: each ends in the failure dialog, whose button clears the form for another try. */
	@Test
	public void feedbackThatCannotBeSentShowsTheFailureAndFreesTheForm() throws Exception {
		FeedbackActivity2 feedback = Robolectric.buildActivity(FeedbackActivity2.class).setup().get();
		// Appending /missing to the current host gives an error reply; port 1 on the loopback
		// address gives no server.
		for (String host : new String[] { System.getProperty("chinahiking.feedbackHost") + "/missing", "http://127.0.0.1:1" }) {
			System.setProperty("chinahiking.feedbackHost", host);
			((TextView) feedback.findViewById(R.id.etFeedback)).setText("Great maps");
			feedback.findViewById(R.id.btnSend).performClick();
			await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(feedback.getString(R.string.feedbackFail), shadowOf(dialog).getMessage().toString());
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(feedback.findViewById(R.id.btnSend).isEnabled());
			// Clearing the last dialog makes the next round's await wait for a new one.
			ShadowAlertDialog.reset();
		}
	}

	@Test
	public void feedbackReplyAfterTheScreenClosedShowsNothing() throws Exception {
		ActivityController<FeedbackActivity2> screen = Robolectric.buildActivity(FeedbackActivity2.class).setup();
		((TextView) screen.get().findViewById(R.id.etFeedback)).setText("Great maps");
		screen.get().findViewById(R.id.btnSend).performClick();
		// The screen is destroyed while the request is still in flight.
		screen.pause().stop().destroy();
		// About 1 s of sleeps and idles gives the reply time to arrive and be handled.
		for (int i = 0; i < 20; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}

	/**
	 * Starts a broadcast at the server directly under an id made from the device id and the begin
	 * time in hex. It then writes the begin time, id and live URL to the prefs as the app would
	 * after its own start, and returns the live page URL.
	 */
	private String startOnServer() throws Exception {
		long begin = System.currentTimeMillis();
		String id = HikingUtils.getDeviceId(main) + Long.toHexString(begin);
		String base = HikingUtils.getBaseUrl(main);
		get(base + "doLiveBroadcast.jsp?do=1&d=" + id);
		HikingUtils.setPrefLong(main, "pref_live_broadcast_begin_time", begin);
		HikingUtils.setPrefString(main, "pref_live_broadcast_encrypted", id);
		HikingUtils.setPrefString(main, "pref_live_broadcast_url", base + "live.jsp?d=" + id);
		return base + "live.jsp?d=" + id;
	}

	private void fix(double longitude) {
		// Moves the main looper's clock 2 s on before each fix. The fix has a fixed latitude and
		// the given longitude, and carries the current wall and elapsed times; the final idle lets
		// location listeners run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(31.2304);
		location.setLongitude(longitude);
		location.setAccuracy(8f);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(main.getSystemService(LocationManager.class)).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The share sends a chooser; the text sits in the send intent wrapped in its EXTRA_INTENT.
	 */
	private static String shared(Activity activity) {
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
	}

	private static String get(String url) throws Exception {
		return GroupsTestData.call(url, null);
	}
}
