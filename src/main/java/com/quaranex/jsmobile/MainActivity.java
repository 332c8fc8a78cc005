/*
 * Hosts the storefront site in a single WebView and bridges it to native features: swipe
 * navigation, file downloads, printing to PDF, a one-shot network location fix and a camera
 * barcode scanner. setupWebView applies the settings, a download listener, a WebViewClient and the
 * CreateFile, Android, Barcode and LocationServices JavaScript bridges, and it runs on create and
 * again on every resume. Page scripts call into those bridges, whose methods switch to the UI
 * thread before touching views or the WebView; native results go back to the page as javascript:
 * URLs loaded into the same WebView. The scan button starts hidden and is shown only after the
 * page reports a logged-in user with barcode enabled. Pressing it checks camera permission, loads
 * the product lists page to collect list data and then opens the scanner activity, whose result
 * onActivityResult turns into a page call.
 */
package com.quaranex.jsmobile;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.actionbarsherlock.app.SherlockActivity;
import com.quaranex.jsmobile.barcodescanner.CurrentListProps;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/****
 *
 * Main activity where all of the buttons and actions are taken care of
 *
 */
public class MainActivity extends SherlockActivity implements LocationListener {
    /**
     * Bound from the layout by setupWebView; other code reads it through getWebView, which runs
     * setup first if it is still null.
     */
    private WebView webView;
    /**
     * Stays null until getLocation registers for updates, which is why onDestroy checks it before
     * removing updates.
     */
    private LocationManager locationManager;
    /**
     * Request codes echoed back to onRequestPermissionsResult, which uses them to tell the
     * location and camera requests apart.
     */
    private static final int LOCATION_PERMISSION = 1;
    private static final int CAMERA_PERMISSION = 3;
    private static final String TAG = MainActivity.class.getSimpleName();
    private Context mainContext;
    /**
     * Shown while the scanner is being prepared; the delayed launch in startBarcodeScanner
     * dismisses it.
     */
    private ProgressDialog loadingProgress;
    private static final String prefName = "com.quaranex.JSMobile_PREF";
    private SharedPreferences prefs;
    /**
     * Transparent page-loading dialog: the main WebViewClient shows it when a page starts and
     * dismisses it when the page finishes, and onPostResume and startBarcodeScanner also dismiss
     * it.
     */
    private Dialog loadingDialog;
    /**
     * Gates the guarded debug logs and WebView content debugging; it starts false and nothing here
     * assigns it.
     */
    private Boolean isDebugEnabled = false;
    private GestureDetector gestureDetector;


    /**
     * GestureListener calls this for a leftward fling, so the WebView moves forward in its
     * history.
     */
    public void onSwipeLeft() {
        if (isDebugEnabled) Log.d(TAG, "Swiping Left");
        getWebView().goForward();
    }

    /**
     * A rightward fling moves back in the WebView history, mirroring onSwipeLeft.
     */
    public void onSwipeRight() {
        if (isDebugEnabled) Log.d(TAG, "Swiping Right");
        getWebView().goBack();
    }

    /**
     * Turns a fling into a swipe only when it is mostly horizontal and passes both thresholds,
     * which are in pixels and pixels per second.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        private static final int SWIPE_DISTANCE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (isDebugEnabled) Log.d(TAG, "on fling");
            // The displacement runs from the touch-down event to the touch-up event, so a positive
            // distanceX means the finger moved right.
            float distanceX = e2.getX() - e1.getX();
            float distanceY = e2.getY() - e1.getY();
            // Example: distanceX 250, distanceY 40 and velocityX 800 pass all three tests and call
            // onSwipeRight. Changing distanceY to 300 makes the fling mostly vertical, so it is
            // ignored and false lets the WebView scroll.
            if (Math.abs(distanceX) > Math.abs(distanceY)
                    && Math.abs(distanceX) > SWIPE_DISTANCE_THRESHOLD
                    && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD ) {
                if ( distanceX > 0) {
                    onSwipeRight();
                } else {
                    onSwipeLeft();
                }
                return true;
            } else {
                if (isDebugEnabled) Log.d(TAG, "onFling, returning false");
            }
            return false;
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        mainContext = this;

        // access the global variables
        prefs = getSharedPreferences(prefName, Context.MODE_PRIVATE);
        GlobalVariables gv = GlobalVariables.getGlobalVars();

        // prefs and mainContext must both be assigned before this call, because checkAppUpdate
        // reads the stored version through prefs and the package info through mainContext.
        boolean isAppUpdated = checkAppUpdate();

        // set the gv variable for use later on
        gv.setAppUpdated(isAppUpdated);

        setContentView(R.layout.activity_main);
        if (isDebugEnabled) Log.d(TAG, "on create, setting up webview");

        // The detector is fed from the WebView's touch listener below and reports flings to
        // GestureListener.
        gestureDetector = new GestureDetector(mainContext, new GestureListener());

        // hide the view, and then only show it if barcode is enabled
        hideScanView();

        addButtonClickListeners();
        setupWebView();
        // Each touch event goes to the gesture detector first; when it returns true the event is
        // consumed, otherwise the WebView handles it normally.
        getWebView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return gestureDetector.onTouchEvent(motionEvent);
            }
        });
        // loadUrl only queues the load, and onPageStarted runs after onCreate returns, so
        // loadingDialog is already built by the time that callback shows it.
        getWebView().loadUrl("https://www.storefront.example/");

        // build the loading dialog to be used later
        loadingDialog = new Dialog(this, R.style.LoadingDialogTheme);
        loadingDialog.setContentView(R.layout.page_loading);
        loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
    }

    /**
     * Removes the scan button from layout entirely (GONE rather than INVISIBLE), so it takes up no
     * space.
     */
    private void hideScanView() {
        Button scanView = (Button) findViewById(R.id.scanButton);
        scanView.setVisibility(View.GONE);

    }

    private void showScanView() {
        Button scanView = (Button) findViewById(R.id.scanButton);
        scanView.setVisibility(View.VISIBLE);
    }


    /**
     * Both buttons must exist in activity_main, because the listeners are attached without null
     * checks.
     */
    private void addButtonClickListeners() {
        final Button homeButton = (Button) findViewById(R.id.homeButton);
        final Button scanButton = (Button) findViewById(R.id.scanButton);



        homeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                getWebView().loadUrl("https://www.storefront.example/");
            }
        });

        // From Android 6.0 on, camera permission is checked at run time; if it is denied the
        // request goes out and onRequestPermissionsResult starts the scanner once it is granted.
        scanButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int permissionCheck = ContextCompat.checkSelfPermission(mainContext, Manifest.permission.CAMERA);
                    if (permissionCheck == PackageManager.PERMISSION_DENIED) {
                        ActivityCompat.requestPermissions((Activity) mainContext, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION);
                    } else {
                        startBarcodeScanner();
                    }
                } else {
                    startBarcodeScanner();
                }

            }
        });
    }


    /**
     * setupWebView runs again here, which reattaches the main WebViewClient that
     * startBarcodeScanner replaces, so page loading dialogs and login checks resume after
     * returning from the scanner.
     */
    @Override
    protected void onResume() {
        super.onResume();
        setupWebView();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (loadingDialog != null) {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        }
    }


    /**
     * Turns the scanner's result extras into one JavaScript call on the current page; only
     * RESULT_SCAN with RESULT_OK and non-null data does anything.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // handle the result returned by the barcode activity
        if (requestCode == GlobalVariables.RESULT_SCAN) {
            if (resultCode == RESULT_OK) {
                // if the data is valid, and is a add_to_cart event, then add to cart, else add the items to an existing or new list
                if (data != null) {
                    if (data.getStringExtra("add_to_cart") != null) {
                        // barCodeJson is placed into the script unquoted, so the page receives it
                        // as a JavaScript value such as an array literal, not as a string.
                        getWebView().loadUrl("javascript:addScannedItemsToCart(" + data.getStringExtra("barCodeJson") + ");");
                    } else if (data.getStringExtra("add_to_list") != null) {
                        if (data.getStringExtra("add_to_list").equals("existing")) {
                            // The selected list id is wrapped in single quotes as a string
                            // argument, and barCodeJson again follows as a raw value.
                            getWebView().loadUrl("javascript:addBarcodesToExistingList('" + data.getStringExtra("selectedListId") + "'," + data.getStringExtra("barCodeJson") + ");");
                        } else if (data.getStringExtra("add_to_list").equals("create")) {
                            // quote the user-entered text so it is passed as a JavaScript string literal
                            getWebView().loadUrl("javascript:addBarcodesToNewList(" + JSONObject.quote(data.getStringExtra("listname")) + ", " + JSONObject.quote(data.getStringExtra("description")) + "," + data.getStringExtra("barCodeJson") + ");");
                        }
                    } // if the user scanned an item to get its price and reference number
                    else if (data.getStringExtra("get_price") != null) {
                        // For price lookups the extra already holds a complete URL or javascript:
                        // script, which is loaded as it is.
                        getWebView().loadUrl(data.getStringExtra("get_price"));
                    }
                }
            }
        }
    }


    /**
     * Back first walks the WebView history; only when no earlier page remains does the default
     * behaviour close the activity.
     */
    @Override
    public void onBackPressed() {
    // if there is a previous page, then go back to it, else leave the app
        if (getWebView().canGoBack()) {
            getWebView().goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Unregisters this activity as a location listener so no updates arrive after destruction.
     */
    @Override
    protected void onDestroy() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        super.onDestroy();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    /**
     * Synchronized lazy accessor; after the first setup it simply returns the bound WebView.
     */
    private synchronized WebView getWebView() {
        if (webView == null) {
            setupWebView();
        }
        return webView;
    }

    /**
     * It runs on every create and resume, so each listener, client and bridge is set again each
     * time; adding a bridge under a name that is already present replaces the earlier object.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {

        webView = (WebView) findViewById(R.id.jsWebView);

        getWebView().getSettings().setJavaScriptEnabled(true);
        getWebView().getSettings().setUserAgentString("Johnstone-Android");
        getWebView().getSettings().setDomStorageEnabled(true);
        // This is a static, process-wide switch that follows isDebugEnabled, so with the flag
        // false the page cannot be inspected remotely.
        WebView.setWebContentsDebuggingEnabled(isDebugEnabled);


        // Handles downloads the page starts itself by handing the URL, together with the WebView's
        // cookies for it, to the system DownloadManager, which saves the file into the public
        // Downloads folder.
        getWebView().setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // build a download request and enqueue it to actually fetch the file
                DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
                // The cookie header carries the WebView session to DownloadManager, which
                // otherwise makes its own unauthenticated request.
                req.addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url));

                // enable scanning of the file
                req.allowScanningByMediaScanner();
                // generate the default name
                String timestamp = "" + new Date().getTime();
                // Fallback name example: the app name, "_unknownNameType" and the millisecond
                // clock, giving a name like AppName_unknownNameType1700000000000.
                String defaultName = getString(R.string.app_name) + "_" + "unknownNameType" + timestamp;
                //Get the actual file name if it has one
                if (contentDisposition.contains("filename=")) {
                    // Example: the header attachment; filename="report.pdf" splits on '=' into two
                    // pieces, and the second piece loses its quotes to become report.pdf. Only the
                    // text between the first and second '=' is used.
                    String[] parseArray = contentDisposition.split("=");
                    defaultName = baseFileName(parseArray[1].replace("\"", ""), defaultName);
                }
                // set the mimetype of the download, and save it in the public download folder
                req.setMimeType(mimetype);
                req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, defaultName);

                // download the file
                DownloadManager man = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                man.enqueue(req);
                Toast.makeText(getApplicationContext(), "Downloading File", Toast.LENGTH_LONG).show();
            }
        });

        // The main page client shows the loading dialog on page start, asks the page for its login
        // state on finish, and routes links to other hosts or special schemes out of the WebView.
        getWebView().setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view2, String url, Bitmap favicon) {
                super.onPageStarted(view2, url, favicon);
                loadingDialog.show();
                if (isDebugEnabled) Log.d(TAG, "page started loading");
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // if the user is logged in, set the loggedIn variable to true
                if (isDebugEnabled) Log.d(TAG, "Entering onPageFinished");
                // Only pages on the storefront host are asked for their authenticated cookie; the
                // answer returns through the Android bridge's setLoggedInUser.
                if (view.getUrl().contains("www.storefront.example")) {
                    view.loadUrl("javascript:(function(){ Android.setLoggedInUser(getCookie('authenticated')); })()");
                }
                // Define getLocation in the page so that it calls the LocationServices interface below
                view.loadUrl("javascript:function getLocation(){LocationServices.getLocation();}");
                // Dismiss the loading dialog
                GlobalVariables.dismissDialog(loadingDialog);

            }

            // Returning true stops the WebView from loading the URL itself. tel:, mailto:, map:
            // and sms: URLs, and any URL whose host differs from the storefront host (the
            // comparison ignores case), are handled here.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // handle special schemes and links to other hosts outside the webview, otherwise, continue to load in the webview
                if (url.startsWith("tel:") || url.startsWith("mailto:")
                        || url.startsWith("map:") || url.startsWith("sms:")
                        || !"www.storefront.example".equalsIgnoreCase(Uri.parse(url).getHost())) {
                    // if it is a file, attempt to download it from here
                    if (url.toLowerCase().endsWith(".pdf") || url.toLowerCase().endsWith(".zip") || url.toLowerCase().endsWith(".mp4") || url.toLowerCase().endsWith(".tif") || url.toLowerCase().endsWith(".doc") || url.toLowerCase().endsWith(".docx")) {
                        // build a download request and enqueue it to actually fetch the file
                        DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));

                        // enable scanning of the file
                        req.allowScanningByMediaScanner();
                        req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

                        //Get the actual file name if it has one
                        int fileNameIndex = url.lastIndexOf("/");
                        String fileName = baseFileName(url.substring(fileNameIndex + 1),
                                getString(R.string.app_name) + "_" + "unknownNameType" + new Date().getTime());

                        req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

                        // download the file
                        DownloadManager man = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                        man.enqueue(req);
                        Toast.makeText(getApplicationContext(), "Downloading File", Toast.LENGTH_LONG).show();
                    } // otherwise, load it into the default browser
                    else {
                        // Non-file links leave the app through an ACTION_VIEW intent, so whichever
                        // app handles that scheme or URL opens it.
                        Log.d(TAG, "redirecting out of app to: " + url);
                        Intent externalPageIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(externalPageIntent);
                    }
                    return true;
                }


                // URLs on the storefront host that use other schemes stay inside the WebView, and
                // that includes file links on that host.
                return false;
            }

        });

        // Attach a JSInterface with a "CreateFile" namespace that provides printToPdf to the page
        getWebView().addJavascriptInterface(new Object() {
            // The page calls CreateFile.printToPdf on a background thread, so the print job is
            // created on the UI thread, where WebView methods must be called.
            @JavascriptInterface
            public void printToPdf(final String name) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // only allow printing onLollipop or greater
                        if (isDebugEnabled) Log.d(TAG, "Printing webview to pdf");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            PrintManager printManager = (PrintManager) MainActivity.this.getSystemService(Context.PRINT_SERVICE);

                            // Example: name "invoice" gives the job name AppName-invoice, used
                            // both for the adapter and for the print job.
                            String jobName = getString(R.string.app_name) + "-" + name;
                            PrintDocumentAdapter adapter = webView.createPrintDocumentAdapter(jobName);

                            printManager.print(jobName, adapter, new PrintAttributes.Builder().build());
                        } else {
                            Toast.makeText(getApplicationContext(), "Print page not supported on Android version running.", Toast.LENGTH_LONG).show();
                        }

                    }
                });
            }

        }, "CreateFile");

        // Attach an interface with an "Android" namespace
        getWebView().addJavascriptInterface(new Object() {
            // Adds the @Jacascript interface for determing if the user is logged in to the app
            @JavascriptInterface
            public void setLoggedInUser(final String loggedInString) {
                // Bridge methods run off the UI thread, so the UI thread must carry out the
                // WebView call and the scan button change.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isDebugEnabled) Log.d(TAG, "setting is logged in with value: " + loggedInString);
                        // Any value other than "true", compared without case, counts as logged
                        // out, which hides the scan button and skips the barcode check.
                        if (loggedInString.equalsIgnoreCase("true")) {
                            if (isDebugEnabled) Log.d(TAG, "setting logged in value to true");
                            GlobalVariables.getGlobalVars().setLoggedIn(true);
                            // make sure that barcode is enabled
                            webView.loadUrl("javascript:(function(){ Barcode.getBarcodeEnabled($('#headerTop').data('customer-info').barCodeEnabled); })()");
                        } else {
                            if (isDebugEnabled) Log.d(TAG, "setting loggedin to false");
                            GlobalVariables.getGlobalVars().setLoggedIn(false);
                            // hide the scan item view, and don't bother with a network request for barcode enabled
                            hideScanView();

                        }

                    }
                });
            }

        }, "Android");


        getWebView().addJavascriptInterface(new Object() {

            // The login handler's script supplies the value read from the page header's customer
            // info, and a null or non-"true" value hides the scan button.
            @JavascriptInterface
            public void getBarcodeEnabled(final String getBarcodeEnabled) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isDebugEnabled) Log.d(TAG, "checking for enabled barcode");

                        if (isDebugEnabled) Log.d(TAG, "Is barcode enabled?: " + getBarcodeEnabled);
                        if (getBarcodeEnabled != null && getBarcodeEnabled.equalsIgnoreCase("true")) {
                            showScanView();
                        } else {
                            if (isDebugEnabled) Log.d(TAG, "barcode not enabled for this user");
                            hideScanView();
                        }


                    }
                });
            }


        }, "Barcode");


        // Attaches an interface and calls getLocation when location services is called for after geolocation
        // This is taken care of in onLocationChanged
        getWebView().addJavascriptInterface(MainActivity.this, "LocationServices");

        // This chrome client adds nothing to the default JavaScript alert handling, since it only
        // calls the superclass.
        getWebView().setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
        });
    }

    // Requests location updates, asking for the permission first if needed
    @JavascriptInterface
    public void getLocation() {
        // The page calls this through the LocationServices bridge. Without fine location
        // permission the request goes out, and onRequestPermissionsResult calls this method again
        // once permission is granted.
        if (isDebugEnabled) Log.d(TAG, "Location Services Called");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
            if (permissionCheck == PackageManager.PERMISSION_DENIED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION);
            } else {
                locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                // A minimum time and distance of 0 ask for updates as soon as possible;
                // onLocationChanged removes the listener after its first call, which makes this a
                // one-shot request.
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
            }
        } else {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
        }
    }


    /**
     * Both cases act only on the first grant result; an empty results array, which a cancelled
     * request can give, counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case LOCATION_PERMISSION:
                // Granting retries getLocation, which now reaches the branch that registers for
                // updates.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getLocation();
                } else {
                    // let the web page know location has been denied
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getWebView().loadUrl("javascript:androidLocationDenied();");
                        }
                    });
                }
                break;

            case CAMERA_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startBarcodeScanner();
                } else {
                    // A denied camera permission shows a dialog that cannot be cancelled, so the
                    // user must press Close to dismiss it.
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mainContext);
                    alertBuilder.setMessage("Barcode scanner needs permission to the camera to work.");
                    alertBuilder.setCancelable(false);
                    alertBuilder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alertDialog = alertBuilder.create();
                    alertDialog.show();
                }
                break;
        }
    }

    // Sends the location callback to javascript
    @Override
    public void onLocationChanged(Location location) {
        if (isDebugEnabled) Log.d(TAG, "On location changed called");
        // When neither fine nor coarse location is granted, the page is told through
        // androidLocationDenied and the listener stays registered.
        if (Build.VERSION.SDK_INT >= 23 &&
                ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                &&  ContextCompat.checkSelfPermission( this, android.Manifest.permission.ACCESS_COARSE_LOCATION ) != PackageManager.PERMISSION_GRANTED) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getWebView().loadUrl("javascript:androidLocationDenied();");
                }
            });
        } else {

            // The coordinates come from the network provider's last known fix, not from the
            // location argument; a null fix sends nothing to the page.
            Location last = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            if (last != null) {
                final String latitude = String.valueOf(last.getLatitude());
                final String longitude = String.valueOf(last.getLongitude());

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Example: latitude 41.88 and longitude -87.63 give
                        // geocodeWithLatLong(41.88,-87.63, function(zip){
                        // androidGeocodeWithLatLongCallback(zip); });.
                        webView.loadUrl("javascript:geocodeWithLatLong(" + latitude + "," + longitude + ", " + locationCallbackJavaScript() + ");");
                    }
                });
            }
            // Removing the listener after the first callback keeps one getLocation call to one
            // result.
            locationManager.removeUpdates(this);
        }
    }

    /**
     * The remaining LocationListener callbacks only log; the flow needs nothing from them.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        if (isDebugEnabled) Log.d(TAG, "On status changed called");
    }

    @Override
    public void onProviderEnabled(String provider) {
        if (isDebugEnabled) Log.d(TAG, "provider enabled");
    }

    @Override
    public void onProviderDisabled(String provider) {
        if (isDebugEnabled) Log.d(TAG, "provider disabled");
    }


    // update the shared prefs if the app version has updated
    private boolean checkAppUpdate() {
        // Example: on first launch the stored value is 0 and the installed versionCode is 12, so
        // the method returns true and stores 12; the next launch reads 12 against 12 and returns
        // false. If the package lookup fails, 0 is stored.
        int oldVersion = prefs.getInt("versionCode", 0);
        int newVersion = 0;
        try {
            newVersion = mainContext.getPackageManager().getPackageInfo(mainContext.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            //do nothing
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("versionCode", newVersion);
        // commit writes synchronously, so the new version is saved before onCreate goes on.
        editor.commit();
        return newVersion != oldVersion;
    }


    /**
     * Replaces the WebViewClient with one that reads list data, adds the ListProps bridge, loads
     * the product lists page and opens the scanner 1500 ms later.
     */
    private void startBarcodeScanner() {
        loadingProgress = GlobalVariables.getProgressDialog(this, "Loading Barcode Scanner");
        loadingProgress.show();

        GlobalVariables.dismissDialog(loadingDialog);
        // create an instance of current list props
        CurrentListProps.initInstance();
        final CurrentListProps listProps = CurrentListProps.getCurrentListProps();
        // once the product lists page loads, pull its list data
        getWebView().setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // once the page finishes, load the list props
                if (isDebugEnabled) Log.d(TAG, "product list controller json");
                // Only product-list pages are asked for their list JSON, and the answer returns
                // through ListProps.setListProps.
                if (getWebView().getUrl().contains("product-list")) {
                    getWebView().loadUrl("javascript:(function(){ ListProps.setListProps(getProductListJSON()); })()");
                }
            }
        });


        // Added before the loadUrl below on purpose, because a WebView exposes a newly added
        // JavaScript object only to pages loaded after it is added.
        getWebView().addJavascriptInterface(new Object() {
            // javascript interface that stores the user's product lists from the page's json
            @JavascriptInterface
            public void setListProps(final String json) {
                // run on the ui thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isDebugEnabled) Log.d(TAG, "your data looks like: " + json);
                        try {

                            // Example: {"lists":[{"id":7,"name":"Shop"}]} gives ids ["7"], names
                            // ["Shop"] and count "1". A missing "lists" key or a non-integer id
                            // throws before any setter runs, which leaves listProps untouched.
                            JSONObject jsonObj = new JSONObject(json);
                            JSONArray listsArr = jsonObj.getJSONArray("lists");
                            String[] idListItems = new String[listsArr.length()];
                            String[] nameListItems = new String[listsArr.length()];
                            for (int index = 0; index < listsArr.length(); index++) {
                                JSONObject listObj = listsArr.getJSONObject(index);
                                idListItems[index] = Integer.toString(listObj.getInt("id"));
                                nameListItems[index] = listObj.getString("name");
                            }
                            // Names and ids share the same index, so position i in both arrays
                            // refers to one list.
                            listProps.setNamesListItems(nameListItems);
                            listProps.setIdListItems(idListItems);
                            listProps.setNumberItems(Integer.toString(listsArr.length()));
                        } catch (JSONException e) {
                            Log.d(TAG, "exception parsing json: " + e);
                            e.printStackTrace();
                        }
                    }
                });
            }

        }, "ListProps");

        // This load fires the replacement client's onPageFinished, which pulls the list JSON.
        getWebView().loadUrl("https://www.storefront.example/product-lists");

        GlobalVariables.dismissDialog(loadingDialog);

        final Context context = this;
        // call to start the barcode reading
        Handler handler = new Handler();
        // The scanner launch is bound to a fixed 1500 ms delay, not to the page finishing or
        // setListProps completing; the progress dialog is dismissed only after the intent has
        // started.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent barcodeIntent = new Intent(context, BarcodeActivity.class);
                startActivityForResult(barcodeIntent, GlobalVariables.RESULT_SCAN);
                GlobalVariables.dismissDialog(loadingProgress);
            }
        }, 1500);
    }

    // keep only the last path segment of a download name, falling back when nothing usable is left
    private static String baseFileName(String name, String fallback) {
        // Keeps the text after the last '/' or '\'. Example: reports/q1.pdf gives q1.pdf, while a
        // name ending in a separator gives an empty string and the fallback is returned.
        String base = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        if (base.isEmpty() || base.equals(".") || base.equals("..")) {
            return fallback;
        }
        return base;
    }

    /**
     * The page receives this as the callback argument of geocodeWithLatLong, and it forwards the
     * zip to androidGeocodeWithLatLongCallback.
     */
    private String locationCallbackJavaScript() {
        return "function(zip){ androidGeocodeWithLatLongCallback(zip); }";
    }

    public void getLocationAndPostGeocode() {

    }
}
