/*
 * Robolectric tests of the tune-details screen against a local DrtServiceStandIn server and a
 * billing binder that records buy requests. setUp starts a server on a free port, points
 * drt.service.url at it and registers billing before any screen binds it; tearDown stops the
 * server. Each screen opens through TuneDetailsStart.open with a record found by a fresh DrtMain,
 * whose construction syncs the catalogue from the server. The tests cover header text, display and
 * local caching of free tune data, the buy flow for paid tunes, the error dialog when the server
 * is down and interstitial loading by ad units.
 */
package com.melmelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.melmelor.standin.BillingStandIn;
import com.melmelor.standin.DrtServiceStandIn;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ActivityTuneDetailsTest {

	// billing that records what it is asked; only a test sets it to paid
	static class TestBilling extends BillingStandIn {
		/**
		 * False by default, so getBuyIntent keeps the parent's user-cancelled answer with no
		 * BUY_INTENT and the screen starts no purchase.
		 */
		boolean paid = false;
		String sku;
		String payload;

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			// Kept so assertions can check the last sku and payload the screen asked to buy.
			this.sku = sku;
			this.payload = developerPayload;
			Bundle answer = super.getBuyIntent(apiVersion, packageName, sku, type, developerPayload);
			if (paid) {
				// Response code 0 plus a PendingIntent makes the screen start the purchase
				// activity, which Robolectric records so a test can feed back its result.
				answer.putInt("RESPONSE_CODE", 0);
				answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent("buy"), PendingIntent.FLAG_IMMUTABLE));
			}
			return answer;
		}
	}

	private DrtServiceStandIn service;
	/**
	 * JUnit builds a new test object for each test method, so paid and the recorded values start
	 * fresh every time.
	 */
	private final TestBilling billing = new TestBilling();

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, read back through url().
		service = new DrtServiceStandIn(0);
		System.setProperty("drt.service.url", service.url());
		TuneDetailsStart.registerBilling(billing);
	}

	@After
	public void tearDown() {
		service.stop();
	}

	@SuppressWarnings("unchecked")
	private static DrtRecord record(int level, String raceType, String key) {
		for (DrtRecord record : (List<DrtRecord>) new DrtMain(RuntimeEnvironment.getApplication()).GetRecords(level, raceType).result) {
			if (record.record_key.equals(key)) {
				return record;
			}
		}
		return null;
	}

	private static ActivityTuneDetails open(int level, String raceType, String key) throws Exception {
		// Returns the activity only after TuneDetailsStart.open has waited for its load.
		return TuneDetailsStart.open(record(level, raceType, key), 0).get();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static PublisherInterstitialAd interstitial(ActivityTuneDetails activity) {
		// Reads the private interstitialAd field by reflection, so renaming that field breaks
		// these tests.
		return ReflectionHelpers.getField(activity, "interstitialAd");
	}

	@Test
	public void headerShowsCarTimeLevelAndRaceType() throws Exception {
		ActivityTuneDetails activity = open(1, "400", "L1-400-01");
		assertEquals("Red Runner", text(activity, R.id.tvCarName));
		// The time extra is record_time / 1000.0 at three decimals, so 10512 shows as 10.512; race
		// type 400 shows as 1/4 mile.
		assertEquals("10.512 sec | Level 1 | 1/4 mile", text(activity, R.id.tvTime));
		assertEquals("Red Runner", text(activity, R.id.tvCarNamebottom));
		assertEquals("10.512 sec | Level 1 | 1/4 mile", text(activity, R.id.tvTimebottom));
		// Robolectric's shadow tells which drawable resource the image was made from.
		assertEquals(R.drawable.car1, shadowOf(((ImageView) activity.findViewById(R.id.iCarImage)).getDrawable()).getCreatedFromResId());
		// The progress bar is hidden once the load has finished.
		assertEquals(View.GONE, activity.findViewById(R.id.pbLoading).getVisibility());
		// The banner view is the first child of AdLayout.
		assertTrue(((LinearLayout) activity.findViewById(R.id.AdLayout)).getChildAt(0) instanceof AdView);
	}

	@Test
	public void freeTuneIsShownAndKept() throws Exception {
		DrtRecord record = record(1, "400", "L1-400-01");
		ActivityTuneDetails activity = TuneDetailsStart.open(record, 0).get();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.loUpgradesAndTunes).getVisibility());
		// The six upgrade levels joined in the order engine, turbo, exhaust, nitro, weight,
		// wheels, so 333222 means three 3s then three 2s.
		assertEquals("333222", text(activity, R.id.tvUpgradeEngine) + text(activity, R.id.tvUpgradeTurbo) + text(activity, R.id.tvUpgradeExhoust)
				+ text(activity, R.id.tvUpgradeNitro) + text(activity, R.id.tvUpgradeWeight) + text(activity, R.id.tvUpgradeWheels));
		int[] texts = {R.id.tvN2O, R.id.tvFD, R.id.tvFirstGear, R.id.tvSecondGear, R.id.tvThirdGear, R.id.tvFourthGear, R.id.tvFifthGear,
				R.id.tvSixthGear, R.id.tvSeventhGear};
		int[] bars = {R.id.pbN2OIndicator, R.id.pbFDIndicator, R.id.pbFirstGearIndicator, R.id.pbSecindGearIndicator, R.id.pbThirdGearIndicator,
				R.id.pbFourthGearIndicator, R.id.pbFifthGearIndicator, R.id.pbSixthGearIndicator, R.id.pbSeventhGearIndicator};
		// Tune values in thousandths: each shows as value / 1000 at three decimals and its bar
		// takes the raw value, e.g. 3650 shows 3.650 with progress 3650.
		int[] values = {1400, 3650, 3100, 2200, 1650, 1300, 1050, 900, 800};
		for (int i = 0; i < values.length; i++) {
			assertEquals(String.format("%.3f", values[i] / 1000.0), text(activity, texts[i]));
			assertEquals(values[i], ((ProgressBar) activity.findViewById(bars[i])).getProgress());
		}
		assertEquals("6200 rpm", text(activity, R.id.tvRPM));
		// One bullet line per gear change or nitro event, with its time at three decimals and each
		// line ending in a newline.
		assertEquals("\u2022 2ND on 1.610 sec\n\u2022 3RD on 3.240 sec\n\u2022 N2O on 4.100 sec\n\u2022 4TH on 5.520 sec\n", text(activity, R.id.tvEvents));
		assertTrue(((LinearLayout) activity.findViewById(R.id.layout_graph)).getChildAt(0) instanceof ActivityTuneDetails.MySurfaceView);
		// The new-time label shows and the best-seller label stays hidden, following the flags
		// this record carries.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tvNewTime).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.tvBestSeller).getVisibility());

		service.stop(); // a second open reads the stored data
		// With the server down a fetch would fail and raise the error dialog, so this value can
		// only come from what the first open saved.
		assertEquals("3.650", text(TuneDetailsStart.open(record, 0).get(), R.id.tvFD));
	}

	@Test
	public void paidTuneOffersPurchaseAndStaysLockedUnpaid() throws Exception {
		// A paid record: the screen shows the purchase button and hides the tune fields.
		ActivityTuneDetails activity = open(1, "400", "L1-400-02");
		Button button = activity.findViewById(R.id.bPurchase);
		assertEquals(View.VISIBLE, button.getVisibility());
		assertEquals("Get this Pro tune", button.getText().toString());
		assertEquals(R.drawable.pay3, shadowOf(button.getCompoundDrawables()[1]).getCreatedFromResId());
		assertEquals(View.GONE, activity.findViewById(R.id.loUpgradesAndTunes).getVisibility());

		// Unpaid billing answers user-cancelled, so no purchase activity starts and no tune data
		// is stored.
		button.performClick();
		assertEquals("premium_tune", billing.sku);
		// The record key is sent as the developer payload, and the order returned later carries it
		// back.
		assertEquals("L1-400-02", billing.payload);
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertNull(new DrtDataSource(activity).getRecordData("L1-400-02"));
	}

	@Test
	public void completedPurchaseIsSavedAndShown() throws Exception {
		// Must be set before the click so that getBuyIntent answers with a PendingIntent.
		billing.paid = true;
		ActivityTuneDetails activity = open(1, "800", "L1-800-01");
		assertEquals("Get this Gold tune", text(activity, R.id.bPurchase));
		activity.findViewById(R.id.bPurchase).performClick();
		assertEquals("gold_tune", billing.sku);

		// orderId is what lands in drg_purchase, checked below, and developerPayload names the
		// bought record.
		String order = "{\"orderId\":\"GPA.1\",\"productId\":\"gold_tune\",\"purchaseToken\":\"token\",\"developerPayload\":\"L1-800-01\"}";
		// Delivers the purchase activity's result to the screen as the billing flow would:
		// response code 0 with the order JSON and a signature.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", order).putExtra("INAPP_DATA_SIGNATURE", "signature"));
		// The bought tune replaces the purchase button and shows this record's data, FD 3.450.
		assertEquals(View.GONE, activity.findViewById(R.id.bPurchase).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.loUpgradesAndTunes).getVisibility());
		assertEquals("3.450", text(activity, R.id.tvFD));
		// Reads SQLite directly to check the link from purchase id to record key.
		Cursor purchase = new MySQLiteHelper(activity).getReadableDatabase()
				.rawQuery("SELECT purchase_id FROM drg_purchase WHERE record_key = ?", new String[] {"L1-800-01"});
		assertTrue(purchase.moveToFirst());
		assertEquals("GPA.1", purchase.getString(0));
		purchase.close();
	}

	@Test
	public void freeTuneWithoutServiceShowsErrorDialogThatRefreshes() throws Exception {
		DrtRecord record = record(1, "400", "L1-400-01");
		// Stopped after the record lookup, so the catalogue is synced but the tune data fetch
		// fails.
		service.stop();
		ActivityController<ActivityTuneDetails> controller = TuneDetailsStart.open(record, 0);
		ActivityTuneDetails first = controller.get();
		// The failed load raises an Error dialog with Cancel and Refresh buttons.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Error", shadowOf(dialog).getTitle().toString());
		assertEquals("Cancel", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		assertEquals("Refresh", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the Refresh action complete; the controller then holds a new
		// activity.
		shadowOf(Looper.getMainLooper()).idle();
		assertNotSame(first, controller.get());
		// Waits for the new activity's load task so the test ends with no work pending.
		controller.get().mt.get();
	}

	@Test
	public void interstitialFollowsAdUnitsAndMenuInflates() throws Exception {
		ActivityTuneDetails activity = open(1, "800", "L1-800-02"); // no ad units held: 3 and 8 off, 5 on
		// Before ad units are fetched the screen uses its defaults, under which no interstitial
		// loads and the best-seller label shows.
		assertFalse(interstitial(activity).isLoaded());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tvBestSeller).getVisibility());

		// Fetches the server's ad units and stores them in SQLite, where the next screen reads
		// them.
		new DrtMain(activity).GetAdUnits(); // the service's: 3 off, 4 on, 5 off, 8 on
		activity = open(1, "800", "L1-800-02");
		assertEquals("16.950 sec | Level 1 | 1/2 mile", text(activity, R.id.tvTime));
		assertEquals(View.GONE, activity.findViewById(R.id.tvBestSeller).getVisibility());
		PublisherInterstitialAd ad = interstitial(activity);
		// The interstitial class used here reports loaded as soon as loadAd is called.
		assertTrue(ad.isLoaded());
		// Back shows the loaded ad, which is then used up, and finishes the screen.
		activity.onBackPressed();
		assertFalse(ad.isLoaded()); // shown
		assertTrue(activity.isFinishing());

		// A paid tune loads no interstitial even with the units on.
		assertFalse(interstitial(open(1, "800", "L1-800-01")).isLoaded()); // a paid tune
		// A true return from onCreateOptionsMenu is what lets the menu be shown.
		assertTrue(activity.onCreateOptionsMenu(new RoboMenu(activity)));
	}
}
