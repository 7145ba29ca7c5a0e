/*
 * Builds ad requests with no targeting or extras set: a plain AdRequest for banners and a
 * PublisherAdRequest for publisher ads.
 */
package com.melmelor;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;

public class C {

	public static AdRequest getAdRequest(){
		return new AdRequest.Builder().build();
	}

	public static PublisherAdRequest getPublisherAdRequest(){
		return new PublisherAdRequest.Builder().build();
	}
}
