package com.privilia.android.chinahiking;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The trial: open on a fresh install, closed once the install lies past the trial and the paid deadline. */
@RunWith(RobolectricTestRunner.class)
public class TrialCheckTest {

	// as MainActivity4 does on its first start: the earliest install time found, else now
	private static long storeInstallTime(Context context, TrackDatabase database, long now) {
		long installTime = database.getFirstInstallTime();
		if (installTime < 10000) installTime = now;
		HikingUtils.setPrefLong(context, "APP_INSTALL_TIME", installTime);
		database.saveAppInstallTime(now);
		return installTime;
	}

	@Test
	public void trialPassesOnlyAfterTrialAndDeadline() {
		Context context = RuntimeEnvironment.getApplication();
		TrackDatabase database = new TrackDatabase(context);
		database.open();
		long now = System.currentTimeMillis();
		storeInstallTime(context, database, now);
		database.closeDatabase();

		assertFalse(HikingUtils.isPastDeadline(context));
		assertFalse(HikingUtils.isOldUnpaidInstall(context));

		// installed 61 days ago, paid deadline still ahead
		HikingUtils.setPrefLong(context, "APP_INSTALL_TIME", now - 61L * 86400000L);
		HikingUtils.setPrefLong(context, "PREFS_DEADLINE", now + 86400000L);
		assertFalse(HikingUtils.isPastDeadline(context));

		// the paid deadline is over too
		HikingUtils.setPrefLong(context, "PREFS_DEADLINE", now - 86400000L);
		assertTrue(HikingUtils.isPastDeadline(context));
		assertFalse(HikingUtils.isOldUnpaidInstall(context));

		// installed more than 3650 days ago and never paid
		HikingUtils.setPrefLong(context, "APP_INSTALL_TIME", now - 3651L * 86400000L);
		assertTrue(HikingUtils.isOldUnpaidInstall(context));
	}
}
