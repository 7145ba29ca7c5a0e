/*
 * An Android activity that shows the details of one tune record, named by the launching intent's
 * extras. onCreate reads the extras, sets up a banner ad and an interstitial ad, binds the in-app
 * billing service and starts MyTask, which loads the record through DrtMain on a background
 * thread. If the load succeeds, FillTuneFields writes the upgrades, tune values and events into
 * the layout and adds a MySurfaceView, whose DrawThread paints a race-strip graph once. If the
 * load fails and the record has a paid type, a purchase button runs invokePurchase;
 * onActivityResult then consumes the purchase, records it, reloads the record and fills the same
 * fields. The sizes in the CANVAS_* fields, computed in onCreate, are shared by FillTuneFields and
 * DrawThread, so the layout height and the drawing line up.
 */
package com.melmelor;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityTuneDetails extends Activity {

	/**
	 * Stays null until onServiceConnected runs after the bindService call in onCreate, and becomes
	 * null again on disconnect; invokePurchase and onActivityResult call it directly, and
	 * onDestroy unbinds only while it is non-null.
	 */
	IInAppBillingService mService;
	ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, 
				IBinder service) {
			mService = IInAppBillingService.Stub.asInterface(service);
		}
	};
	
	private AdView adView;
	private PublisherInterstitialAd interstitialAd;
	
	String payload = "";
	
	//Launched Activity Intent Values
	int position = 1;
	String purchase_id = "";
	String record_key = "";
	int car_id = 0;
	String car_name = "";
	String record_time = "";
	int record_level = 0;
	String race_type = "";
	/**
	 * Payment type 0 means the record shows ads and no purchase button; 3, 4 and 5 select the tune
	 * label, SKU and lock icon; any value above 0 offers a purchase when the record cannot be
	 * loaded.
	 */
	int record_payment_type = 0;
	
	/**
	 * Each badge is shown only when this intent flag and the matching SHOW_* flag loaded by MyTask
	 * are both true.
	 */
	boolean record_new = false;
	boolean record_best_seller = false;
	
	//Information canvas line parameters
	public int Measuredwidth = 0;
	public int Measuredheight = 0;
	/**
	 * Screen density, set in onCreate before any DpInPx call; DpInPx multiplies by it, so every
	 * size is 0 while it is unset.
	 */
	public float DEVICE_SCALE;
	int CANVAS_IMAGE_HEIGHT;
	int CANVAS_LINE_HEIGHT;
	/**
	 * With density 2.0: font 15dp becomes 30px, image 30dp becomes 60px, and line height 30 + 30/2
	 * gives 45px.
	 */
	public int CANVAS_FONT_HEIGHT;
	
	//In Application Purchase
	String SKU_CHAMPION = "champion_tune";
	/**
	 * invokePurchase picks one of these by payment type: 5 gives champion, 4 gives gold and 3
	 * gives premium.
	 */
	String SKU_PREMIUM = "premium_tune";
	String SKU_GOLD = "gold_tune";
	static final int RC_REQUEST = 10001; 
	
	//Ads Enabled / Disabled
	public boolean SHOW_FULLSCREEN_ADD = false;
	/**
	 * These initial values apply only until doInBackground replaces them with the remote unit
	 * states, so code that runs before MyTask finishes sees these values.
	 */
	public boolean SHOW_BESTSELLER_ICON = true;
	public boolean SHOW_NEW_TUNE_ICON = true;
	public boolean SHOW_FULLSCREEN_EXIT_ADD = true;
	
	//Field labels
	static final String KEY_RECORD_KEY = "record_key";
	/**
	 * Extra names read in onCreate; the caller must use the same keys, or ints fall back to 0 and
	 * strings to null.
	 */
	static final String KEY_CAR_ID = "car_id";
	static final String KEY_CAR_NAME = "car_name";
	static final String KEY_RECORD_TIME = "record_time";
	static final String KEY_RESULT_LEVEL = "result_level";
	static final String KEY_RACE_TYPE = "race_type";
	static final String KEY_PAYMENT_TYPE = "record_payment_type";
	static final String KEY_PURCHASE_ID = "purchase_id";
	
	static final String KEY_RECORD_NEW = "record_new";
	static final String KEY_RECORD_BEST_SELLER = "record_best_seller";
	
	static final String KEY_RECORD_DATA = "record_data";
	
	//Controls
	MyTask mt;
	/**
	 * Set to this activity in onCreate; MyTask uses it to build DrtMain, and ShowErrorMessage uses
	 * it for the dialog.
	 */
	Context activity_context;
	LinearLayout adLayout;
	LayoutInflater inflater;
	/**
	 * Both fields are written on the background thread in doInBackground and read in
	 * onPostExecute; AsyncTask runs onPostExecute after doInBackground returns, so the values are
	 * visible there.
	 */
	DrtMain drtMain; //DRT main class instance
	DrtMainResult drtmain_result; //result data container
	ImageView iCarImage; //car image field
	TextView tvcar_name; //car name text field
	TextView tvcar_name_bottom; //car name text field
	TextView tvtime; //record time text field
	TextView tvtime_bottom; //record time text field
	TextView tvBestSeller;
	TextView tvNewTime;
	Button bPurchase; //download button
	ProgressBar pbLoading; //progress bar
	
	/**
	 * Hosts the MySurfaceView; FillTuneFields sets its height, and DrawThread reads its width for
	 * the graph.
	 */
	LinearLayout layout_graph;
	
	TextView tvUpgradeEngine;
	TextView tvUpgradeTurbo;
	TextView tvUpgradeExhoust;
	TextView tvUpgradeNitro;
	TextView tvUpgradeWeight;
	TextView tvUpgradeWheels;

	TextView tvN2O;
	ProgressBar pbN2OIndicator;	
	TextView tvFD;
	ProgressBar pbFDIndicator;
	TextView tvFirstGear;
	ProgressBar pbFirstGearIndicator;
	TextView tvSecondGear;
	ProgressBar pbSecindGearIndicator;
	TextView tvThirdGear;
	ProgressBar pbThirdGearIndicator;
	TextView tvFourthGear;
	ProgressBar pbFourthGearIndicator;
	TextView tvFifthGear;
	ProgressBar pbFifthGearIndicator;
	TextView tvSixthGear;
	ProgressBar pbSixthGearIndicator;
	TextView tvSeventhGear;
	ProgressBar pbSeventhGearIndicator;
	TextView tvRPM;
	TextView tvEvents;

	/**
	 * Shown once the tune data is filled in, and hidden when the purchase button is offered
	 * instead.
	 */
	LinearLayout loUpgradesAndTunes;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    
		super.onCreate(savedInstanceState);

		
		// Has to come before setContentView, because requesting a window feature after the content
		// is set throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.detailpage);
				
		//fill local parameters from endpoint activity
		Intent came_from = getIntent();
		// Missing extras give 0 for ints, false for booleans and null for strings; a null
		// race_type later makes parseInt throw inside the try below.
		position = came_from.getIntExtra("position", 0);
		purchase_id = came_from.getStringExtra(KEY_PURCHASE_ID);
		record_key = came_from.getStringExtra(KEY_RECORD_KEY);
		car_id = came_from.getIntExtra(KEY_CAR_ID, 0);
		car_name = came_from.getStringExtra(KEY_CAR_NAME);
		record_time = came_from.getStringExtra(KEY_RECORD_TIME);
		record_payment_type = came_from.getIntExtra(KEY_PAYMENT_TYPE, 0);
		record_level = came_from.getIntExtra(KEY_RESULT_LEVEL, 0);
		race_type = came_from.getStringExtra(KEY_RACE_TYPE);
		record_new = came_from.getBooleanExtra(KEY_RECORD_NEW, false);
		record_best_seller = came_from.getBooleanExtra(KEY_RECORD_BEST_SELLER, false);

		 

		
		// The banner loads at once, but the interstitial is only loaded in onPostExecute, after a
		// free record has loaded.
		adView = new AdView(this);
		adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
		adView.setAdSize(AdSize.BANNER);
		
		interstitialAd = new PublisherInterstitialAd(this);
		interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
		interstitialAd.setAdListener(new InterstitialAdListener());
		
	    adLayout = (LinearLayout)findViewById(R.id.AdLayout);	  
	    adLayout.addView(adView);
	    adView.loadAd(C.getAdRequest());
		
	    //Create the context, inflater and other parameters
		activity_context = this;
		inflater    = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		
		  Point size = new Point();

		  WindowManager w=getWindowManager();

		  // Display.getSize exists from API 13; older devices fall back to the deprecated getWidth
		  // and getHeight.
		  if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB_MR2)
		  {
		    w.getDefaultDisplay().getSize(size);

		    Measuredwidth = size.x;
		    Measuredheight=size.y;
		  }else
		  {
		   Display d=w.getDefaultDisplay();

		   Measuredwidth = d.getWidth();
		   Measuredheight = d.getHeight();

		  }
		  
		  DEVICE_SCALE = this.getResources().getDisplayMetrics().density;

		  CANVAS_FONT_HEIGHT = DpInPx(15);
		  CANVAS_IMAGE_HEIGHT = DpInPx(30);
		  
		  // The line height is 1.5 times the font height, for example 30px gives 45px; labels and
		  // graph rows step by this amount.
		  CANVAS_LINE_HEIGHT = CANVAS_FONT_HEIGHT + CANVAS_FONT_HEIGHT/2;

	    
		// Binding runs asynchronously; the explicit package is required because newer Android
		// versions reject implicit service intents.
		Intent serviceIntent = 
				new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);	

		
		try{
			
			iCarImage = (ImageView) findViewById(R.id.iCarImage);
			//car name text field
			tvcar_name = (TextView) findViewById(R.id.tvCarName);
			//record time text field
			tvtime = (TextView) findViewById(R.id.tvTime);
			//car name text field
			tvcar_name_bottom = (TextView) findViewById(R.id.tvCarNamebottom);
			//record time text field
			tvtime_bottom = (TextView) findViewById(R.id.tvTimebottom);
			//download button
			bPurchase = (Button) findViewById(R.id.bPurchase);
			//canvas layout
			layout_graph = (LinearLayout) findViewById(R.id.layout_graph);
			
			
			// The resource name is built from car_id, so car_id 12 looks up "drawable/car12"; an
			// unknown name returns id 0, and getDrawable then throws, which ends this block.
			String imgString = "drawable/car"+car_id;
			int resImg = getResources().getIdentifier(imgString, null,
				getPackageName());
			
			Drawable fig = getResources().getDrawable(resImg);
			
			String race_type_text = "";
			int race_ways = 0;
			
			// string to int
			race_ways = Integer.parseInt(race_type);
			// Only 400 and 800 have labels; any other number leaves the text empty, and a
			// non-numeric race_type throws NumberFormatException, which is caught below before
			// MyTask is started.
			switch(race_ways){

					case 400:
						race_type_text = getString(R.string.title_section1);
						break;
					case 800:
						race_type_text = getString(R.string.title_section2);
						break;
			};

			
			//set the data to the text fields
			tvcar_name.setText(car_name);
			// Gives, for example, "12.345 <sec> | <level> 3 | <section>"; the top and bottom views
			// get the same text.
			tvtime.setText(record_time + " "+getString(R.string.sec_label_short)+" | "+getString(R.string.level_label)+ " "+record_level+" | "+race_type_text);
			tvcar_name_bottom.setText(car_name);
			tvtime_bottom.setText(record_time + " "+getString(R.string.sec_label_short)+" | "+getString(R.string.level_label)+ " "+record_level+" | "+race_type_text);
			
			//set the image
			iCarImage.setImageDrawable(fig);
			
			loUpgradesAndTunes = (LinearLayout) findViewById(R.id.loUpgradesAndTunes);
			
			//Launch the progress bar
			pbLoading = (ProgressBar) findViewById(R.id.pbLoading);
			pbLoading.setVisibility(View.VISIBLE);
			//////////////////////////////////////////
			//Launch the main downloader
			//////////////////////////////////////////
			mt = new MyTask();
			// Started last because onPostExecute uses pbLoading, bPurchase and loUpgradesAndTunes,
			// which are found above.
			mt.execute();
				

		}
		catch(Exception e)
		{
			// The error is only logged, so the page keeps whatever was set before the exception,
			// and no load is started.
			e.printStackTrace();
		}
	}
	
	/** Called when leaving the activity */
	@Override
	public void onPause() {
		// The banner is paused before the activity pauses and resumed after it resumes, following
		// the activity lifecycle.
		adView.pause();
		super.onPause();
	}

	/** Called when returning to the activity */
	@Override
	public void onResume() {
		super.onResume();
		adView.resume();
	}

	private class InterstitialAdListener extends AdListener {

		@Override
		public void onAdLoaded() {
			// A loaded ad is shown at once only for a free record with the full-screen flag on;
			// otherwise it stays loaded, and onBackPressed may show it.
			if (record_payment_type == 0){	
				if (SHOW_FULLSCREEN_ADD) {
					interstitialAd.show();
				}
			} 
		}

		@Override
		public void onAdFailedToLoad(int errorCode) {
			String errorReason = getErrorReason(errorCode);
			String errorMessage = String.format("onAdFailedToLoad (%s)", errorReason);
		}

		@Override
		public void onAdOpened() {
		}

		@Override
		public void onAdClosed() {
		}

		@Override
		public void onAdLeftApplication() {
		}

		/**
		 * Maps the four PublisherAdRequest error codes to short labels; any other code gives
		 * "Unknown error".
		 */
		private String getErrorReason(int errorCode) {
			String errorReason = "";
			switch (errorCode) {
			case PublisherAdRequest.ERROR_CODE_INTERNAL_ERROR:
				errorReason = "Internal error";
				break;
			case PublisherAdRequest.ERROR_CODE_INVALID_REQUEST:
				errorReason = "Invalid request";
				break;
			case PublisherAdRequest.ERROR_CODE_NETWORK_ERROR:
				errorReason = "Network Error";
				break;
			case PublisherAdRequest.ERROR_CODE_NO_FILL:
				errorReason = "No fill";
				break;
			default:
				errorReason = "Unknown error";
				break;
			}
			return errorReason;
		}
	}

	
	@Override
	public void onBackPressed()
	{
		// The ad is shown only if it has already loaded; super.onBackPressed still runs, so the
		// activity finishes behind the ad.
		if (interstitialAd.isLoaded() && (record_payment_type == 0)){
					if (SHOW_FULLSCREEN_EXIT_ADD){
						interstitialAd.show();
					}
		}
		super.onBackPressed();
		
	}
	
	/**
	 * Any value other than 3, 4 or 5, including 0, returns the free tune label.
	 */
	public String GetPaymentTypeName(int paymentype){
		
		String type_name = "";
		switch(paymentype){

			case 3:
				type_name = getString(R.string.pro_tune_label);
				break;
			case 4: 
				type_name = getString(R.string.gold_tune_label);
				break;
			case 5:
				type_name = getString(R.string.champion_tune_label);
				break;
			default:
				type_name = getString(R.string.free_tune_label);
				break;
		}
			
		return type_name;
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void recreate()
	{
	   // On API 11 and above the platform recreate is used; older versions relaunch with the same
	   // intent and finish, so onCreate reads the same extras again.
	   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
	   {
	      super.recreate();
	   }
	   else
	   {
	       startActivity(getIntent());
	       finish();
	   }
	}

	//Show error message
	public void ShowErrorMessage(String dialog_title, String dialog_body,String ButtonOkLabel,String ButtonCancelLabel) {
		// The positive button recreates the activity, which reloads the record; the negative
		// button only closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity_context);
		builder.setTitle(dialog_title);
		builder.setMessage(dialog_body)
		.setPositiveButton(ButtonOkLabel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						recreate();
					}
				})
				.setNegativeButton(ButtonCancelLabel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						
						
					}
				});
		builder.setCancelable(true);
		builder.show();
	}
	
	@SuppressLint("DefaultLocale")
	public void FillTuneFields(DrtRecordData drtRecordData){
		
		tvUpgradeEngine = (TextView) findViewById(R.id.tvUpgradeEngine);
		tvUpgradeTurbo = (TextView) findViewById(R.id.tvUpgradeTurbo);
		tvUpgradeExhoust = (TextView) findViewById(R.id.tvUpgradeExhoust);
		tvUpgradeNitro = (TextView) findViewById(R.id.tvUpgradeNitro);
		tvUpgradeWeight = (TextView) findViewById(R.id.tvUpgradeWeight);
		tvUpgradeWheels = (TextView) findViewById(R.id.tvUpgradeWheels);
		
		loUpgradesAndTunes = (LinearLayout) findViewById(R.id.loUpgradesAndTunes);

		tvN2O = (TextView) findViewById(R.id.tvN2O);
		pbN2OIndicator = (ProgressBar) findViewById(R.id.pbN2OIndicator);
		tvFD = (TextView) findViewById(R.id.tvFD);

		pbFDIndicator = (ProgressBar) findViewById(R.id.pbFDIndicator);
		tvFirstGear = (TextView) findViewById(R.id.tvFirstGear);
		pbFirstGearIndicator = (ProgressBar) findViewById(R.id.pbFirstGearIndicator);
		tvSecondGear = (TextView) findViewById(R.id.tvSecondGear);
		pbSecindGearIndicator = (ProgressBar) findViewById(R.id.pbSecindGearIndicator);
		tvThirdGear = (TextView) findViewById(R.id.tvThirdGear);
		pbThirdGearIndicator = (ProgressBar) findViewById(R.id.pbThirdGearIndicator);
		tvFourthGear = (TextView) findViewById(R.id.tvFourthGear);
		pbFourthGearIndicator = (ProgressBar) findViewById(R.id.pbFourthGearIndicator);
		tvFifthGear = (TextView) findViewById(R.id.tvFifthGear);
		pbFifthGearIndicator = (ProgressBar) findViewById(R.id.pbFifthGearIndicator);
		tvSixthGear = (TextView) findViewById(R.id.tvSixthGear);
		pbSixthGearIndicator = (ProgressBar) findViewById(R.id.pbSixthGearIndicator);
		tvSeventhGear = (TextView) findViewById(R.id.tvSeventhGear);
		pbSeventhGearIndicator = (ProgressBar) findViewById(R.id.pbSeventhGearIndicator);
		
		tvRPM = (TextView) findViewById(R.id.tvRPM);
		tvEvents = (TextView) findViewById(R.id.tvEvents);
		
		pbLoading.setVisibility(View.GONE);

		// Each upgrade level is a single character at a fixed index: 0 engine, 1 turbo, 2 exhaust,
		// 3 nitro, 4 weight, 5 wheels.
		tvUpgradeEngine.setText(Character.toString(drtRecordData.result_upgrades.charAt(0)));
		tvUpgradeTurbo.setText(Character.toString(drtRecordData.result_upgrades.charAt(1)));
		tvUpgradeExhoust.setText(Character.toString(drtRecordData.result_upgrades.charAt(2)));
		tvUpgradeNitro.setText(Character.toString(drtRecordData.result_upgrades.charAt(3)));
		tvUpgradeWeight.setText(Character.toString(drtRecordData.result_upgrades.charAt(4)));
		tvUpgradeWheels.setText(Character.toString(drtRecordData.result_upgrades.charAt(5)));

		// Tune values are stored in thousandths, so 1250 shows as "1.250" and sets the bar to
		// 1250, limited by the bar's maximum; %.3f uses the default locale, so the separator may
		// be a comma.
		tvN2O.setText(String.format("%.3f",drtRecordData.result_tune_n2o/1000.0));
		pbN2OIndicator.setProgress(drtRecordData.result_tune_n2o);	
		tvFD.setText(String.format("%.3f",drtRecordData.result_tune_fd/1000.0));
		pbFDIndicator.setProgress(drtRecordData.result_tune_fd);
		tvFirstGear.setText(String.format("%.3f",drtRecordData.result_tune_g1/1000.0));		
		pbFirstGearIndicator.setProgress(drtRecordData.result_tune_g1);
		tvSecondGear.setText(String.format("%.3f",drtRecordData.result_tune_g2/1000.0));
		pbSecindGearIndicator.setProgress(drtRecordData.result_tune_g2);
		tvThirdGear.setText(String.format("%.3f",drtRecordData.result_tune_g3/1000.0));
		pbThirdGearIndicator.setProgress(drtRecordData.result_tune_g3);		
		tvFourthGear.setText(String.format("%.3f",drtRecordData.result_tune_g4/1000.0));
		pbFourthGearIndicator.setProgress(drtRecordData.result_tune_g4);
		tvFifthGear.setText(String.format("%.3f",drtRecordData.result_tune_g5/1000.0));		
		pbFifthGearIndicator.setProgress(drtRecordData.result_tune_g5);
		tvSixthGear.setText(String.format("%.3f",drtRecordData.result_tune_g6/1000.0));
		pbSixthGearIndicator.setProgress(drtRecordData.result_tune_g6);
		tvSeventhGear.setText(String.format("%.3f",drtRecordData.result_tune_g7/1000.0));
		pbSeventhGearIndicator.setProgress(drtRecordData.result_tune_g7);
		
		tvRPM.setText(String.valueOf(drtRecordData.result_start_rpm) + " rpm");

		// Event times are in milliseconds, so each line reads like "• N2O <on> 2.500 <sec>".
		String event_string = "";
		for (int i = 0; i < drtRecordData.events.size(); i++) {
			 event_string += "\u2022 "+drtRecordData.events.get(i).event_type+" "+getString(R.string.on_label)+" "+String.format("%.3f",drtRecordData.events.get(i).event_time/1000.0)+" "+getString(R.string.sec_label_short)+"\n";
		}
		tvEvents.setText(event_string);
		
		//set the correct size of elements
		LinearLayout.LayoutParams params =
		        (LinearLayout.LayoutParams) layout_graph.getLayoutParams();
		// With density 2.0 and 2 events: 80 + 60 + 30 + 3*45 + 30 + 5 + 30 = 370px, which leaves
		// room for the stacked event labels, the road image and the labels below it.
		params.height = DpInPx(40) + CANVAS_IMAGE_HEIGHT + CANVAS_FONT_HEIGHT + (drtRecordData.events.size()+1)*CANVAS_LINE_HEIGHT + CANVAS_FONT_HEIGHT +5 + CANVAS_FONT_HEIGHT;
		layout_graph.setLayoutParams(params);
		
		loUpgradesAndTunes.setVisibility(View.VISIBLE);
		
		//Create the surface view and attach it to the layout
		layout_graph.addView(new MySurfaceView(this,drtRecordData));
	}


	//Attempt to Make the purchase
	public void invokePurchase(int payment_type,String developer_payload) {
	    
		// Any other payment type leaves an empty SKU, which is then passed to getBuyIntent
		// unchanged.
		String SKU_ITEM = "";
	    if (payment_type == 5)
	    	SKU_ITEM = SKU_CHAMPION;
	    if (payment_type == 4)
	    	SKU_ITEM = SKU_GOLD;
	    if (payment_type == 3)
	    	SKU_ITEM = SKU_PREMIUM;
	    
	    
        try {

        	//////////////////////////////
        	//Query the owned purchases
        	//////////////////////////////
            // Get the list of purchased items
            Bundle ownedItems;
			try {
				// Billing API version 3 is used throughout. Any exception in this query, including
				// a null mService, is swallowed, so the purchase step below still runs.
				ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);
				
	            int response = ownedItems.getInt("RESPONSE_CODE");
	            
	            if (response == 0) {
	               ArrayList<String> ownedSkus =
	                  ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
	               ArrayList<String> purchaseDataList =
	                  ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
	               ArrayList<String> signatureList =
	                  ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE");
	               String continuationToken =
	                  ownedItems.getString("INAPP_CONTINUATION_TOKEN");
	                  
	               for (int i = 0; i < purchaseDataList.size(); ++i) {
	                 String purchaseData = purchaseDataList.get(i);
	                 String signature = signatureList.get(i);
	                 String sku = ownedSkus.get(i);
	               }
	               
	            }
			} catch (Exception e) {

			}
        	//////////////////////////////
        	//////////////////////////////
        	//////////////////////////////
			
            Bundle buyIntentBundle =
              mService.getBuyIntent(3, getPackageName(), 
                 SKU_ITEM, "inapp", developer_payload); 

            // The developer payload passed in is record_key, from the button's click handler; if
            // the bundle has no BUY_INTENT, the method returns without any message.
            PendingIntent pendingIntent =
               buyIntentBundle.getParcelable("BUY_INTENT");
            try {
                   if (pendingIntent == null) {
                     return;
                    }
					// Request code 1001 must match the check in onActivityResult; the three zeros
					// are the fill-in flag mask, the flag values and the extra flags.
					startIntentSenderForResult(pendingIntent.getIntentSender(),
					   1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
					   Integer.valueOf(0));
				} catch (IntentSender.SendIntentException e) {
		            e.printStackTrace();
		        } 
		
            
            
        } catch (Exception e) {
            // Catches remote failures, and the NullPointerException thrown when the billing
            // service is not yet bound, and only logs them.
            e.printStackTrace();
        }
    }

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	/** Called before the activity is destroyed */
	@Override
	public void onDestroy() {
		// Unbinding only while connected; after a disconnect mService is null, so unbindService is
		// skipped.
		if (mService != null) {
			unbindService(mServiceConn);
		}
		adView.destroy();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
	   Intent data) {
	 // Only the billing flow's request code is handled; results with any other code are ignored.
	 if (requestCode == 1001) {     
	    int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
	    String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
	    String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
	           
	    if (resultCode == RESULT_OK) {
	      try {
	        // The purchase JSON must have productId, orderId and purchaseToken, or JSONException
	        // skips the rest; this local purchase_id hides the field of the same name.
	        JSONObject jo = new JSONObject(purchaseData);
	        String sku = jo.getString("productId");  
	        String purchase_id = jo.getString("orderId");
	        String purchaseToken = jo.getString("purchaseToken");
	           
	           
	        //////////////////////////////
	        //consume the purchase
	        //////////////////////////////
	        try {
				// Consuming lets the same in-app SKU be bought again for another record; a failure
				// here is ignored, and the flow goes on.
				mService.consumePurchase(3, getPackageName(), purchaseToken);
			} catch (Exception e1) {
			}
       	    //////////////////////////////
       	    //////////////////////////////
       	    //////////////////////////////
	           
	        bPurchase.setVisibility(View.GONE);
	        pbLoading.setVisibility(View.VISIBLE);
	           
	        //purchase - once purchase completed - download the data
	        	
		    DrtMain drtMain = new DrtMain(this);
		    // Records the purchase and then loads the record by orderId and record_key; unlike
		    // MyTask, both calls run on the UI thread.
		    drtMain.PurchaseAdd(record_key,sku,purchaseData);
	        	
			DrtMainResult drt_result;	
	        //get the record value if it is succesfully payed
		    drt_result = drtMain.GetRecordData(purchase_id, record_key);
	        // The cast assumes that a paid load always returns a DrtRecordData.
	        DrtRecordData drtRecordData = (DrtRecordData)drt_result.result;
	        FillTuneFields(drtRecordData);
	              
	      }
	      catch (JSONException e) {
	    	  e.printStackTrace();
	      }
	    }
	 }
	}

	/* This class is used to get background setting information, which will
	 * be later used to set the field data.
	 *  
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	class MyTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * Runs off the UI thread, so it only loads data and sets fields; all view changes happen
		 * in onPostExecute.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			try {
				//plugin class init
				
				drtMain = new DrtMain(activity_context);
								
				// Remote ad-unit switches, read by number with a default: 3 full-screen, 5
				// best-seller badge, 4 new badge, 8 exit ad.
				SHOW_FULLSCREEN_ADD = drtMain.adUnits.GetUnitState(3, false);
				
				SHOW_BESTSELLER_ICON = drtMain.adUnits.GetUnitState(5, true);
				SHOW_NEW_TUNE_ICON = drtMain.adUnits.GetUnitState(4, true);
				SHOW_FULLSCREEN_EXIT_ADD = drtMain.adUnits.GetUnitState(8, false);
				
				drtmain_result = drtMain.GetRecordData(record_key);
				
				
			} catch (Exception e) {
				// Any failure is only logged, so drtmain_result keeps whatever value it had
				// before.
				e.printStackTrace();
			}
			
			return null;
		}

		@SuppressLint("NewApi")
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// Runs on the UI thread after doInBackground, so views can be changed here.
			pbLoading.setVisibility(View.GONE);
			
			tvNewTime = (TextView) findViewById(R.id.tvNewTime);
			if ((record_new) && (SHOW_NEW_TUNE_ICON))
				tvNewTime.setVisibility(View.VISIBLE);
			else
				tvNewTime.setVisibility(View.GONE);
			
			tvBestSeller = (TextView) findViewById(R.id.tvBestSeller);
			if ((record_best_seller) && (SHOW_BESTSELLER_ICON))
				tvBestSeller.setVisibility(View.VISIBLE);
			else
				tvBestSeller.setVisibility(View.GONE);
			
			
			// For a free record the interstitial is loaded if either full-screen flag is set; the
			// listener shows it at once, or it waits for the back press.
			if (drtmain_result.hasError == false) {
				
				//Show full screen ad if no purchase done
				if (record_payment_type == 0){
					
					if (SHOW_FULLSCREEN_ADD || SHOW_FULLSCREEN_EXIT_ADD)
						interstitialAd.loadAd(C.getPublisherAdRequest());
				}
				
				//Call Show the details for all the data
				FillTuneFields((DrtRecordData)drtmain_result.result);
				
			}else{
				
				
				// A failed load of a paid record offers the purchase; a failed load of a free
				// record is treated as a connection error with a retry.
				if (record_payment_type > 0)
				{
					
				
				
				
				// For type 4 the text reads "<get this> <gold label>"; the lock icon is set as the
				// top drawable, and any other type clears it.
				bPurchase.setText(getString(R.string.get_this_label)+ " "+GetPaymentTypeName(record_payment_type));
				//set the appropriate lock
				
		    	switch(record_payment_type){

    			case 3:
    				bPurchase.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.pay3, 0, 0);
    				break;
    			case 4: 
    				bPurchase.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.pay4, 0, 0);
    				break;
    			case 5:
    				bPurchase.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.pay5, 0, 0);
    				break;
    			default:
    				bPurchase.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    				break;
				}
		    	
		    	bPurchase.setVisibility(View.VISIBLE);
		    	loUpgradesAndTunes.setVisibility(View.GONE);
		    	
		    	
		    	//Set the onclick listener to purchase the tune

				bPurchase.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						// Passes record_key as the developer payload, which invokePurchase
						// forwards to getBuyIntent.
						invokePurchase(record_payment_type,record_key);
					}
				});
                
				} else{
				ShowErrorMessage(getString(R.string.ErrorTitle),getString(R.string.ConnectionError),getString(R.string.refreshbutton),getString(R.string.CancelButton));
				}
				
			}
			
		}
	}

	/**
	 * Rounds to the nearest pixel: with density 1.5, 15dp gives 22.5 + 0.5 = 23.0, which becomes
	 * 23px.
	 */
	public int DpInPx(int inDP){
		
		return (int) (inDP * DEVICE_SCALE + 0.5f);
		
	}

	//Subclasses
	//Surface view
	public class MySurfaceView extends SurfaceView implements SurfaceHolder.Callback {      
	    /**
	     * A new draw thread is made on each surfaceCreated; it draws one frame and then exits.
	     */
	    private DrawThread drawThread;
	    private DrtRecordData drtRecordData;
		public MySurfaceView(Context context, DrtRecordData drtRecordData) {
			super(context);

			this.drtRecordData = drtRecordData;
			
			getHolder().addCallback(this);
			// A transparent format together with setZOrderOnTop puts the surface above the window,
			// so the cleared areas show through.
			getHolder().setFormat(PixelFormat.TRANSPARENT);
			
			setZOrderOnTop(true);

		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
		    int height) {
		    
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			
		    drawThread = new DrawThread(getHolder(),getResources(),drtRecordData);
		    drawThread.start();

		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
		    // завершаем работу потока
		    boolean retry = true;
		    // join waits until drawing is finished, so the surface is not torn down while the
		    // thread still holds the canvas; an interrupt only repeats the wait.
		    while(retry) {
		      try {
		    	  drawThread.join();
		        retry = false;
		      } catch (InterruptedException e) {
		        // попытаемся снова и снова...
		      }
		    }		    
		}

		
	}

	
	/**
	 * Draws one frame: a road strip made of start, middle and finish images, the start rpm with a
	 * marker line, and one vertical line with a time label for each event, placed in proportion to
	 * the total race time.
	 */
	class DrawThread extends Thread {
	    
	    private SurfaceHolder surfaceHolder;
	 
	    
	    private DrtRecordData drtRecordData;

	    
	    private Bitmap race_picture;
	    private Bitmap finish_picture;
	    private Bitmap start_picture;
	    private Bitmap middle_picture;
	    
	    public DrawThread(SurfaceHolder surfaceHolder,Resources res,DrtRecordData drtRecordData) {
	      this.surfaceHolder = surfaceHolder;
	      
	      this.drtRecordData = drtRecordData;
	      
	      
	      // The bitmaps are decoded in the constructor, which surfaceCreated calls on the UI
	      // thread.
	      this.race_picture = BitmapFactory.decodeResource(res, R.drawable.raceroad);
	      this.finish_picture = BitmapFactory.decodeResource(res, R.drawable.raceroad_finish_trans);
	      this.start_picture = BitmapFactory.decodeResource(res, R.drawable.raceroad_start);
	      this.middle_picture= BitmapFactory.decodeResource(res, R.drawable.raceroad_middle);

	    }

	    @Override
	    public void run() {

	        Canvas canvas = null;
	        try {
	          // lockCanvas can return null when the surface is not ready; drawing is then skipped,
	          // and finally unlocks only a non-null canvas.
	          canvas = surfaceHolder.lockCanvas();
	          synchronized (surfaceHolder) {
	        	  
	        	  //vertical text indent parameter
	        	  int graph_text_indent = CANVAS_FONT_HEIGHT + CANVAS_FONT_HEIGHT;
	        	  //Indent for the event on time text
	        	  int graph_text_offset_left = DpInPx(3);    
			      //Paddings for the top and bottom 
				  int canvas_top = (1+drtRecordData.events.size())*CANVAS_LINE_HEIGHT + CANVAS_FONT_HEIGHT + 5 + DpInPx(2);
				  //Events long line end position
				  int canvas_events_bottom = canvas_top + CANVAS_IMAGE_HEIGHT/2;
				
				  //Start long line end position
				  int canvas_start_line_bottom = canvas_top - 2;
				  //Canvas Width
				  int graph_width = layout_graph.getWidth();
	        	  // The start section is twice the image height wide, and the finish section is
	        	  // one image height wide.
	        	  int start_part_width = (int) (CANVAS_IMAGE_HEIGHT * 2f); 
	        	  int end_part_width = (int) (CANVAS_IMAGE_HEIGHT * 1f); 

				  int canvas_end_position = DpInPx(15);
				  //Canvas Bottom
				  int graph_height = CANVAS_IMAGE_HEIGHT + canvas_top + DpInPx(40);
				  
				  // предварительно подготовим кисть для дальнейшего использования
				  Paint draw_paint = new Paint();
				  draw_paint.setFlags(Paint.ANTI_ALIAS_FLAG);
				  draw_paint.setColor(Color.WHITE);
				  draw_paint.setTextSize(CANVAS_FONT_HEIGHT);
				  //Canvas events text pain
				  Paint graph_event_text_paint = new Paint();
				  graph_event_text_paint.setFlags(Paint.ANTI_ALIAS_FLAG);
				  graph_event_text_paint.setColor(Color.parseColor("#bebebe"));
				  graph_event_text_paint.setTextSize(CANVAS_FONT_HEIGHT);
				  //Canvas events line paint
				  Paint graph_event_line_paint = new Paint();
				  graph_event_line_paint.setFlags(Paint.ANTI_ALIAS_FLAG);
				  graph_event_line_paint.setColor(Color.parseColor("#00a2d1"));
				  graph_event_line_paint.setTextSize(CANVAS_FONT_HEIGHT);

				  Paint myPaint2 = new Paint();
				  myPaint2.setColor(Color.BLACK);
				  
	        	  if (canvas != null) {
	            // Clears the surface first, then fills the whole frame with black.
	            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
	            canvas.drawColor(Color.BLACK);
	            
	    		// The middle image is stretched across the full width, and the start image is
	    		// drawn over its left end.
	    		canvas.drawBitmap(middle_picture, null,
	    				new Rect(0, canvas_top, graph_width,CANVAS_IMAGE_HEIGHT+canvas_top) , null);
	            
	    		//Draw the start line part
	            canvas.drawBitmap(start_picture, null,
	                new Rect(0, canvas_top, start_part_width,CANVAS_IMAGE_HEIGHT+canvas_top) , null);

				
				//drawing the black rect to clip the part of route on the right
				canvas.drawRect(graph_width - end_part_width - canvas_end_position, canvas_top, graph_width , CANVAS_IMAGE_HEIGHT+canvas_top, myPaint2);

	            // The black rectangle drawn just before covers the right end of the middle image;
	            // the finish image then sits canvas_end_position px in from the right edge.
	            canvas.drawBitmap(finish_picture, null,
		                new Rect(graph_width - end_part_width - canvas_end_position, canvas_top, graph_width -canvas_end_position , CANVAS_IMAGE_HEIGHT+canvas_top) , null);

	            
	            // The start label is drawn at x 9px with its baseline one font height down; the
	            // marker line at start_part_width runs from under the label to 2px above the road.
	            canvas.drawText(getString(R.string.start_label)+ ": "+String.valueOf(drtRecordData.result_start_rpm)+" rpm", 9, CANVAS_FONT_HEIGHT, draw_paint);
			    canvas.drawLine(start_part_width, CANVAS_FONT_HEIGHT+5, start_part_width, canvas_start_line_bottom, draw_paint);


		    for (int i = 0; i < drtRecordData.events.size(); i++) {
		    	
		    	// Computes start + usable width * event_time / result_time. With width 720, start
		    	// 120, finish 60 and end gap 30, the usable width is 510; with result_time 10000
		    	// and an event at 2500, (int)(510/4.0) is 127, and 127 + 120 gives 247.
		    	int graph_event_timepos = (int)((graph_width-start_part_width - canvas_end_position - end_part_width)/((float)drtRecordData.result_time/drtRecordData.events.get(i).event_time))+start_part_width;
					  
		    	// N2O labels are blue and go below the road, shifted 28px left, with a line up to
		    	// the road's middle; all other events get grey labels stacked above the road.
		    	if (drtRecordData.events.get(i).event_type.equals("N2O")){
					  canvas.drawText(drtRecordData.events.get(i).event_type+": "+
							  String.format("%.3f",drtRecordData.events.get(i).event_time/1000.0)+" "+getString(R.string.sec_label_short),
							  						graph_event_timepos-28, graph_height, graph_event_line_paint);
					  
					    canvas.drawLine(graph_event_timepos, (graph_height-CANVAS_FONT_HEIGHT-1), graph_event_timepos, canvas_events_bottom, graph_event_line_paint);

					  } else{
					  
					  // The indent is increased inside the call, so the first label's baseline is
					  // at 60 + 45 = 105px with density 2.0, and its line starts 3px below that.
					  canvas.drawText(String.format("%.3f",drtRecordData.events.get(i).event_time/1000.0)+" "+getString(R.string.sec_label_short), graph_event_timepos+graph_text_offset_left, graph_text_indent+=CANVAS_LINE_HEIGHT, graph_event_text_paint);
					  
					  canvas.drawLine(graph_event_timepos, graph_text_indent+3, graph_event_timepos, canvas_events_bottom, graph_event_text_paint);
					  
					  }
			      }
	        	  }

	          } 
	        } finally {
	          if (canvas != null) {
	            // Posting the canvas shows the frame; this runs even if drawing threw an
	            // exception, so the lock is always released.
	            surfaceHolder.unlockCanvasAndPost(canvas);
	          }
	        }
	    }
	}
	
}
