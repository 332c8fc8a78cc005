/*
 * Test fixture that opens MainActivity with the logged-in flag cleared, takes the intent it builds
 * for the scanner, and starts BarcodeActivity with that intent through Robolectric, keeping the
 * scanned-list fragment. Subclasses feed codes in through scan and read results back through row
 * and barcodesAndQuantities. setUp must run first, since every helper uses its fields.
 */
package com.quaranex.jsmobile;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.quaranex.jsmobile.barcodescanner.ScannedList;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts the scanner as MainActivity starts it, after the user's lists came in. */
abstract class ScannerTestBase {
	static final String A = "5901234123457";
	static final String B = "4006381333931";
	/**
	 * JSON with equal-length qty and barcodes arrays, listing B before A, each with qty 1.
	 */
	static final String TWO_ITEMS = "{\"qty\":[1,1],\"barcodes\":[\"" + B + "\",\"" + A + "\"]}";

	MainActivity main;
	Intent scannerIntent;
	ActivityController<BarcodeActivity> controller;
	BarcodeActivity scanner;
	ScannedList list;

	@Before
	public void setUp() throws Exception {
		// The flag is reset before MainActivity is built, so each test starts from the same state.
		GlobalVariables.getGlobalVars().setLoggedIn(false);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		scannerIntent = MainActivityTest.openScanner(main);
		controller = Robolectric.buildActivity(BarcodeActivity.class, scannerIntent).setup();
		scanner = controller.get();
		list = (ScannedList) scanner.getSupportFragmentManager().findFragmentById(R.id.scanned_list);
	}

	/** A decoded barcode that did not come from the camera, as the scanner's handler delivers it. */
	void scan(String code) {
		// Null raw bytes and result points; EAN_13 fits both 13-digit constants.
		scanner.handleDecode(new Result(code, null, null, BarcodeFormat.EAN_13), null, 1.0f);
	}

	View row(int position) {
		// A null convertView makes the adapter build a fresh row view.
		return list.getListAdapter().getView(position, null, (ListView) scanner.findViewById(android.R.id.list));
	}

	String[] barcodesAndQuantities() {
		String[] rows = new String[list.getScannedCount()];
		for (int i = 0; i < rows.length; i++) {
			// For example, barcode A with quantity 2 gives "5901234123457x2".
			rows[i] = list.getScannedItem(i).getBarcode() + "x" + list.getScannedItem(i).getQuantity();
		}
		return rows;
	}
}
