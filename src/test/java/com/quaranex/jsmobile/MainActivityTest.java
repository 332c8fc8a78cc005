package com.quaranex.jsmobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void startsAtTheStorefrontHomePage() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.quaranex.jsmobile");
		MainActivity activity = (MainActivity) Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(android.app.Activity.class), launch).setup().get();
		WebView webView = (WebView) activity.findViewById(R.id.jsWebView);
		System.out.println("loaded " + shadowOf(webView).getLastLoadedUrl());
		assertEquals("https://www.storefront.example/", shadowOf(webView).getLastLoadedUrl());
		assertEquals(View.GONE, activity.findViewById(R.id.scanButton).getVisibility());
	}
}
