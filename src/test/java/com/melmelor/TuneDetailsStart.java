/*
 * Opens ActivityTuneDetails in Robolectric with the extras a record list would pass, both for
 * manual runs and for the helpers other tests call. start serves the catalogue from a local
 * DrtServiceStandIn, registers a BillingStandIn, and picks a record by the level, race_type and
 * position properties. It then prints each shown text and any showing dialog, and writes the
 * screen as a PNG. open builds the launch intent from a record and returns only after the screen's
 * load task has finished and the main looper is idle, so callers can read views at once.
 */
package com.melmelor;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;


import com.melmelor.standin.BillingStandIn;
import com.melmelor.standin.DrtServiceStandIn;

import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: does the host's part and opens ActivityTuneDetails for one record, as the record list screen would.
 * mvn -q test -Dtest=TuneDetailsStart [-Dlevel=1] [-Drace_type=400] [-Dposition=0]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TuneDetailsStart {

	@Test
	public void start() throws Exception {
		DrtServiceStandIn service = new DrtServiceStandIn(0);
		System.setProperty("drt.service.url", service.url());
		registerBilling(new BillingStandIn());
		// The defaults give level 1, race type 400 and position 0. A position past the list's end
		// throws IndexOutOfBoundsException at records.get, and a level with no records gives a
		// null list.
		int position = Integer.getInteger("position", 0);
		@SuppressWarnings("unchecked")
		List<DrtRecord> records = (List<DrtRecord>) new DrtMain(RuntimeEnvironment.getApplication())
				.GetRecords(Integer.getInteger("level", 1), System.getProperty("race_type", "400")).result;
		// position both picks the record and goes into the intent's position extra.
		ActivityTuneDetails activity = open(records.get(position), position).get();

		for (int id : new int[] {R.id.tvCarName, R.id.tvTime, R.id.tvNewTime, R.id.tvBestSeller, R.id.tvUpgradeEngine, R.id.tvUpgradeTurbo,
				R.id.tvUpgradeExhoust, R.id.tvUpgradeNitro, R.id.tvUpgradeWeight, R.id.tvUpgradeWheels, R.id.tvN2O, R.id.tvFD, R.id.tvFirstGear,
				R.id.tvSecondGear, R.id.tvThirdGear, R.id.tvFourthGear, R.id.tvFifthGear, R.id.tvSixthGear, R.id.tvSeventhGear, R.id.tvRPM,
				R.id.tvEvents, R.id.bPurchase, R.id.tvCarNamebottom, R.id.tvTimebottom}) {
			TextView view = activity.findViewById(id);
			// isShown is false for a view that is gone or inside a hidden parent, so a locked paid
			// tune's fields are skipped.
			if (view.isShown()) {
				System.out.println(activity.getResources().getResourceEntryName(id) + ": " + view.getText().toString().trim());
			}
		}
		// getLatestDialog gives null when no dialog was created, hence the check.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage() + " ["
					+ dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "] [" + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
		}
		View screen = activity.getWindow().getDecorView();
		// GraphicsMode NATIVE makes this a real drawing. The decor view has its laid-out size
		// after setup, and a zero width or height would make createBitmap throw
		// IllegalArgumentException.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// FileOutputStream does not create folders, so target must already exist, as it does in a
		// Maven build.
		try (FileOutputStream out = new FileOutputStream("target/tune-details.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: target/tune-details.png");
		service.stop();
	}

	// hands the billing service to the intent that ActivityTuneDetails binds
	static void registerBilling(IBinder billing) {
		// Robolectric hands this binder to a bindService call whose intent matches this action and
		// package, so both must equal what the screen binds.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication())
				.setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "Billing"), billing);
	}

	// opens the screen with the extras that the record list fills from a record, and waits for its load
	static ActivityController<ActivityTuneDetails> open(DrtRecord record, int position) throws Exception {
		// record_time goes in as seconds text, e.g. 10512 becomes 10.512 via %.3f of 10512 /
		// 1000.0; the purchase id extra is always empty here.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityTuneDetails.class)
				.putExtra("position", position)
				.putExtra(ActivityTuneDetails.KEY_PURCHASE_ID, "")
				.putExtra(ActivityTuneDetails.KEY_RECORD_KEY, record.record_key)
				.putExtra(ActivityTuneDetails.KEY_CAR_ID, record.car_id)
				.putExtra(ActivityTuneDetails.KEY_CAR_NAME, record.car_name)
				.putExtra(ActivityTuneDetails.KEY_RECORD_TIME, String.format("%.3f", record.record_time / 1000.0))
				.putExtra(ActivityTuneDetails.KEY_PAYMENT_TYPE, record.record_payment_type)
				.putExtra(ActivityTuneDetails.KEY_RESULT_LEVEL, record.record_level)
				.putExtra(ActivityTuneDetails.KEY_RACE_TYPE, record.race_type)
				.putExtra(ActivityTuneDetails.KEY_RECORD_NEW, record.record_new)
				.putExtra(ActivityTuneDetails.KEY_RECORD_BEST_SELLER, record.record_best_seller);
		// setup runs create, start, postCreate, resume and visible, so the screen is laid out and
		// showing.
		ActivityController<ActivityTuneDetails> controller = Robolectric.buildActivity(ActivityTuneDetails.class, intent).setup();
		// mt is the screen's load task; get blocks until it ends, and idling the main looper then
		// runs the UI work left queued.
		controller.get().mt.get();
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}
}
