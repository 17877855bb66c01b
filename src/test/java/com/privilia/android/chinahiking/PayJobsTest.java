/*
 * Robolectric tests of the pay, trial and ad flows, run through real activities. Each test sets
 * install-time, deadline or paid-time preferences, starts MainActivity4 or a pay screen, clicks
 * views and idles the main looper. It then checks the next started intent, the latest toast, the
 * snackbar text, log lines and stored preferences. BillingClient.setTestPurchase injects the
 * purchase the pay screens see. Two tests also run a CloudServer that the app uses for its payment
 * check, stopping it in finally.
 */
package com.privilia.android.chinahiking;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.AdView;
import com.privilia.android.chinahiking.pay.AlipayActivity;
import com.privilia.android.chinahiking.pay.MyPayjsActivity;
import com.privilia.android.chinahiking.record.MainActivity4;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.concurrent.Callable;

import cloudserver.CloudServer;

/** Payments, trial and ads: the no-ads screen from the main menu, the other pay screens, the pay pages, the gated actions and the banners. */
@RunWith(RobolectricTestRunner.class)
public class PayJobsTest {

	/**
	 * Milliseconds in one day: 24 × 60 × 60 × 1000 = 86400000.
	 */
	private static final long DAY = 86400000L;

	/**
	 * Runs after every test so a purchase injected by one test cannot reach the next.
	 */
	@After
	public void clearPurchase() {
		BillingClient.setTestPurchase(null, null);
	}

	@Test
	public void noAdsMenuOpensPayScreenWhichSellsOnlyARealPurchase() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		long now = System.currentTimeMillis();
		// An install 3651 days old is old enough for the no-ads item to be visible, as the next
		// assertions check.
		HikingUtils.setPrefLong(app, "APP_INSTALL_TIME", now - 3651L * DAY);
		MainActivity4 main = startMain();
		Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
		assertTrue(menu.findItem(R.id.miNoAds).isVisible());
		menu.performIdentifierAction(R.id.miNoAds, 0);
		// The shadow records the intent instead of starting the screen. Building PayActivity2 from
		// that same intent gives it the extras the menu action set.
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(PayActivity2.class.getName(), next.getComponent().getClassName());

		PayActivity2 pay = Robolectric.buildActivity(PayActivity2.class, next).setup().get();
		idle();
		assertEquals("Google Play", ((TextView) pay.findViewById(R.id.tvPayment)).getText().toString());
		// With no injected purchase, confirming only shows the default billing error toast and
		// marks nothing paid.
		pay.findViewById(R.id.btnConfirm).performClick();
		idle();
		assertEquals(pay.getString(R.string.error_billing_default), ShadowToast.getTextOfLatestToast());
		assertFalse(HikingUtils.isPaidNoAds(app));

		// The purchase time is exactly now, so the stored paid time must equal now afterwards.
		BillingClient.setTestPurchase(BillingClient.SkuType.INAPP, new Purchase(
				"{\"productId\":\"chinahiking_no_ads_1\",\"purchaseTime\":" + now + ",\"purchaseToken\":\"t1\"}", "s"));
		pay.findViewById(R.id.btnConfirm).performClick();
		idle();
		assertEquals(now, HikingUtils.getPrefLong(app, "PREF_TIME_PAID_NOADS_SERVICE", 0L));
		assertFalse(pay.findViewById(R.id.btnConfirm).isEnabled());
		// After payment the 3651-day-old install no longer counts as old and unpaid.
		assertFalse(HikingUtils.isOldUnpaidInstall(app));
	}

	@Test
	public void planningAndRewardScreensOfferNothingUnpaidAndRestoreOnlyASetSubscription() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		PayActivity3 planning = Robolectric.buildActivity(PayActivity3.class).setup().get();
		idle();
		// The planning pay screen starts with its confirm button disabled.
		assertFalse(planning.confirmButton.isEnabled());
		assertEquals("Pay", ((TextView) planning.findViewById(R.id.tvPayment)).getText().toString());

		RewardActivity reward = Robolectric.buildActivity(RewardActivity.class).setup().get();
		idle();
		// Reading with a default of -1 tells a stored 0 apart from a missing key. A reward screen
		// opened without a subscription stores 0.
		assertEquals(0L, HikingUtils.getPrefLong(app, "pref_annual_feature_permission_purchase_time", -1L));
		// No video has been downloaded, so watching only asks the user to wait.
		reward.findViewById(R.id.btnWatchVideo).performClick();
		assertEquals(reward.getString(R.string.wait_for_video_download), snackbarText(reward));
		reward.findViewById(R.id.btnSubscribe).performClick();
		idle();
		assertEquals(reward.getString(R.string.error_billing_default), ShadowToast.getTextOfLatestToast());

		long paid = System.currentTimeMillis() - DAY;
		BillingClient.setTestPurchase(BillingClient.SkuType.SUBS, new Purchase(
				"{\"productId\":\"chinahiking_annual_subscription_1\",\"purchaseTime\":" + paid + ",\"purchaseToken\":\"t2\"}", "s"));
		// A second reward screen is built so its startup finds the injected subscription. The
		// subscribe click below still goes to the first screen, which then reports the unlock from
		// the stored purchase time.
		Robolectric.buildActivity(RewardActivity.class).setup();
		idle();
		assertEquals(paid, HikingUtils.getPrefLong(app, "pref_annual_feature_permission_purchase_time", 0L));
		reward.findViewById(R.id.btnSubscribe).performClick();
		idle();
		assertEquals("All features are unlocked for a year from " + HikingUtils.formatTimestamp(paid, 19) + ".", snackbarText(reward));
	}

	@Test
	public void gatedActionsOpenInTrialAndAreRefusedAfterIt() {
		Context app = RuntimeEnvironment.getApplication();
		MainActivity4 main = startMain();
		Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
		assertFalse(menu.findItem(R.id.miNoAds).isVisible());
		menu.performIdentifierAction(R.id.miStats, 0);
		assertEquals(StatActivity2.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// Once the trial has expired, stats starts nothing and the expired hint is shown instead.
		expireTrial(app);
		menu.performIdentifierAction(R.id.miStats, 0);
		assertEquals(null, shadowOf(main).getNextStartedActivity());
		assertEquals(main.getString(R.string.hint_expired), snackbarText(main));
		// The live screen itself still opens. The refusal comes from its start button, which stays
		// enabled so the user can retry after paying.
		menu.performIdentifierAction(R.id.miLiveBroadcast, 0);
		Intent live = shadowOf(main).getNextStartedActivity();
		SendLocationActivity send = Robolectric.buildActivity(SendLocationActivity.class, live).setup().get();
		send.findViewById(R.id.btnStartLive).performClick();
		assertEquals(send.getString(R.string.hint_expired), snackbarText(send));
		assertTrue(send.findViewById(R.id.btnStartLive).isEnabled());
		// The snackbar's action opens AlipayActivity for a result.
		send.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
		assertEquals(AlipayActivity.class.getName(), shadowOf(send).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void adsAreRequestedOnlyForOldUnpaidInstallsAndStayEmpty() {
		Context app = RuntimeEnvironment.getApplication();
		// An old install with no payment is the case where ads are requested.
		HikingUtils.setPrefLong(app, "APP_INSTALL_TIME", System.currentTimeMillis() - 3651L * DAY);
		MainActivity4 main = startMain();
		AdView top = main.findViewById(R.id.bannerAd1);
		// Both banners request an ad. Each request fails with code 3 under the test runtime, so
		// the log appears twice and the top banner stays empty with zero height.
		assertEquals(2, countLogs("Admob: onAdFailedToLoad:3"));
		assertEquals(0, top.getChildCount());
		assertEquals(0, top.getHeight());
		InterstitialAdHelper interstitial = new InterstitialAdHelper(main, 1.0);
		// Idling lets the interstitial's load fail before show is called, so show finds neither ad
		// loaded.
		idle();
		interstitial.show();
		assertEquals(1, countLogs("Admob Interstitial: onAdFailedToLoad:3"));
		assertEquals(1, countLogs("Both InterstialAd not Loaded-----"));

		// Counts the failures so far. A paid start must hide both banners and leave this count
		// unchanged, which proves no new request was made.
		int requested = countLogs("Admob: onAdFailedToLoad:3");
		HikingUtils.setPrefLong(app, "PREF_TIME_PAID_NOADS_SERVICE", System.currentTimeMillis());
		main = startMain();
		assertEquals(View.GONE, main.findViewById(R.id.bannerAd1).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.bannerAd2).getVisibility());
		assertEquals(requested, countLogs("Admob: onAdFailedToLoad:3"));
	}

	@Test
	public void expiredSnackbarUnlockOpensPayPageWhoseServerCheckFindsNoPayment() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		long deadline = expireTrial(app);
		CloudServer cloud = CloudServer.start(0);
		cloud.useForApp();
		// try/finally stops the server even when an assertion fails.
		try {
			MainActivity4 main = startMain();
			((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.miRestore, 0);
			idle();
			assertEquals(null, shadowOf(main).getNextStartedActivity());
			assertEquals(main.getString(R.string.hint_expired), snackbarText(main));
			main.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
			ShadowActivity.IntentForResult unlock = shadowOf(main).getNextStartedActivityForResult();
			assertEquals(AlipayActivity.class.getName(), unlock.intent.getComponent().getClassName());
			assertEquals(121, unlock.requestCode);

			AlipayActivity pay = Robolectric.buildActivity(AlipayActivity.class, unlock.intent).setup().get();
			WebView webView = pay.findViewById(R.id.webview);
			ShadowWebView page = shadowOf(webView);
			// The pay page URL carries the device id right after im=AI.
			assertTrue(page.getLastLoadedUrl().startsWith("https://www.pay-host.example/z3/jsp2/AlipayWap.jsp?im=AI" + HikingUtils.getDeviceId(pay)));
			Object bridge = page.getJavascriptInterface("injectedObject");
			// The bridge is reached by reflection. setAccessible lets invoke work even if its
			// class is not public to this package.
			Method confirm = bridge.getClass().getMethod("confirm", String.class);
			confirm.setAccessible(true);
			confirm.invoke(bridge, "1");   // before the pay page has started: dropped
			idle();
			assertEquals(null, snackbarText(pay));
			// Simulates the page starting, after which confirm reports are handled.
			page.getWebViewClient().onPageStarted(webView, page.getLastLoadedUrl(), null);
			confirm.invoke(bridge, "1");
			// The server check finishes off the main thread, so waitFor polls for the no-payment
			// hint.
			waitFor(() -> pay.getString(R.string.hint_no_payment).equals(snackbarText(pay)));
			// A failed check leaves the deadline unchanged and the result canceled, so the app is
			// still past its deadline.
			assertEquals(deadline, HikingUtils.getPrefLong(app, "PREFS_DEADLINE", 0L));
			assertEquals(Activity.RESULT_CANCELED, shadowOf(pay).getResultCode());
			assertTrue(HikingUtils.isPastDeadline(app));
			// The screen finishes only after main-looper time advances, here by 2 s.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
			assertTrue(pay.isFinishing());
		} finally {
			cloud.stop();
		}
	}

	@Test
	public void payjsPageReportsAreCheckedWithServer() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		long deadline = expireTrial(app);
		CloudServer cloud = CloudServer.start(0);
		cloud.useForApp();
		try {
			MyPayjsActivity pay = Robolectric.buildActivity(MyPayjsActivity.class).setup().get();
			ShadowWebView page = shadowOf((WebView) pay.findViewById(R.id.webview));
			assertTrue(page.getLastLoadedUrl().startsWith("https://www.pay-host.example/z3/jsp2/PayjsWap.jsp?im=AI"));
			PayJsBridge bridge = (PayJsBridge) page.getJavascriptInterface("injectedObject");
			// Unlike the Alipay page, this bridge is called with no page-start event first, and
			// the report is still handled.
			bridge.confirm("1");
			assertEquals(2, pay.unlockMode);
			waitFor(() -> pay.getString(R.string.hint_no_payment).equals(snackbarText(pay)));
			assertEquals(deadline, HikingUtils.getPrefLong(app, "PREFS_DEADLINE", 0L));
			assertEquals(Activity.RESULT_CANCELED, shadowOf(pay).getResultCode());

			// A report of "0" finishes the screen at once with a canceled result, without waiting
			// for the server.
			MyPayjsActivity failed = Robolectric.buildActivity(MyPayjsActivity.class).setup().get();
			((PayJsBridge) shadowOf((WebView) failed.findViewById(R.id.webview)).getJavascriptInterface("injectedObject")).confirm("0");
			assertTrue(failed.isFinishing());
			assertEquals(Activity.RESULT_CANCELED, shadowOf(failed).getResultCode());
		} finally {
			cloud.stop();
		}
	}

	/** The install lies 61 days back and the paid deadline a day back, as TrialCheckTest sets them. */
	private static long expireTrial(Context app) {
		// Returns the deadline it stored, one day back, so tests can check that a failed payment
		// left it untouched.
		long now = System.currentTimeMillis();
		HikingUtils.setPrefLong(app, "APP_INSTALL_TIME", now - 61L * DAY);
		HikingUtils.setPrefLong(app, "PREFS_DEADLINE", now - DAY);
		return now - DAY;
	}

	/**
	 * Idles first so a pending snackbar is on screen. Returns null when no snackbar is shown.
	 */
	private static String snackbarText(Activity activity) {
		idle();
		TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
		return text == null ? null : text.getText().toString();
	}

	/**
	 * Counts only exact matches under the tag "ChinaHiking", so each assertion names the full
	 * message.
	 */
	private static int countLogs(String message) {
		int count = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ChinaHiking")) {
			if (item.msg.equals(message)) count++;
		}
		return count;
	}

	/**
	 * Polls up to 300 rounds of a 20 ms sleep plus an idle, about 6 s in all.
	 */
	private static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 300 && !done.call(); i++) {
			Thread.sleep(20);
			idle();
		}
		assertTrue("waited too long", done.call());
	}

	private static MainActivity4 startMain() {
		// Grants location and storage before the main screen is built, so it starts with both
		// permissions granted.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, WRITE_EXTERNAL_STORAGE);
		MainActivity4 main = Robolectric.buildActivity(MainActivity4.class).setup().get();
		idle();
		return main;
	}

	private static void idle() {
		// Runs only the tasks already due and does not move the looper clock; delayed work needs
		// idleFor.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
