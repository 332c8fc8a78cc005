/*
 * Drives MainActivity under Robolectric. The tests play the web page by calling the JavaScript
 * interfaces the app registered and by feeding page events to its WebViewClient. They check the
 * URLs loaded, the dialogs shown, the activities started, the downloads enqueued and the
 * permissions asked for. lastUrl is also used by BarcodeActivityTest to read what a scanner result
 * made the page load.
 */
package com.quaranex.jsmobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quaranex.jsmobile.barcodescanner.CurrentListProps;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	static final String HOME = "https://www.storefront.example/";
	/**
	 * Two lists in page order: Shop with id 7 and Van with id 9.
	 */
	static final String LISTS_JSON = "{\"lists\":[{\"id\":7,\"name\":\"Shop\"},{\"id\":9,\"name\":\"Van\"}]}";

	private MainActivity activity;
	private WebView webView;

	@Before
	public void setUp() {
		// GlobalVariables and CurrentListProps are static singletons that outlast a test, so their
		// state is reset before each fresh activity is built.
		GlobalVariables.getGlobalVars().setLoggedIn(false);
		CurrentListProps.initInstance();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		webView = webView(activity);
	}

	static WebView webView(MainActivity activity) {
		return (WebView) activity.findViewById(R.id.jsWebView);
	}

	static String lastUrl(MainActivity activity) {
		return shadowOf(webView(activity)).getLastLoadedUrl();
	}

	/** Plays the page: calls a method of a JavaScript interface that the app registered. */
	static void js(MainActivity activity, String name, String method, String... args) throws Exception {
		// getJavascriptInterface returns the object registered under the name the page calls it
		// by.
		Object target = shadowOf(webView(activity)).getJavascriptInterface(name);
		// Every argument is a String, so the method is looked up with that many String parameters.
		// With no arguments this finds the no-argument method that getLocation needs.
		Class<?>[] types = new Class<?>[args.length];
		java.util.Arrays.fill(types, String.class);
		Method m = target.getClass().getMethod(method, types);
		// setAccessible allows the call when the interface's class is not public.
		m.setAccessible(true);
		m.invoke(target, (Object[]) args);
		// Idling the main looper runs any work the method posted to the UI thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Grants the camera, taps Scan, plays the product-lists page and returns the scanner's intent. */
	static Intent openScanner(MainActivity activity) throws Exception {
		shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		activity.findViewById(R.id.scanButton).performClick();
		// Scan first loads the product-lists page, which then hands its lists back through
		// ListProps.setListProps.
		assertEquals("https://www.storefront.example/product-lists", lastUrl(activity));
		js(activity, "ListProps", "setListProps", LISTS_JSON);
		// Fake time moves on 1.5 s, within which the scanner is expected to be started for a
		// result.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(BarcodeActivity.class.getName(), started.getComponent().getClassName());
		return started;
	}

	@Test
	public void startsAtTheStorefrontHomePage() throws Exception {
		// The launcher intent is resolved from the package, so the test checks whatever activity
		// is launched. That activity must be MainActivity for the casts below to hold.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.quaranex.jsmobile");
		Activity launched = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		View scan = launched.findViewById(R.id.scanButton);
		System.out.println("Started " + launched.getClass().getSimpleName() + ": loaded "
				+ lastUrl((MainActivity) launched) + ", Scan " + (scan.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
		assertEquals(HOME, lastUrl((MainActivity) launched));
		// Scan stays hidden until the page reports a login and enabled barcodes.
		assertEquals(View.GONE, scan.getVisibility());
	}

	@Test
	public void loadingDialogShowsWhileAPageLoadsAndHomeReloads() {
		WebViewClient client = shadowOf(webView).getWebViewClient();
		// A page start shows the loading dialog and the page finish hides it.
		client.onPageStarted(webView, HOME, null);
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		client.onPageFinished(webView, HOME);
		assertFalse(loading.isShowing());

		webView.loadUrl(HOME + "cart");
		// Home returns to the storefront root from another page.
		activity.findViewById(R.id.homeButton).performClick();
		assertEquals(HOME, lastUrl(activity));
	}

	@Test
	public void loginStateDecidesTheScanButton() throws Exception {
		final List<String> loaded = new ArrayList<String>();
		// This subclass records each URL loaded into it, because onPageFinished is expected to
		// inject the login check into the view it is handed.
		WebView page = new WebView(activity) {
			@Override
			public void loadUrl(String url) {
				loaded.add(url);
				super.loadUrl(url);
			}
		};
		page.loadUrl(HOME + "account");
		shadowOf(webView).getWebViewClient().onPageFinished(page, HOME + "account");
		assertTrue(loaded.contains("javascript:(function(){ Android.setLoggedInUser(getCookie('authenticated')); })()"));

		// The page reporting "true" sets the login flag and makes the app ask the page whether
		// barcodes are enabled.
		js(activity, "Android", "setLoggedInUser", "true");
		assertTrue(GlobalVariables.getGlobalVars().getIsLoggedIn());
		assertTrue(lastUrl(activity).contains("Barcode.getBarcodeEnabled("));
		js(activity, "Barcode", "getBarcodeEnabled", "true");
		assertEquals(View.VISIBLE, activity.findViewById(R.id.scanButton).getVisibility());
		js(activity, "Barcode", "getBarcodeEnabled", "false");
		assertEquals(View.GONE, activity.findViewById(R.id.scanButton).getVisibility());

		js(activity, "Barcode", "getBarcodeEnabled", "true");
		// A "null" login clears the flag and hides Scan even while barcodes are enabled.
		js(activity, "Android", "setLoggedInUser", "null");
		assertFalse(GlobalVariables.getGlobalVars().getIsLoggedIn());
		assertEquals(View.GONE, activity.findViewById(R.id.scanButton).getVisibility());
	}

	@Test
	public void scanLoadsTheUsersListsAndOpensTheScanner() throws Exception {
		openScanner(activity);
		// When a page finishes after Scan, the app is expected to inject the script that sends the
		// page's lists to ListProps.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, null);
		assertEquals("javascript:(function(){ ListProps.setListProps(getProductListJSON()); })()", lastUrl(activity));
		CurrentListProps props = CurrentListProps.getCurrentListProps();
		// From LISTS_JSON the names are Shop and Van, the count is "2" as text, and index 1 gives
		// Van's id "9".
		assertArrayEquals(new String[] {"Shop", "Van"}, props.getNamesListItems());
		assertEquals("2", props.getNumberItems());
		assertEquals("9", props.getIdOfProductList(1));
	}

	@Test
	public void scanWithoutTheCameraPermissionShowsAnAlert() {
		activity.findViewById(R.id.scanButton).performClick();
		assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		// The camera request uses request code 3, and denying it shows the alert with the message
		// below.
		activity.onRequestPermissionsResult(3, new String[] {Manifest.permission.CAMERA},
				new int[] {PackageManager.PERMISSION_DENIED});
		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(alert.isShowing());
		assertEquals("Barcode scanner needs permission to the camera to work.", shadowOf(alert).getMessage());
	}

	/** Each kind of scanner result is followed to the page in BarcodeActivityTest; these are the edge cases. */
	@Test
	public void newListTextIsQuotedAndACancelledScanLoadsNothing() {
		String json = "{\"qty\":[1],\"barcodes\":[\"5901234123457\"]}";
		// Request code 2 carries the new-list result. Quotes and backslashes in the text are
		// escaped so the JavaScript string stays whole: Van "2" becomes "Van \"2\"" and a\b
		// becomes "a\\b". The JSON is passed unchanged.
		activity.onActivityResult(2, Activity.RESULT_OK, new Intent().putExtra("add_to_list", "create")
				.putExtra("listname", "Van \"2\"").putExtra("description", "a\\b").putExtra("barCodeJson", json));
		String loaded = "javascript:addBarcodesToNewList(\"Van \\\"2\\\"\", \"a\\\\b\"," + json + ");";
		assertEquals(loaded, lastUrl(activity));
		// A cancelled result with no intent loads nothing, so the last URL stays the same.
		activity.onActivityResult(2, Activity.RESULT_CANCELED, null);
		assertEquals(loaded, lastUrl(activity));
	}

	@Test
	public void linksLeaveTheAppOrDownload() {
		WebViewClient client = shadowOf(webView).getWebViewClient();
		// Storefront links return false, so the web view loads them itself and nothing is started.
		assertFalse(client.shouldOverrideUrlLoading(webView, HOME + "cart"));
		assertNull(shadowOf(activity).getNextStartedActivity());

		// tel links and other hosts go to an ACTION_VIEW intent. The storefront host found only in
		// the query still counts as another host.
		assertTrue(client.shouldOverrideUrlLoading(webView, "tel:5551234"));
		assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
		assertTrue(client.shouldOverrideUrlLoading(webView, "https://maker.example/page"));
		assertEquals("https://maker.example/page", shadowOf(activity).getNextStartedActivity().getDataString());
		assertTrue(client.shouldOverrideUrlLoading(webView, "https://maker.example/?from=www.storefront.example"));
		assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

		// A PDF link, here with an upper-case extension, starts no activity. It is enqueued with
		// DownloadManager under Download and keeps its file name.
		assertTrue(client.shouldOverrideUrlLoading(webView, "https://maker.example/docs/Manual.PDF"));
		assertNull(shadowOf(activity).getNextStartedActivity());
		ShadowDownloadManager.ShadowRequest request = downloadRequest();
		assertEquals("https://maker.example/docs/Manual.PDF", request.getUri().toString());
		assertTrue(request.getDestination().toString().endsWith("/Download/Manual.PDF"));
	}

	@Test
	public void pageDownloadsCarryTheCookieAndTheirName() {
		String url = HOME + "invoice?id=3";
		CookieManager.getInstance().setCookie(url, "session=abc");
		// The cookie for the URL goes out in a Cookie header. The ../ in the Content-Disposition
		// name is dropped, so the file lands directly in Download.
		shadowOf(webView).getDownloadListener().onDownloadStart(url, "agent",
				"attachment; filename=\"../invoice-3.pdf\"", "application/pdf", 100);
		ShadowDownloadManager.ShadowRequest request = downloadRequest();
		assertEquals("Cookie", request.getRequestHeaders().get(0).first);
		assertEquals("session=abc", request.getRequestHeaders().get(0).second);
		assertTrue(request.getDestination().toString().endsWith("/Download/invoice-3.pdf"));

		// Without a file name, the download gets a generated name starting with JS
		// Mobile_unknownNameType.
		shadowOf(webView).getDownloadListener().onDownloadStart(url, "agent", "inline", "text/plain", 5);
		assertTrue(downloadRequest().getDestination().getLastPathSegment().startsWith("JS Mobile_unknownNameType"));
	}

	private ShadowDownloadManager.ShadowRequest downloadRequest() {
		ShadowDownloadManager manager = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
		// The most recent request is the last one enqueued.
		return shadowOf(manager.getRequest(manager.getRequestCount() - 1));
	}

	/** The host has no print service: this records what the app hands to PrintManager. */
	@Implements(PrintManager.class)
	public static class RecordingPrintManager {
		/**
		 * The field is static, so it keeps the last job name across tests, and each print call
		 * overwrites it.
		 */
		static String job;

		@Implementation
		protected PrintJob print(String name, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
			// Only the job name is recorded, and no print job is returned.
			job = name;
			return null;
		}
	}

	@Test
	@Config(shadows = RecordingPrintManager.class)
	public void printSendsThePageToThePrintManager() throws Exception {
		// printToPdf with "order" is expected to name the job JS Mobile-order.
		js(activity, "CreateFile", "printToPdf", "order");
		assertEquals("JS Mobile-order", RecordingPrintManager.job);
	}

	@Test
	public void locationIsAskedForAndSentToThePage() throws Exception {
		// getLocation asks for fine location with request code 1, and a denial calls
		// androidLocationDenied on the page.
		js(activity, "LocationServices", "getLocation");
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
				new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals("javascript:androidLocationDenied();", lastUrl(activity));

		shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(41.5);
		location.setLongitude(-93.25);
		// With a last known network location set and the permission granted, the simulated fix at
		// 41.5, -93.25 reaches the page as geocodeWithLatLong.
		shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
		activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
				new int[] {PackageManager.PERMISSION_GRANTED});
		shadowOf(manager).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("javascript:geocodeWithLatLong(41.5,-93.25, function(zip){ androidGeocodeWithLatLongCallback(zip); });",
				lastUrl(activity));
	}

	@Test
	public void belowAndroid6ScanAndLocationStartWithoutAsking() throws Exception {
		int sdk = Build.VERSION.SDK_INT;
		// SDK_INT is set to 22 (LOLLIPOP_MR1), where runtime permissions do not apply. It is
		// restored in finally because the static field is seen by every later test.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
		try {
			activity.findViewById(R.id.scanButton).performClick();
			assertEquals(HOME + "product-lists", lastUrl(activity));
			js(activity, "LocationServices", "getLocation");
			LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
			// The activity itself is registered for location updates, and no permission is asked
			// for.
			assertTrue(shadowOf(manager).getLocationUpdateListeners().contains(activity));
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
	}

	@Test
	public void swipesAndBackMoveThroughTheHistory() {
		shadowOf(webView).pushEntryToHistory(HOME);
		shadowOf(webView).pushEntryToHistory(HOME + "cart");
		// With the two history entries above, a left-to-right fling goes back and a right-to-left
		// fling goes forward.
		fling(100, 600);
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		fling(600, 100);
		assertEquals(1, shadowOf(webView).getGoForwardInvocations());

		// Back goes back in history while it can, and the second back finishes the activity.
		activity.onBackPressed();
		assertEquals(2, shadowOf(webView).getGoBackInvocations());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	private void fling(float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		// A down, a move at the midpoint and an up, 20 ms apart at y 300, make the fling.
		webView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
		webView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
		webView.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 300, 0));
	}

	@Test
	public void appUpdateFlagComparesTheStoredVersionCode() {
		// The flag is true after setUp's activity and false once a second MainActivity is created,
		// by which time the current version code is expected to be stored.
		assertTrue(GlobalVariables.getGlobalVars().isAppUpdated());
		Robolectric.buildActivity(MainActivity.class).setup();
		assertFalse(GlobalVariables.getGlobalVars().isAppUpdated());
	}
}
