/*
 * Runs a live camera barcode scanner that gathers scanned product codes into a scanned-list
 * fragment, then returns that list to the calling activity as JSON for adding to a product list,
 * adding to the cart or opening a pricing page. onResume builds a CameraManager and either starts
 * the camera at once or waits for surfaceCreated. initCamera creates a CaptureActivityHandler,
 * which decodes frames and calls back into handleDecode, and handleDecode merges each code into
 * the list. Across a pause and resume, the list is saved and reloaded through a
 * PurchasableItemWriter unless CurrentListProps flags a quantity dialog. Most reads and changes of
 * the list hold ScannedListLocks' lock, and each action needs a login and a non-empty list, then
 * clears the list and finishes.
 */
package com.quaranex.jsmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.camera.CameraManager;
import com.google.zxing.client.android.result.ResultHandler;
import com.google.zxing.client.android.result.ResultHandlerFactory;
import com.quaranex.jsmobile.barcodescanner.AmbientLightManager;
import com.quaranex.jsmobile.barcodescanner.BeepManager;
import com.quaranex.jsmobile.barcodescanner.CaptureActivityHandler;
import com.quaranex.jsmobile.barcodescanner.CreateProductListDialog;
import com.quaranex.jsmobile.barcodescanner.CurrentListProps;
import com.quaranex.jsmobile.barcodescanner.DecodeFormatManager;
import com.quaranex.jsmobile.barcodescanner.InactivityTimer;
import com.quaranex.jsmobile.barcodescanner.PurchasableItem;
import com.quaranex.jsmobile.barcodescanner.PurchasableItemWriter;
import com.quaranex.jsmobile.barcodescanner.ScannedList;
import com.quaranex.jsmobile.barcodescanner.ScannedListLocks;
import com.quaranex.jsmobile.barcodescanner.ViewfinderView;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Scans barcodes into a list that can then be added to a product list or the cart, or priced.
 */

public class BarcodeActivity extends SherlockFragmentActivity implements SurfaceHolder.Callback {
	private static final String TAG = "BarcodeActivity";
	/**
	 * Milliseconds the decode handler waits before restarting the preview after a scan, and after
	 * the surface is first created.
	 */
	private static final long POST_SCAN_DELAY = 2000L;
	
	private CameraManager cameraManager;
	/**
	 * Null while no camera session is running; initCamera creates it, and onPause quits it and
	 * sets it back to null.
	 */
	private CaptureActivityHandler handler;
	/**
	 * A result that arrived before the handler existed, kept until decodeOrStoreSavedBitmap can
	 * send it to a handler.
	 */
	private Result savedResultToShow;
	private ViewfinderView viewfinderView;
	/**
	 * Whether the preview surface exists; onResume uses it to choose between starting the camera
	 * now and waiting for surfaceCreated.
	 */
	private boolean hasSurface;
	private Collection<BarcodeFormat> decodeFormats;
	private Map<DecodeHintType,?> decodeHints;
	private String characterSet;
	private InactivityTimer inactivityTimer;
	private BeepManager beepManager;
	private AmbientLightManager ambientLightManager;
	/**
	 * Set in onResume only when the quantity dialog flag is false; onPause writes the list through
	 * it under the same condition.
	 */
	private PurchasableItemWriter saveScannedList; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stops the screen timing out while the camera preview is showing.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(R.layout.activity_barcode);

		hasSurface = false;
		// Limits decoding to the product barcode formats, and this set is what initCamera passes
		// to the handler.
		decodeFormats = DecodeFormatManager.PRODUCT_FORMATS;
		decodeHints = null;

		inactivityTimer = new InactivityTimer(this);
		beepManager = new BeepManager(this);
		ambientLightManager = new AmbientLightManager(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// A fresh CameraManager on every resume, because onPause closes the driver of the previous
		// one.
		cameraManager = new CameraManager(getApplication());

		viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
		viewfinderView.setCameraManager(cameraManager);

		// Clearing the handler makes initCamera build a new one for this session.
		handler = null;

		resetStatusView();

		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		if (hasSurface) {
			// The activity was paused but not stopped, so the surface still exists. Therefore
			// surfaceCreated() won't be called, so init the camera here.
			initCamera(surfaceHolder);
		} else {
			// Install the callback and wait for surfaceCreated() to init the camera.
			surfaceHolder.addCallback(this);
			// Camera preview surfaces need the push-buffer type on older Android releases; newer
			// releases ignore this call.
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		ambientLightManager.start(cameraManager);
		inactivityTimer.onResume();
		
		// Any handler created after this point, such as from surfaceCreated, is given the product
		// formats and a null character set, as one created by initCamera above was.
		decodeFormats = DecodeFormatManager.PRODUCT_FORMATS;
		characterSet = null;
		
		// While the flag is true, the saved list is not read here, saveScannedList is not
		// replaced, and onPause skips the save as well.
		if (CurrentListProps.getCurrentListProps().getQuantityDialog() != true) {
			ArrayList<PurchasableItem> previousItems = null;
			try {
				saveScannedList = new PurchasableItemWriter(this);
				// An IllegalStateException from read is treated as there being no saved list yet,
				// and previousItems then stays null.
				previousItems = saveScannedList.read();
				saveScannedList.outputFile();
			} catch (IOException e) {
				Log.e(TAG, "Cannot Load Scanned List: " + e);
			} catch (IllegalStateException e) {
				Log.i("TAG", "No Previous Scanned List Found - History Not Loaded");
			}
						
			ScannedListLocks.getScannedListLock().lock();
			ScannedList myScannedList = (ScannedList) getSupportFragmentManager()
				.findFragmentById(R.id.scanned_list);
			
			// previousItems is still null if the read failed, so the fragment is left as it is.
			if (previousItems != null) {
				myScannedList.appendScannedItems(previousItems);
			}
			
			ScannedListLocks.getScannedListLock().unlock();
		}
		
		// The flag is cleared on every resume, so the next pause and resume save and load the list
		// as usual.
		CurrentListProps.getCurrentListProps().setQuantityDialog(false);
	}

	@Override
	protected void onPause() {
		// The decode handler is stopped before the camera driver closes, so no frame is handled
		// after the camera is released.
		if (handler != null) {
			handler.quitSynchronously();
			handler = null;
		}
		inactivityTimer.onPause();
		ambientLightManager.stop();
		cameraManager.closeDriver();
		// The callback is removed only while no surface exists; with a live surface it stays, so
		// surfaceDestroyed can still clear hasSurface.
		if (!hasSurface) {
			SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
			SurfaceHolder surfaceHolder = surfaceView.getHolder();
			surfaceHolder.removeCallback(this);
		}
		
		// Same flag as in onResume; while it is true the list in the fragment is not written to
		// storage.
		if (CurrentListProps.getCurrentListProps().getQuantityDialog() != true) {
			try {
				ScannedList myScannedList = (ScannedList) getSupportFragmentManager().findFragmentById(R.id.scanned_list);
				saveScannedList.write(myScannedList);
			} catch (IOException e) {
				Log.e(TAG, "Cannot Save Scanned List: " + e);
			}
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (handler != null) {
			handler.quitSynchronously();
		}
		ambientLightManager.stop();
		cameraManager.closeDriver();
		inactivityTimer.shutdown();
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume up and volume down switch the torch on and off, and the focus and camera keys are
		// consumed and do nothing.
		switch (keyCode) {
		case KeyEvent.KEYCODE_FOCUS:
			return true;
		case KeyEvent.KEYCODE_VOLUME_UP:
			cameraManager.setTorch(true);
			return true;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			cameraManager.setTorch(false);
			return true;
		case KeyEvent.KEYCODE_CAMERA:	
			// Handle this event so it doesn't launch the Camera app
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action bar's home button cancels the scanner in the same way as the back key.
		case android.R.id.home:
			cancelBarcodeScanner();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The guard stops a second initialization when the surface already exists; the first
		// creation also schedules a preview restart.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
			restartPreviewAfterDelay(POST_SCAN_DELAY);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}
	
	@Override
	public void onBackPressed() {
		cancelBarcodeScanner();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent obIntent) {
		
		super.onActivityResult(requestCode, resultCode, obIntent);
		
		switch (requestCode) {
			// Result of the quantity change activity: the first list item whose barcode matches
			// takes the returned quantity, and every exit path releases the lock.
			case GlobalVariables.RESULT_CHANGE_QTY: {
				ScannedListLocks.getScannedListLock().lock();
				ScannedList myScannedList = (ScannedList) getSupportFragmentManager()
					.findFragmentById(R.id.scanned_list);
				
				if (resultCode == Activity.RESULT_OK && obIntent != null) {
					
					// The returned item is used only for its barcode and quantity; no item is
					// added if its barcode is not in the list.
					PurchasableItem changedItem = obIntent.getExtras().getParcelable("changeQTY");
					String barCode = changedItem.getBarcode();
			
					for (int i = 0; i < myScannedList.getScannedCount(); i++) {
						PurchasableItem foundItem = myScannedList.getScannedItem(i);
						
						if (foundItem.getBarcode().equals(barCode)) {
							foundItem.setQuantity(changedItem.getQuantity());
							myScannedList.notifyScannedItemChanged();
							ScannedListLocks.getScannedListLock().unlock();
							return;
						}
					}				
					
					ScannedListLocks.getScannedListLock().unlock();
				} else {
					// On cancel or on no data, the list is still told to refresh, so its display
					// matches the quantities it holds.
					myScannedList.notifyScannedItemChanged();
					ScannedListLocks.getScannedListLock().unlock();
				}
				break;
			}
			// Result of CreateProductListDialog, started with RESULT_NEW_LIST from the add to list
			// dialog. Its extras are passed on to this activity's caller, and this activity
			// finishes.
			case GlobalVariables.RESULT_NEW_LIST: { //here we deal with this in a dialog elsewhere
				if (resultCode == Activity.RESULT_OK && obIntent != null) {
					Intent resultIntent = new Intent();
					resultIntent.putExtra("add_to_list", obIntent.getStringExtra("new_list"));
					resultIntent.putExtra("listname", obIntent.getStringExtra("listname"));
					resultIntent.putExtra("description", obIntent.getStringExtra("description"));
					resultIntent.putExtra("barCodeJson", obIntent.getStringExtra("barCodeJson"));
					setResult(Activity.RESULT_OK, resultIntent);
					finish();
				}
				break;
			}
		}
	}
	
	/**
	 * Initializes the camera and starts the handler to begin previewing.
	 * 
	 * @param surfaceHolder The surface object which the camera will draw preview frames into.
	 */
	private void initCamera(SurfaceHolder surfaceHolder) {
		// A null holder is a caller error and is thrown, not shown to the user.
		if (surfaceHolder == null) {
			Log.w(TAG, "No SurfaceHolder Provided");
			throw new IllegalStateException("No SurfaceHolder provided");
		}
		// A late surface callback can arrive after the camera is already open; the first session
		// is kept.
		if (cameraManager.isOpen()) {
			Log.w(TAG, "initCamera() while already open -- late SurfaceView callback?");
			return;
		}
		try {
			cameraManager.openDriver(surfaceHolder, this);
			// Creating the handler starts the preview, which can also throw a
			// RuntimeException.
			if (handler == null) {
				// The handler is built only once per session, with the formats, hints and
				// character set in the fields at that moment.
				handler = new CaptureActivityHandler(this, decodeFormats, decodeHints, characterSet, cameraManager);
			}
			// Sends any result saved before the handler existed; with nothing saved, this does
			// nothing.
			decodeOrStoreSavedBitmap(null, null);
		} catch (IOException ioe) {
			Log.w(TAG, "Unexpected error initializing camera: ", ioe);
			Log.e(TAG, "BUG");
			// Opening the camera failed, so only an alert is shown; handler stays null and no
			// decoding happens until the next resume.
			AlertDialog.Builder obABuilder = new AlertDialog.Builder(this);
			obABuilder.setTitle(getString(R.string.app_name));
			obABuilder.setMessage(getString(R.string.msg_camera_framework_bug));

			obABuilder.show();
		} catch (RuntimeException e) {
			Log.w(TAG, "Unexpected error initializing camera", e);
			Log.e(TAG, "BUG");
			AlertDialog.Builder obABuilder = new AlertDialog.Builder(this);
			obABuilder.setTitle(getString(R.string.app_name));
			obABuilder.setMessage(getString(R.string.msg_camera_framework_bug));

			obABuilder.show();
		}
	}
	
	/**
	 * Marks the detected points on the captured bitmap, scaled from decoder coordinates to bitmap
	 * pixels; with scaleFactor 0.5, a point at (100, 50) is drawn at (50, 25).
	 */
	private void drawResultPoints(Bitmap barcode, float scaleFactor, Result rawResult) {
		ResultPoint[] points = rawResult.getResultPoints();
		if (points != null && points.length > 0) {
			Canvas canvas = new Canvas(barcode);
			Paint paint = new Paint();
			paint.setColor(getResources().getColor(R.color.result_points));
			// Two points describe a one-dimensional barcode scan line, so a single 4-pixel line
			// joins them.
			if (points.length == 2) {
				paint.setStrokeWidth(4.0f);
				drawLine(canvas, paint, points[0], points[1], scaleFactor);
			} else if (points.length == 4
					&&(rawResult.getBarcodeFormat() == BarcodeFormat.UPC_A
					|| rawResult.getBarcodeFormat() == BarcodeFormat.EAN_13)) {
				// Hacky special case -- draw two lines, for the barcode and metadata
				drawLine(canvas, paint, points[0], points[1], scaleFactor);
				// The second pair of points covers the extension part of a UPC-A or EAN-13 code;
				// these two lines use the paint's default stroke width.
				drawLine(canvas, paint, points[2], points[3], scaleFactor);
				
			} else {
				// Any other count, as in a two-dimensional code's finder patterns, is drawn as
				// 10-pixel dots.
				paint.setStrokeWidth(10.0f);
				for (ResultPoint point : points) {
					canvas.drawPoint(scaleFactor * point.getX(), scaleFactor * point.getY(), paint);
				}
			}
		}
	}
	
	/**
	 * Draws nothing if either point is null.
	 */
	private static void drawLine(Canvas canvas, Paint paint, ResultPoint a, ResultPoint b, float scaleFactor) {
		if (a != null && b != null) {
			canvas.drawLine(scaleFactor * a.getX(), scaleFactor * a.getY(), scaleFactor * b.getX(), scaleFactor * b.getY(), paint);
		}
	}
	
	// Put up our own UI for how to handle the decoded contents.
	public void handleDecode(Result rawResult, Bitmap barcode, float scaleFactor) {
		// Each decode resets the inactivity timer.
		inactivityTimer.onActivity();
		
		ResultHandler resultHandler = ResultHandlerFactory.makeResultHandler(this, rawResult);
		// A null bitmap means the result did not come from a live frame, so there is no beep and
		// no drawing.
		boolean fromLiveScan = barcode != null;
		
		if (fromLiveScan) {
			// Then not from history, so beep/vibrate and we have an image to draw on
			beepManager.playBeepSoundAndVibrate();
			drawResultPoints(barcode, scaleFactor, rawResult);
		}
	
		// Delay 
		restartPreviewAfterDelay(POST_SCAN_DELAY);
		
		// Display our UI
		if (barcode != null) {
			viewfinderView.drawResultBitmap(barcode);
		}
		
		// Turn the UPC barcode into a string for output.
		String result = resultHandler.getResult().toString();
		String textParsedType = resultHandler.getType().toString();
		
		Log.i(TAG, "BARCODE SCANNED");
		Log.i(TAG, "RawResult Barcode: " + rawResult.getText());
		Log.i(TAG, "RawResult Type: " + rawResult.getBarcodeFormat());
		Log.i(TAG, "ParsedResult Barcode: " + result);
		Log.i(TAG, "ParsedResult Type: " + textParsedType);
		
		// Move through the PurchasableItem object to find if the item has been scanned
		// If it has then increment by one, if it hasn't then add it to the scanned list
		ScannedListLocks.getScannedListLock().lock();
		ScannedList myScannedList = (ScannedList) getSupportFragmentManager()
			.findFragmentById(R.id.scanned_list);
		
		// Linear search by barcode: scanning the same code again raises its quantity by one and
		// adds no new row.
		for (int i = 0; i < myScannedList.getScannedCount(); i++) {
			PurchasableItem foundItem = myScannedList.getScannedItem(i);
			
			if (foundItem.getBarcode().equals(result)) {
				foundItem.incrementQty();	
				myScannedList.notifyScannedItemChanged();
				Toast toast = Toast.makeText(getApplicationContext(), R.string.scanned_successfully, Toast.LENGTH_SHORT);
				toast.show();
				ScannedListLocks.getScannedListLock().unlock();
				return;
			}
		}
		// A new code goes to the top of the list with a quantity set by PurchasableItem; the same
		// toast is shown as for a repeat scan.
		Toast toast = Toast.makeText(getApplicationContext(), R.string.scanned_successfully, Toast.LENGTH_SHORT);
		toast.show();
		PurchasableItem scannedItem = new PurchasableItem(null, result, textParsedType);
		myScannedList.addScannedItemToBeginning(scannedItem);
		
		ScannedListLocks.getScannedListLock().unlock();
	}
	
	/**
	 * With no handler, the result is kept, or cleared when it is null; with a handler, a new or
	 * saved result is sent as decode_succeeded and the saved one is cleared.
	 */
	private void decodeOrStoreSavedBitmap(Bitmap bitmap, Result result) {
		// Bitmap isn't used
		if (handler == null) {
			savedResultToShow = result;
		} else {
			if (result != null) {
				savedResultToShow = result;
			}
			if (savedResultToShow != null) {
				Message message = Message.obtain(handler, R.id.decode_succeeded, savedResultToShow);
				handler.sendMessage(message);
			}
			savedResultToShow = null;
		}
	}
	
	/**
	 * With no handler, only the viewfinder is made visible again and no restart is scheduled.
	 */
	public void restartPreviewAfterDelay(long delayMS) {
		if (handler != null) {
			handler.sendEmptyMessageDelayed(R.id.restart_preview, delayMS);
		}
		resetStatusView();
	}
	
	private void resetStatusView() {
		viewfinderView.setVisibility(View.VISIBLE);
	}
	
	public void drawViewfinder() {
		viewfinderView.drawViewfinder();
	}

	public ViewfinderView getViewfinderView() {
		return viewfinderView;
	}

	public Handler getHandler() {
		return handler;
	}

	public CameraManager getCameraManager() {
		return cameraManager;
	}

	/**
	 * Shown instead of any list, cart or price action while the user is not logged in.
	 */
	public static final class NotLoggedInDialog extends SherlockDialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.not_logged_in)
				.setMessage(R.string.confirm_not_logged_in)
				.setPositiveButton(R.string.button_ok, 
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int i) {
						dialog.dismiss();
					}
				})
				.create();
		}
	}
	
	/**
	 * Lists "Create New Product List..." followed by the user's product list names, and sends the
	 * scanned codes to the one picked.
	 */
	public static final class AddToListDialog extends SherlockDialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			final BarcodeActivity context = (BarcodeActivity) getActivity();
			
			Log.d(TAG, "creating add to list dialog");

			final CurrentListProps curListPropsForList = CurrentListProps.getCurrentListProps();

			String[] sourceList = curListPropsForList.getNamesListItems();
			int curListLength;

			try {
				Log.d(TAG, "trying product list selection");
				// One more than the stored list count, for the "create new" entry; a count that is
				// not a number gives a dialog with only that entry.
				curListLength = Integer.parseInt(curListPropsForList.getNumberItems()) + 1;
			} catch (NumberFormatException e) {
				curListLength = 1;
			}

			String[] listItems = new String[curListLength];
			
			listItems[0] = "Create New Product List...";

			Log.d(TAG, "iterating over product list selection");
			// Assumes sourceList holds at least the counted number of names; with a count of 3,
			// indexes 1 to 3 take names 0 to 2.
			for (int i = 1; i < listItems.length; i++) {
				listItems[i] = sourceList[i - 1];
			}

			AlertDialog.Builder builderList = new AlertDialog.Builder(getActivity());
			builderList.setTitle(R.string.select_product_list).setItems(listItems,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					
					// Without a connection the dialog closes and the scanned list is kept.
					if (!GlobalVariables.checkInternetConnection(context)) {
						dialog.dismiss();
						return;
					}
					
					// Shifts the tapped row back to a source list index: row 0 gives -1 (create
					// new), and row 3 gives product list index 2.
					int selected = which - 1;

					JSONObject json = new JSONObject();
					JSONArray quantities = new JSONArray();
					JSONArray barcodes = new JSONArray();

					ScannedListLocks.getScannedListLock().lock();
					ScannedList myScannedList = (ScannedList) context.getSupportFragmentManager()
						.findFragmentById(R.id.scanned_list);

					// The JSON holds parallel arrays "qty" and "barcodes" in list order; they are
					// put again on each pass, and each put replaces the earlier entry with the
					// same arrays.
					for (int i= 0; i<myScannedList.getScannedCount(); i++){ // fill the arrays with data
						PurchasableItem curItem = myScannedList.getScannedItem(i);
						quantities.put(curItem.getQuantity());
						barcodes.put(curItem.getBarcode());
						try {
							json.put("qty", quantities);
							json.put("barcodes", barcodes);
						} catch (JSONException e) {
							Log.e(TAG, "Troubles creating JSON for adding to product list:  " + e);
						}
					}
					
					// The list is cleared before either branch runs, including before a new list
					// is created.
					myScannedList.clearScannedList();

					ScannedListLocks.getScannedListLock().unlock();

					if (selected < 0) {
						// The new list dialog takes the JSON and later returns it as barCodeJson,
						// which onActivityResult passes on.
						Intent addListIntent = new Intent(getActivity(), CreateProductListDialog.class);
						addListIntent.putExtra("barcodes", json.toString());
						// Started from the hosting activity, so the result comes back to
						// onActivityResult with request code RESULT_NEW_LIST.
						getActivity().startActivityForResult(addListIntent, GlobalVariables.RESULT_NEW_LIST);
					} else {
						String listId;

						listId = curListPropsForList.getIdOfProductList(selected);

						Intent jsonIntent = new Intent();
						// "existing" tells the caller to add the codes to the list with
						// selectedListId.
						jsonIntent.putExtra("add_to_list", "existing");
						jsonIntent.putExtra("selectedListId", listId);

						jsonIntent.putExtra("barCodeJson", json.toString());
						context.setResult(Activity.RESULT_OK, jsonIntent);
						context.finish();
					}
				}
			});

			return builderList.create();
		}
	}
	
	public void onClickAddToListButton(View view) {
		if (!GlobalVariables.getGlobalVars().getIsLoggedIn()) {
			NotLoggedInDialog notLoggedInDialog = new NotLoggedInDialog();
			notLoggedInDialog.show(getSupportFragmentManager(), "Not Logged In");
			return;
		}
		
		ScannedListLocks.getScannedListLock().lock();
		ScannedList myScannedList = (ScannedList) getSupportFragmentManager()
			.findFragmentById(R.id.scanned_list);
		if (myScannedList.getScannedCount() == 0)  {
			ScannedListLocks.getScannedListLock().unlock();
			return;
		}
		ScannedListLocks.getScannedListLock().unlock();
		
		AddToListDialog addToListDialog = new AddToListDialog();
		addToListDialog.show(getSupportFragmentManager(), "Add to Product List");
	}

	/**
	 * Asks for confirmation, then returns the scanned codes to the caller to be added to the cart.
	 */
	public static final class ConfirmAddToCartDialog extends SherlockDialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final BarcodeActivity context = (BarcodeActivity) getActivity();

			return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.confirm)
				.setMessage(R.string.confirm_add_cart)
				.setPositiveButton(R.string.button_ok, 
					new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int i) {
						if (!GlobalVariables.checkInternetConnection(context)) {
							dialog.cancel();
							return;
						}
						
						JSONObject json = new JSONObject();
						JSONArray quantities = new JSONArray();
						JSONArray barcodes = new JSONArray();

						ScannedListLocks.getScannedListLock().lock();
						ScannedList myScannedList = (ScannedList) context.getSupportFragmentManager()
							.findFragmentById(R.id.scanned_list);

						// Cart JSON uses the keys "quantities" and "skuList", with "buy_type" set
						// to "scanner".
						for (int x = 0; x < myScannedList.getScannedCount(); x++) {
							PurchasableItem curItem = myScannedList.getScannedItem(x);
							quantities.put(curItem.getQuantity());
							barcodes.put(curItem.getBarcode());
						
							try {
								json.put("quantities",quantities);
								json.put("skuList",barcodes);
								json.put("buy_type","scanner");
							} catch (JSONException e) {
								Log.e(TAG, "Troubles creating JSON for adding to cart:  " + e);
							}
						}

						// After the list is cleared, the JSON is the only copy of the scanned
						// items, and it goes back in the result.
						myScannedList.clearScannedList();

						ScannedListLocks.getScannedListLock().unlock();

						Intent jsonIntent = new Intent();
						jsonIntent.putExtra("add_to_cart", "add_to_cart");
						jsonIntent.putExtra("barCodeJson", json.toString());
						context.setResult(Activity.RESULT_OK, jsonIntent);
						dialog.dismiss();
						context.finish();
					}
				}
			)
			.setNegativeButton(R.string.button_cancel,
					new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int i) {
						dialog.cancel();
					}
				}
			)
		.create();
		}
	}
	
	/**
	 * Uses the same login and non-empty checks as the add to list button.
	 */
	public void onClickAddToCartButton(View view) {
		if (!GlobalVariables.getGlobalVars().getIsLoggedIn()) {
			NotLoggedInDialog notLoggedInDialog = new NotLoggedInDialog();
			notLoggedInDialog.show(getSupportFragmentManager(), "Not Logged In");
			return;
		}
		
		ScannedListLocks.getScannedListLock().lock();
		ScannedList myScannedList = (ScannedList) getSupportFragmentManager()
			.findFragmentById(R.id.scanned_list);
		if (myScannedList.getScannedCount() == 0)  {
			ScannedListLocks.getScannedListLock().unlock();
			return;
		}
		ScannedListLocks.getScannedListLock().unlock();
		
		new ConfirmAddToCartDialog().show(getSupportFragmentManager(), "Confirm Add To Cart Dialog");
	}

	/**
	 * Asks for confirmation, then returns a pricing page address that carries the scanned codes.
	 */
	public static final class ConfirmGetPriceDialog extends SherlockDialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			
			final BarcodeActivity context = (BarcodeActivity) getActivity();
			
			Log.d(TAG, "Entering on create dialog");

			return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.confirm_prices)
				.setMessage(R.string.confirm_get_prices)
				.setPositiveButton(R.string.button_ok, 
					new DialogInterface.OnClickListener() {
					
						public void onClick(DialogInterface dialog, int i) {
							Log.d(TAG, "Entering set positive button");
							if (!GlobalVariables.checkInternetConnection(context)) {
								dialog.cancel();
								return;
							}
							
							JSONObject json = new JSONObject();
							JSONArray quantities = new JSONArray();
							JSONArray barcodes = new JSONArray();
						
							ScannedListLocks.getScannedListLock().lock();
							ScannedList myScannedList = (ScannedList) context.getSupportFragmentManager()
								.findFragmentById(R.id.scanned_list);

							Log.d(TAG, "About to fill the JSON Array with barcodes and quantities");
						
							for (int x = 0; x < myScannedList.getScannedCount(); x++) {
								PurchasableItem curItem = myScannedList.getScannedItem(x);
								quantities.put(curItem.getQuantity());
								barcodes.put(curItem.getBarcode());
							
								try {
									// Same "qty" and "barcodes" layout as the add to list JSON.
									json.put("qty",quantities);
									json.put("barcodes",barcodes);
								} catch (JSONException e) {
									Log.e(TAG, "Troubles creating JSON for getting prices:  " + e);
								}
							}
							
							myScannedList.clearScannedList();

							ScannedListLocks.getScannedListLock().unlock();
							
							String jsonURI = "";
							try {
								// The JSON is URL-encoded so it can travel as one query parameter;
								// if encoding fails, the parameter is left empty.
								jsonURI = URLEncoder.encode(json.toString(), "UTF-8");
							} catch (Exception e) {
								Log.e(TAG, "Troubles URL encoding JSON for getting prices:  " + e);
							}
							String redirectUrl = "https://shop.example/mobile-barcode-pricing?barcodes=" + jsonURI;
							Log.d(TAG,"Your redirect URL is: " + redirectUrl);
							Intent jsonIntent = new Intent();
							// The caller gets the full address under "get_price" and opens it;
							// this activity only builds it.
							jsonIntent.putExtra("get_price", redirectUrl);
							context.setResult(Activity.RESULT_OK, jsonIntent);
							dialog.dismiss();
							context.finish();
						}
					}
				)
				.setNegativeButton(R.string.button_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int i) {
							Log.d(TAG, "Setting negative button for dialog");
							dialog.cancel();
						}
					}
				)
				.create();
		}
	}
	
	public void onClickGetPrice(View view) {		
		if (!GlobalVariables.getGlobalVars().getIsLoggedIn()) {
			NotLoggedInDialog notLoggedInDialog = new NotLoggedInDialog();
			notLoggedInDialog.show(getSupportFragmentManager(), "Not Logged In");
			return;
		}
		
		// With an empty list no dialog is shown, so no empty request is sent.
		ScannedListLocks.getScannedListLock().lock();
		ScannedList myScannedList = (ScannedList) getSupportFragmentManager()
			.findFragmentById(R.id.scanned_list);
		if (myScannedList.getScannedCount() == 0)  {
			ScannedListLocks.getScannedListLock().unlock();
			Log.d(TAG, "Scanned list count is greater than 1");
			return;
		}
		ScannedListLocks.getScannedListLock().unlock();
		
		new ConfirmGetPriceDialog().show(getSupportFragmentManager(), "Confirm Get Prices Dialog");
	}
	
	/**
	 * Returns RESULT_CANCELED with no data, so the caller receives no list; used by the back key
	 * and the home button.
	 */
	public void cancelBarcodeScanner() {
		setResult(Activity.RESULT_CANCELED);
		finish();
	}
}
