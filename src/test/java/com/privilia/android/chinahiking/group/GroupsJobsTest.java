/*
 * Drives GroupActivity's build and join tabs against a CloudServer started for each test. fill
 * types the form fields and clicks confirm. await then polls the tab's group count and the shown
 * messages, read through GroupsTestData.shown. Leaving goes through a row's overflow, which opens
 * a confirm dialog whose positive button the test clicks. Local tGroup rows are removed before and
 * after each test so the lists start empty.
 */
package com.privilia.android.chinahiking.group;

import static com.privilia.android.chinahiking.GroupsTestData.await;
import static com.privilia.android.chinahiking.GroupsTestData.seedGroup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.privilia.android.chinahiking.GroupsTestData;
import com.privilia.android.chinahiking.HikingUtils;
import com.privilia.android.chinahiking.R;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import cloudserver.CloudServer;

/** Groups against the cloud server replacement: build, join, the server's refusals, leave after the confirm dialog. */
@RunWith(RobolectricTestRunner.class)
public class GroupsJobsTest {
	/**
	 * Shared between setup, tests and teardown; activity is replaced after a recreate.
	 */
	private CloudServer server;
	private ActivityController<GroupActivity> controller;
	private GroupActivity activity;

	@Before
	public void start() {
		server = CloudServer.start(0);
		// The activity is built only after useForApp, so its requests go to this server.
		server.useForApp();
		controller = Robolectric.buildActivity(GroupActivity.class).setup();
		activity = controller.get();
		activity.groupStore.execSql("delete from tGroup");
		// The idle lets the activity's startup work finish after the table is cleared.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void stop() {
		activity.groupStore.execSql("delete from tGroup");
		controller.pause().stop().destroy();
		server.stop();
	}

	@Test
	public void buildGroupIsListed() throws Exception {
		View tab = activity.buildFragment.getView();
		// Building group "Peaks" with number 777 and a 4-digit password lists it once and turns on
		// pref_group_tracks_allowed.
		fill(tab, "Peaks", "777", "4321", "Ann");
		await(() -> count(tab) == 1);
		await(() -> shown(R.string.build_group_success));
		assertEquals("Peaks", name(tab));
		assertTrue(HikingUtils.getDefaultPrefBoolean(activity, "pref_group_tracks_allowed", false));
	}

	@Test
	public void buildRefusesShortPasswordAndExistingNumber() throws Exception {
		View tab = activity.buildFragment.getView();
		// The password "123" is refused for having fewer than 4 digits. Number 777 is then seeded
		// on the server, so a valid build is refused as existing and nothing is listed.
		fill(tab, "Peaks", "777", "123", "Ann");
		await(() -> shown(R.string.atleast_4_numbers));
		seedGroup(activity, "777", "9999");
		fill(tab, "Peaks", "777", "4321", "Ann");
		await(() -> shown(R.string.build_group_existed));
		assertEquals(0, count(tab));
	}

	@Test
	public void joinByNumberAndPassword() throws Exception {
		seedGroup(activity, "888", "4321");
		View tab = activity.joinFragment.getView();
		// The join tab is filled without a name. The listed name "Hills" comes from the server's
		// group.
		fill(tab, null, "888", "4321", "Bob");
		await(() -> count(tab) == 1);
		await(() -> shown(R.string.join_group_success));
		assertEquals("Hills", name(tab));
	}

	@Test
	public void joinShowsUnknownNumberAndWrongPassword() throws Exception {
		seedGroup(activity, "888", "4321");
		View tab = activity.joinFragment.getView();
		// An unknown number shows join_no_group. A wrong password shows the server's refusal text
		// after the "Joining Group Error:" prefix.
		fill(tab, null, "999", "4321", "Bob");
		await(() -> shown(R.string.join_no_group));
		fill(tab, null, "888", "0000", "Bob");
		await(() -> GroupsTestData.shown(activity, "Joining Group Error:Wrong password"));
		assertEquals(0, count(tab));
	}

	@Test
	public void leaveAfterConfirm() throws Exception {
		seedGroup(activity, "888", "4321");
		View tab = activity.joinFragment.getView();
		fill(tab, null, "888", "4321", "Bob");
		await(() -> count(tab) == 1);
		AlertDialog dialog = leave(tab);
		// The dialog names the group being left.
		assertEquals(activity.getString(R.string.hint_leave_group, "Hills"), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> count(tab) == 0);
		await(() -> shown(R.string.leaveResult_SUCCESS_LEAVE_MEMBER));
	}

	@Test
	public void leaveFailsWhenServerKnowsNoMembership() throws Exception {
		// The group is recorded as joined only locally, so the server knows no membership. Leaving
		// then fails and the row stays; refreshGroupList shows the row first.
		GroupsTestData.joined(activity.groupStore, activity, seedGroup(activity, "888", "4321"));
		activity.joinFragment.refreshGroupList();
		View tab = activity.joinFragment.getView();
		leave(tab).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> shown(R.string.leaveResult_FAILED_LEAVE_MEMBER));
		assertEquals(1, count(tab));
	}

	@Test
	public void leaveAfterTheScreenTurns() throws Exception {
		seedGroup(activity, "888", "4321");
		fill(activity.joinFragment.getView(), null, "888", "4321", "Bob");
		await(() -> count(activity.joinFragment.getView()) == 1);
		// recreate() replaces the activity as a screen turn does. The join tab is looked up among
		// the new activity's fragments, and joinTab is final so the lambdas can capture it.
		controller.recreate();
		activity = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
		View tab = null;
		for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (f instanceof JoinGroupFragment) tab = f.getView();
		}
		final View joinTab = tab;
		leave(joinTab).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> count(joinTab) == 0);
		await(() -> shown(R.string.leaveResult_SUCCESS_LEAVE_MEMBER));
	}

	/**
	 * Waits out the last snackbar before typing. A null name skips the name field, which only the
	 * build tab fills.
	 */
	private void fill(View tab, String name, String number, String password, String nickname) {
		letLastSnackbarEnd();
		if (name != null) ((TextView) tab.findViewById(R.id.etGroupName)).setText(name);
		((TextView) tab.findViewById(R.id.etGroupNo)).setText(number);
		((TextView) tab.findViewById(R.id.etGroupPassword)).setText(password);
		((TextView) tab.findViewById(R.id.etMyName)).setText(nickname);
		tab.findViewById(R.id.btnConfirm).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Material's SnackbarManager holds a waiting snackbar only weakly, so one queued behind a shown
	 * snackbar is lost if the garbage collector runs first; each action starts once the last has gone.
	 */
	private static void letLastSnackbarEnd() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
	}

	/**
	 * Opens the overflow of a freshly built view for row 0 and returns the dialog that click
	 * showed.
	 */
	private static AlertDialog leave(View tab) {
		letLastSnackbarEnd();
		ListView list = tab.findViewById(R.id.lvGroup);
		list.getAdapter().getView(0, null, list).findViewById(R.id.ivOverflow).performClick();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static int count(View tab) {
		ListView list = tab.findViewById(R.id.lvGroup);
		// A null adapter, before the first load, counts as no groups.
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
	}

	private static String name(View tab) {
		ListView list = tab.findViewById(R.id.lvGroup);
		// The name is read from a row view built for position 0, so at least one group must be
		// listed.
		return ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tvGroupName)).getText().toString();
	}

	private boolean shown(int text) {
		return GroupsTestData.shown(activity, activity.getString(text));
	}
}
