package com.quaranex.jsmobile.barcodescanner;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.quaranex.jsmobile.GlobalVariables;
import com.quaranex.jsmobile.R;

import java.util.ArrayList;

/*
 * All future queue of ZXing Results are taken and inserted into this structure for the UI to actually display.
 * Displays the updatable list of calculated UPC/QR Codes/IDs
 */
public class ScannedList extends SherlockListFragment {
	
	private final String TAG = getClass().getSimpleName();
	
	//List that will contain currently scanned items
	private ArrayAdapter<PurchasableItem> scannedList;
	//view inflater captured by the ArrayAdapter to set the row layout
	private LayoutInflater viewInflater;
	
	/*
	 * (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockListFragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 * 
	 * This view represents the screen that displays what barcodes have been scanned. 
	 * setListAdapter(scannedList) Sets the list to be viewed on this page for scanned items.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		viewInflater = inflater;
		
		scannedList = createAdapter();
		// Lets add, insert, remove and clear redraw the list by themselves. Changing an item in
		// place, such as its quantity, still needs notifyScannedItemChanged.
		scannedList.setNotifyOnChange(true);
		setListAdapter(scannedList);
		
		// viewInflater is stored above because getView inflates recycled rows with it later.
		return viewInflater.inflate(R.layout.scanned_list, container, false);
	}

	/*
	 * Creates a List Adapter that is usable by the Scanned List Page.
	 * Fills out the name, barcode, qty, and controls for every row.
	 * Hides the name and barcode views if the given data was not set for the specified
	 * PurchasableItem.
	 * Qty and Remove buttons each have a defined behavior for the buttons.
	 * Creates the ArrayAdapter<PurchasableItem> to do this.  Last step.
	 */
	private ArrayAdapter<PurchasableItem> createAdapter() {
		
		ArrayAdapter<PurchasableItem> scannedList = new ArrayAdapter<PurchasableItem>(getActivity(), R.layout.scanned_list_row) {
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
			
				final PurchasableItem item = getItem(position);
				
				if(convertView == null) {
					convertView = viewInflater.inflate(R.layout.scanned_list_row, null);
				}
				
				if(item != null) {
					
					TextView itemName = (TextView) convertView.findViewById(R.id.scanned_item_name);
					TextView itemBarcode = (TextView) convertView.findViewById(R.id.scanned_item_barcode);
					Button itemQuantity = (Button) convertView.findViewById(R.id.scanned_item_qty);
					ImageButton itemRemove = (ImageButton) convertView.findViewById(R.id.scanned_item_remove);
					
					// Rows are recycled, so both views are hidden first and shown again only when
					// this item has the value.
					itemName.setVisibility(View.GONE);
					itemBarcode.setVisibility(View.GONE);
					
					if(itemName != null && !" ".equals(item.getName())) {
						
						itemName.setText(item.getName());
						itemName.setVisibility(View.VISIBLE);
					}
					
					if(itemBarcode != null && !" ".equals(item.getBarcode())) {
						
						itemBarcode.setText(item.getBarcode());
						itemBarcode.setVisibility(View.VISIBLE);
					}
					
					if(itemQuantity != null) {
						
						try {
							itemQuantity.setText(Integer.toString(item.getQuantity()));
						}
						catch(NumberFormatException e) {
							
							Log.e(TAG, "Unable to set quantity of item: " + e);
						}						
						itemQuantity.setOnClickListener(new View.OnClickListener() {
							
							public void onClick(View v) {
								
								// The flag is set before the dialog is started.
								CurrentListProps.getCurrentListProps().setQuantityDialog(true);
							
								Intent i = new Intent(getActivity(), ChangeQtyDialog.class);
								
								Bundle extra = new Bundle();
								// The dialog receives the item as a Parcelable under the key
								// "item".
								extra.putParcelable("item", item);							
								i.putExtras(extra);
								
								// RESULT_CHANGE_QTY identifies this launch when the result comes back
								// to the activity.
								getActivity().startActivityForResult(i, GlobalVariables.RESULT_CHANGE_QTY);
							}		
						});	
					}
					
					if(itemRemove != null) {
						
						itemRemove.setOnClickListener(new View.OnClickListener() {
							
							public void onClick(View v) {						
									
								removeScannedItem(item);
								
							}						
						});
					}			
				}
				
				return convertView;
			}	
		};
		
		return scannedList;
	}	
	
	/*
	 * Adds Scanned item to the beginning of the list. 
	 */
	public void addScannedItemToBeginning(PurchasableItem item) {
		// Inserting at index 0 shifts every existing position up by one.
		scannedList.insert(item, 0);	
	}
	/*
	 * Adds Scanned item to the end of the list
	 */
	public void addScannedItemToEnd(PurchasableItem item) {
		scannedList.add(item);		
	}	
	/*
	 * Loops through an entire ArrayList to append the given
	 * list to the end of the ScannedList.
	 */
	public void appendScannedItems(ArrayList<PurchasableItem> items) {
	
		for(PurchasableItem item : items) {
			
			scannedList.add(item);
		}
	}
	/*
	 * Quickly removes all items from the list
	 */
	public void clearScannedList() {		
		scannedList.clear();		
	}
	/*
	 * Grabs item from the list at the given position.
	 * If there is no item in the list at that position,
	 * this code will break.
	 */
	public PurchasableItem getScannedItem(int position) {
		 return scannedList.getItem(position);					
	}			
	/*
	 * Total number of items in the list is returned.
	 */
	public int getScannedCount() {
		return scannedList.getCount();
	}
	/*
	 * Removes item from the scanned list
	 */
	public void removeScannedItem(PurchasableItem item) {
		
		// ArrayAdapter removes the first equal element, and PurchasableItem does not override
		// equals, so only this exact instance is removed.
		scannedList.remove(item);
	}
	/*
	 * Update the ScannedList so that any items which needed
	 * updated showing are appropriately changed.  Basically,
	 * if the qty selector is used, the list will show the
	 * newest, correct value for the qty.  Truly, just does the
	 * notifyDataSetChanged() for the ArrayAdapter by just calling
	 * this method.
	 */
	public void notifyScannedItemChanged() {
		scannedList.notifyDataSetChanged();	
	}

}
