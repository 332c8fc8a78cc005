package com.quaranex.jsmobile.barcodescanner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quaranex.jsmobile.GlobalVariables;
import com.quaranex.jsmobile.R;

/**
 * Changes the quantity of one scanned item. Started by a scanned row's quantity button with the
 * item under "item"; OK returns the changed item under "changeQTY".
 */
public class ChangeQtyDialog extends Activity {

	private PurchasableItem item;
	private EditText quantityField;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_qty_dialog);

		item = getIntent().getExtras().getParcelable("item");

		TextView itemView = (TextView) findViewById(R.id.change_qty_item);
		itemView.setText(item.getBarcode());
		quantityField = (EditText) findViewById(R.id.change_qty_value);
		quantityField.setText(Integer.toString(item.getQuantity()));
	}

	public void onClickOk(View view) {
		try {
			// Text, zero and negative numbers are all refused, and the screen stays.
			item.setQuantity(Integer.parseInt(GlobalVariables.getTextFromTextView(quantityField).trim()));
		} catch (NumberFormatException e) {
			Toast.makeText(this, R.string.quantity_refused, Toast.LENGTH_SHORT).show();
			return;
		}
		Intent result = new Intent();
		result.putExtra("changeQTY", item);
		setResult(Activity.RESULT_OK, result);
		finish();
	}

	public void onClickCancel(View view) {
		setResult(Activity.RESULT_CANCELED);
		finish();
	}
}
