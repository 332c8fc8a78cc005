/*
 * Keeps one process-wide holder of login state, store number, user name, password and a barcode
 * flag, plus static helpers for dialogs, text views and connectivity checks. getGlobalVars creates
 * that holder lazily, and every getter and setter works on its fields. saveCredentials writes the
 * four values to SharedPreferences. hasValidCredentials loads them back into memory only when all
 * three string keys exist, and removeCredentials deletes them and resets memory. The
 * SharedPreferences overloads of the getters read storage directly and leave memory unchanged.
 */
package com.quaranex.jsmobile;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.widget.TextView;

import com.quaranex.jsmobile.application.BadConnectionDialog;



public class GlobalVariables {
	public static final String URL_LISTS = "https://www.supplier.example/product-lists";
	public static final String URL_BASE = "https://www.supplier.example/";
	public static final String URL_HOST = "www.supplier.example";
	/**
	 * Barcodes are appended straight after the equals sign, so callers must supply the query value
	 * already formatted.
	 */
	public static final String URL_GET_PRICES = URL_BASE + "mobile-barcode-pricing?barcodes=";
	
	/**
	 * Distinct codes 0 to 4; a new code must not reuse one of these values or results would be
	 * confused with each other.
	 */
	public static final int RESULT_LOGIN = 0;
	public static final int RESULT_SPEECH = 1;
	public static final int RESULT_SCAN = 2;
	public static final int RESULT_CHANGE_QTY = 3;
	public static final int RESULT_NEW_LIST = 4;
	
	private boolean isLoggedIn;
	private boolean appUpdated;
	private boolean cartOrListUrl;
	private boolean barcodeEnabled;
	private String storeNumber;
	private String userName;
	private String password;
	
	private static GlobalVariables instance;
	
	private GlobalVariables()
	{
		
	}
	
	/**
	 * Sets the same defaults that removeCredentials later restores: empty strings and false flags.
	 */
	private static void initInstance() {
		instance = new GlobalVariables();
		instance.isLoggedIn = false;
		instance.appUpdated = false;
		instance.cartOrListUrl = false;
		instance.storeNumber = "";
		instance.userName = "";
		instance.password = "";
		instance.barcodeEnabled = false;
	}
	
	public static GlobalVariables getGlobalVars()
	{
		// Lazy creation without synchronization; the first caller creates the holder, and each
		// later call returns that same object.
		if(instance == null)
			initInstance();
		
		return instance;
	}
	
	public boolean isCartOrListUrl() {
		return instance.cartOrListUrl;
	}

	public void setCartOrListUrl(boolean cartOrListUrl) {
		instance.cartOrListUrl = cartOrListUrl;
	}

	public boolean getIsLoggedIn() {
		return instance.isLoggedIn;
	}
	
	public void setLoggedIn(boolean isLoggedIn) {
		instance.isLoggedIn = isLoggedIn;
	}

	public boolean isAppUpdated() {
		return instance.appUpdated;
	}

	public void setAppUpdated(boolean appUpdated) {
		instance.appUpdated = appUpdated;
	}

	protected String getStoreNumber() {
		return instance.storeNumber;
	}
	
	protected String getStoreNumber(SharedPreferences sp) {
		// Returns null rather than an empty string when nothing has been saved, unlike
		// getStoreNumber(), which starts as an empty string.
		return sp.getString("storeNumber", null);
	}

	protected void setStoreNumber(String storeNumber) {
		instance.storeNumber = storeNumber;
	}

	protected String getUserName() {
		return instance.userName;
	}
	
	protected String getUserName(SharedPreferences sp) {
		return sp.getString("username", null);
	}

	protected void setUserName(String userName) {
		instance.userName = userName;
	}

	protected String getPassword() {
		return instance.password;
	}
	
	protected String getPassword(SharedPreferences sp) {
		return sp.getString("password", null);
	}

	protected void setPassword(String password) {
		instance.password = password;
	}

	protected boolean isBarcodeEnabled() {
		return instance.barcodeEnabled;
	}

	protected boolean isBarcodeEnabled(SharedPreferences sp) {
		return sp.getBoolean("barcodeEnabled", false);
	}

	protected void setBarcodeEnabled(boolean barcodeEnabled) {
		instance.barcodeEnabled = barcodeEnabled;
	}

	protected void saveCredentials(SharedPreferences sp) {
		SharedPreferences.Editor spe = sp.edit();
		spe.putString("username", instance.userName);
		spe.putString("password", instance.password);
		spe.putString("storeNumber", instance.storeNumber);
		spe.putBoolean("barcodeEnabled", instance.barcodeEnabled);
		// commit writes synchronously, so the values are stored before this method returns.
		spe.commit();
	}
	
	protected void removeCredentials(SharedPreferences sp) {
		SharedPreferences.Editor spe = sp.edit();
		spe.remove("username");
		spe.remove("password");
		spe.remove("storeNumber");
		spe.remove("barcodeEnabled");
		spe.commit();
		// Memory is reset after storage, so getters return the empty defaults rather than the old
		// values.
		setUserName("");
		setPassword("");
		setStoreNumber("");
		setBarcodeEnabled(false);
	}

	protected boolean hasValidCredentials(SharedPreferences sp) {
		
		// barcodeEnabled is not checked here: a missing flag still counts as valid and loads as
		// false.
		if((sp.getString("username", null) == null) 
				|| (sp.getString("password", null) == null)
				|| (sp.getString("storeNumber", null) == null))
			return false;
		else {
			// This check also loads the stored values into memory, so calling it replaces any
			// unsaved in-memory edits.
			updateLocalCreds(sp);
			return true;
		}
	}
	
	private void updateLocalCreds(SharedPreferences sp){
		instance.userName = sp.getString("username", null);
		instance.password = sp.getString("password", null);
		instance.storeNumber = sp.getString("storeNumber", null);
		instance.barcodeEnabled = sp.getBoolean("barcodeEnabled", false);
	}
	
	public static void dismissDialog(Dialog dialog) {

		if(dialog != null) {
			if(dialog.isShowing())
				dialog.dismiss();
		}
	}
	
	public static ProgressDialog getProgressDialog(Context context, String message) {
		ProgressDialog pD = new ProgressDialog(context);
		// The dialog cannot be cancelled, so the caller must close it, for example through
		// dismissDialog.
		pD.setCancelable(false);
		pD.setMessage(message);
		pD.setOnKeyListener(new Dialog.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Consume the first press of the search key
				if((keyCode == KeyEvent.KEYCODE_SEARCH)
						&& (event.getRepeatCount() == 0))
					return true;
				else
					return false;
			}
		});
		
		return pD;
	}
	
	public static String getTextFromTextView(TextView tV) {
		try {
			return tV.getText().toString();
		}
		catch (NullPointerException nPE){
			return "";
		}
	}
	
	public static boolean checkInternetConnection(Context context) {
		
		ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		 NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
		 // Having no active network and having a network that is not connected are treated the
		 // same way: the BadConnectionDialog activity opens and the method returns false.
		 if (netInfo == null || !netInfo.isConnected()) {
			 Intent intent = new Intent(context, BadConnectionDialog.class);
				context.startActivity(intent);
				return false;
		 }
		 return true;
	}
}
