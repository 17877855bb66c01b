/*
 * Helpers for the groups tests. await polls a condition while advancing the Robolectric main
 * looper. text and shown read what a screen displays. call posts to or fetches from the server
 * with OkHttp. seedGroup and joined create a group on the server and store one joined group
 * locally, so a test can link the two through the returned id.
 */
package com.privilia.android.chinahiking;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.privilia.android.chinahiking.bean.GroupBean;

import java.time.Duration;
import java.util.concurrent.Callable;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** For the groups tests: waits for cloud replies, reads what a screen shows, seeds the server and the group table. */
public final class GroupsTestData {

	/**
	 * Polls up to 100 times. Each round sleeps 50 ms of real time for background threads and
	 * advances the main looper by 50 ms for posted work, so the wait lasts about 5 s at most. The
	 * final assertion fails the test if the condition is still false.
	 */
	public static void await(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 100 && !done.call(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		assertTrue("waited too long", done.call());
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	public static boolean shown(Activity activity, String text) {
		StringBuilder out = new StringBuilder();
		collect(activity.getWindow().getDecorView(), out);
		return out.toString().contains(text);
	}

	/**
	 * Walks the views depth first and puts each TextView's text on its own line, so a searched
	 * string without a newline cannot match across two views.
	 */
	private static void collect(View view, StringBuilder out) {
		if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
		}
	}

	/**
	 * Sends a JSON POST when body is non-null and a GET otherwise. The response is closed by
	 * try-with-resources after its body is read.
	 */
	public static String call(String url, String body) throws Exception {
		Request.Builder request = new Request.Builder().url(url);
		if (body != null) request.post(RequestBody.create(MediaType.parse("application/json"), body));
		try (Response response = new OkHttpClient().newCall(request.build()).execute()) {
			return response.body().string();
		}
	}

	public static long seedGroup(Context context, String number, String password) throws Exception {
		String reply = call(HikingUtils.getBaseUrl(context) + "uploadGroupBuilding.jsp", "{\"groupName\":\"Hills\",\"groupNo\":\""
				+ number + "\",\"password\":\"" + password + "\",\"myName\":\"Eve\",\"aid\":\"OTHER\"}");
		// Keeps only the digits of the "message" field, so a reply {"code":0,"message":"42"}
		// yields 42. If there is no such field, replaceAll leaves the reply unchanged and
		// parseLong throws.
		return Long.parseLong(reply.replaceAll(".*\"message\":\"(\\d+)\".*", "$1"));
	}

	public static void joined(TrackDatabase db, Context context, long sgid) {
		// Clears tGroup first so the saved row is the only group. sgid can be the id seedGroup
		// returned.
		db.execSql("delete from tGroup");
		db.saveGroupJoining(new GroupBean("Hills", "888", "4321", "Bob", HikingUtils.getDeviceId(context), 0, sgid, 0));
	}
}
