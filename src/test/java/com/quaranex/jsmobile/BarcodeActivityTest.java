/*
 * Drives BarcodeActivity through its buttons, dialogs and rows, then follows each result the
 * scanner returns into MainActivity to check the URL the web view loads. The helpers tap a button,
 * find the dialog fragment shown under a tag, press its positive button, and hand the finished
 * scanner's result back to MainActivity. The quantity and new-list screens are built as separate
 * activities, and their results are fed back to the scanner by hand.
 */
package com.quaranex.jsmobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.quaranex.jsmobile.application.BadConnectionDialog;
import com.quaranex.jsmobile.barcodescanner.ChangeQtyDialog;
import com.quaranex.jsmobile.barcodescanner.CreateProductListDialog;

import java.net.URLEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BarcodeActivityTest extends ScannerTestBase {
	/**
	 * Clicks the button and returns the dialog shown under the tag, or null when no fragment has
	 * that tag.
	 */
	private AlertDialog tap(int button, String dialogTag) {
		scanner.findViewById(button).performClick();
		return shown(dialogTag);
	}

	/**
	 * Pending fragment transactions are run and the main looper is idled first, so that a dialog
	 * fragment shown by the click can be found by its tag.
	 */
	private AlertDialog shown(String dialogTag) {
		scanner.getSupportFragmentManager().executePendingTransactions();
		shadowOf(Looper.getMainLooper()).idle();
		SherlockDialogFragment fragment = (SherlockDialogFragment) scanner.getSupportFragmentManager().findFragmentByTag(dialogTag);
		return fragment == null ? null : (AlertDialog) fragment.getDialog();
	}

	/**
	 * After the positive button is pressed, idling the main looper runs any work it posted before
	 * the test checks the outcome.
	 */
	private void confirm(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Hands the scanner's result back to MainActivity and returns what MainActivity loaded. */
	private String resultReachingThePage() {
		// The scanner must have finished. Its result code and intent are then delivered to
		// MainActivity as the answer to scannerIntent, the intent that started the scanner.
		assertTrue(scanner.isFinishing());
		shadowOf(main).receiveResult(scannerIntent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
		return MainActivityTest.lastUrl(main);
	}

	@Test
	public void scannedListIsSavedOnPauseAndBackOnResume() {
		// Scanning the same code twice gives one row with quantity 2, and the code scanned last is
		// expected on top. Scanning first, second, second gives second x2 above first x1.
		scan(A);
		scan(B);
		scan(B);
		assertEquals("Item scanned", ShadowToast.getTextOfLatestToast());
		// The rows must survive a pause and resume of the scanner.
		controller.pause();
		controller.resume();
		assertArrayEquals(new String[] {B + "x2", A + "x1"}, barcodesAndQuantities());

		assertEquals("2", ((TextView) row(0).findViewById(R.id.scanned_item_qty)).getText().toString());
		// Removing the top row leaves only the other one.
		row(0).findViewById(R.id.scanned_item_remove).performClick();
		assertArrayEquals(new String[] {A + "x1"}, barcodesAndQuantities());
	}

	@Test
	public void addToListNeedsALoginItemsAndAConnection() {
		// Without a login, the add to list button shows the Not Logged In notice.
		assertTrue(tap(R.id.add_to_list_button, "Not Logged In").isShowing());

		GlobalVariables.getGlobalVars().setLoggedIn(true);
		// Logged in but with nothing scanned, no list dialog is shown at all.
		assertNull(tap(R.id.add_to_list_button, "Add to Product List"));

		scan(A);
		scan(B);
		// With no active network the connection check fails, so picking a list opens
		// BadConnectionDialog, and both scanned rows stay.
		shadowOf((ConnectivityManager) scanner.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		shadowOf(tap(R.id.add_to_list_button, "Add to Product List")).clickOnItem(2);
		Intent offline = shadowOf(scanner).getNextStartedActivity();
		assertEquals(BadConnectionDialog.class.getName(), offline.getComponent().getClassName());
		assertEquals(2, list.getScannedCount());
		BadConnectionDialog notice = Robolectric.buildActivity(BadConnectionDialog.class, offline).setup().get();
		notice.findViewById(R.id.bad_connection_ok).performClick();
		assertTrue(notice.isFinishing());
	}

	@Test
	public void addToAnExistingListReachesThePage() {
		tap(R.id.add_to_list_button, "Not Logged In");
		scanner = controller.recreate().get(); // the screen turns while the notice is shown
		// After recreation the notice is shown again from its restored fragment.
		assertTrue(shown("Not Logged In").isShowing());
		GlobalVariables.getGlobalVars().setLoggedIn(true);
		scan(A);
		scan(B);
		tap(R.id.add_to_list_button, "Add to Product List");
		scanner = controller.recreate().get(); // the screen turns while the dialog is shown
		AlertDialog choice = shown("Add to Product List");
		// The first item creates a new list and the rest are the list names in order. Item 2 is
		// therefore Van, which is expected to carry list id 9.
		assertArrayEquals(new CharSequence[] {"Create New Product List...", "Shop", "Van"}, shadowOf(choice).getItems());
		shadowOf(choice).clickOnItem(2);

		// Picking an existing list finishes the scanner with RESULT_OK, carrying the list id and
		// the items' JSON as extras. MainActivity turns these into a call of
		// addBarcodesToExistingList.
		Intent result = shadowOf(scanner).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
		assertEquals("existing", result.getStringExtra("add_to_list"));
		assertEquals("9", result.getStringExtra("selectedListId"));
		assertEquals(TWO_ITEMS, result.getStringExtra("barCodeJson"));
		assertEquals("javascript:addBarcodesToExistingList('9'," + TWO_ITEMS + ");", resultReachingThePage());
	}

	@Test
	public void addToANewListReachesThePage() {
		GlobalVariables.getGlobalVars().setLoggedIn(true);
		scan(A);
		scan(B);
		// Item 0 starts CreateProductListDialog for a result instead of finishing the scanner.
		shadowOf(tap(R.id.add_to_list_button, "Add to Product List")).clickOnItem(0);
		Intent create = shadowOf(scanner).getNextStartedActivityForResult().intent;
		assertEquals(CreateProductListDialog.class.getName(), create.getComponent().getClassName());

		CreateProductListDialog dialog = Robolectric.buildActivity(CreateProductListDialog.class, create).setup().get();
		((TextView) dialog.findViewById(R.id.new_list_name)).setText("Van stock");
		((TextView) dialog.findViewById(R.id.new_list_description)).setText("Parts for the van");
		dialog.findViewById(R.id.new_list_ok).performClick();
		assertTrue(dialog.isFinishing());
		// The dialog's result is handed back to the scanner by hand. The scanner then finishes
		// with the name, the description and the JSON for MainActivity.
		shadowOf(scanner).receiveResult(create, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());

		assertEquals("javascript:addBarcodesToNewList(\"Van stock\", \"Parts for the van\"," + TWO_ITEMS + ");",
				resultReachingThePage());
	}

	@Test
	public void addToCartAfterItsConfirmationReachesThePage() {
		GlobalVariables.getGlobalVars().setLoggedIn(true);
		scan(A);
		confirm(tap(R.id.add_to_cart_button, "Confirm Add To Cart Dialog"));
		// One scan of one code gives quantity 1 in the cart JSON, marked with buy_type scanner.
		String json = "{\"quantities\":[1],\"skuList\":[\"" + A + "\"],\"buy_type\":\"scanner\"}";
		assertEquals("add_to_cart", shadowOf(scanner).getResultIntent().getStringExtra("add_to_cart"));
		assertEquals("javascript:addScannedItemsToCart(" + json + ");", resultReachingThePage());
	}

	@Test
	public void getPricesAfterItsConfirmationLoadsThePricePage() throws Exception {
		GlobalVariables.getGlobalVars().setLoggedIn(true);
		scan(A);
		scan(A);
		confirm(tap(R.id.get_price_button, "Confirm Get Prices Dialog"));
		// Two scans of the same code give qty 2, and the JSON is URL-encoded as UTF-8 into the
		// pricing page's barcodes parameter.
		String json = "{\"qty\":[2],\"barcodes\":[\"" + A + "\"]}";
		assertEquals("https://shop.example/mobile-barcode-pricing?barcodes=" + URLEncoder.encode(json, "UTF-8"),
				resultReachingThePage());
	}

	@Test
	public void backOrHomeCancelsTheScanner() {
		String before = MainActivityTest.lastUrl(main);
		scan(A);
		// Back cancels with no result intent, even with a row scanned.
		scanner.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
		assertNull(shadowOf(scanner).getResultIntent());

		scanner = Robolectric.buildActivity(BarcodeActivity.class, scannerIntent).setup().get();
		scan(A);
		View home = scanner.getWindow().getDecorView().findViewById(android.R.id.home);
		// The home icon itself may not take clicks, so the search climbs to its first clickable
		// ancestor.
		while (!home.isClickable()) {
			home = (View) home.getParent();
		}
		long now = SystemClock.uptimeMillis();
		// A down and an up 50 ms later at the same point make a tap, and idling the looper lets
		// the click run.
		home.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		home.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
		assertNull(shadowOf(scanner).getResultIntent());
		// A cancelled scanner leaves the page where it was, so the last URL is unchanged.
		assertEquals(before, resultReachingThePage());
	}

	@Test
	public void aRowsQuantityIsChangedInTheQuantityScreen() {
		scan(A);
		scan(B);
		// The scans came in first then second, so row 1 holds the first code, the one the quantity
		// screen is expected to show.
		row(1).findViewById(R.id.scanned_item_qty).performClick();
		Intent change = shadowOf(scanner).getNextStartedActivityForResult().intent;
		// The scanner is paused while the quantity screen is in front and resumed after its result
		// arrives.
		controller.pause();

		ChangeQtyDialog dialog = Robolectric.buildActivity(ChangeQtyDialog.class, change).setup().get();
		assertEquals(A, ((TextView) dialog.findViewById(R.id.change_qty_item)).getText().toString());
		((TextView) dialog.findViewById(R.id.change_qty_value)).setText("5");
		dialog.findViewById(R.id.change_qty_ok).performClick();
		shadowOf(scanner).receiveResult(change, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
		controller.resume();

		// Only that row's quantity moves to 5, and the order stays.
		assertArrayEquals(new String[] {B + "x1", A + "x5"}, barcodesAndQuantities());
		assertEquals("5", ((TextView) row(1).findViewById(R.id.scanned_item_qty)).getText().toString());
	}

	@Test
	public void theQuantityScreenRefusesZeroNegativesAndText() {
		scan(A);
		row(0).findViewById(R.id.scanned_item_qty).performClick();
		Intent change = shadowOf(scanner).getNextStartedActivityForResult().intent;
		ChangeQtyDialog dialog = Robolectric.buildActivity(ChangeQtyDialog.class, change).setup().get();
		// Each refused value leaves the screen open and shows the same toast.
		for (String refused : new String[] {"0", "-3", "two"}) {
			((TextView) dialog.findViewById(R.id.change_qty_value)).setText(refused);
			dialog.findViewById(R.id.change_qty_ok).performClick();
			assertFalse(dialog.isFinishing());
			assertEquals("Enter a whole number above 0.", ShadowToast.getTextOfLatestToast());
		}
		// Cancel returns RESULT_CANCELED.
		dialog.findViewById(R.id.change_qty_cancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(dialog).getResultCode());
	}
}
