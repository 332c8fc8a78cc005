package com.quaranex.jsmobile.barcodescanner;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public final class PurchasableItemWriter {
		
	private final Context context;
	
	private final String ITEM_FILE = "purchasable_items_saved.txt";
	private File file;	
	
	private static final String TAG = PurchasableItemWriter.class.getSimpleName();
	
	public PurchasableItemWriter(Context context) {
		
		this.context = context;
		file = new File(context.getFilesDir(), ITEM_FILE);
	}
	
	/*
	 * Write purchasable item information into a flat text file.
	 * The barcode type is stored along with the name, barcode and quantity.
	 * 
	 * This exception is thrown if there is an IO issue while accessing the file.
	 */	
	public void write(ScannedList scannedList) throws IOException {
		
		// The file is rebuilt from scratch on each save; a false return just means there was no
		// earlier file.
		if(file.delete()) {
	
			Log.i(TAG, "Scanned List History File Deleted");
		}
		
		BufferedWriter writer = new BufferedWriter(new FileWriter(file));
		
		try {
			
			// Each item becomes four lines: name, barcode, barcode type, quantity. For example,
			// quantity 2 is written as "2". read() depends on this order.
			for(int count = 0; count < scannedList.getScannedCount(); count++) {
				
				PurchasableItem current = scannedList.getScannedItem(count);
					
				writer.write(current.getName());
				writer.newLine();
				writer.write(current.getBarcode());
				writer.newLine();
				writer.write(current.getBarcodeType());
				writer.newLine();
				writer.write(Integer.toString(current.getQuantity()));
				writer.newLine();
			}
		}
		catch(NumberFormatException e) {
			
			Log.e(TAG, "Unable to save scanned items - quantity of item corrupt: " + e);
		}
		finally {
			
			try {
				writer.flush();
			}
			finally {
				writer.close();
			}
		}
		
		// Reached only when the file was written, so a failed save keeps the on-screen list.
		scannedList.clearScannedList();
	}
	
	/*
	 * This method checks to make sure there is a history file.
	 * If there is, the file is read and parsed into an ArrayList for
	 * other methods to use.
	 * 
	 * Exceptions are thrown if there are issues finding the correct file
	 * or if there are any IO issues while reading the file. 
	 */
	public ArrayList<PurchasableItem> read() throws IOException {
		
		BufferedReader reader = null;
		
		try {		
			reader = new BufferedReader(new FileReader(file));
		}
		catch(FileNotFoundException e) {
			
			// When the file is missing, reader stays null and the NullPointerException catches
			// below leave line null, so an empty list is returned.
			file = new File(context.getFilesDir(), ITEM_FILE);
		}
		
		ArrayList<PurchasableItem> previousList = new ArrayList<PurchasableItem>();
		
		String line = null; 		
		
		try {
			line = reader.readLine();
		}
		catch(NullPointerException e) {}		
		
		while(line != null) {
			
			PurchasableItem current = new PurchasableItem();
			
			//will only enter input if there was an item from the previous list that had any amount of details
			for(int count = 0; count < 4; count++) {
				
				switch(count) {
				
					case 0:
						current.setName(line);
						break;
					case 1:
						current.setBarcode(line);
						break;
					case 2:
						current.setBarcodeType(line);
						break;
					// A non-numeric or missing quantity line is logged and the item keeps its
					// default quantity of 1.
					case 3:
						try {
							current.setQuantity(Integer.parseInt(line));
						}
						catch(NumberFormatException e) {
							Log.e(TAG, "Unable to load saved scanned list - item quantity corrupt: " + e);
						}
						break;
				}
				
				// Past end of file this returns null, and the setters turn null fields into a
				// single space.
				line = reader.readLine();
			}			
			previousList.add(current);
		}
		
		try {
			reader.close();
		}
		catch(NullPointerException e) {}
		
		return previousList;
	}
			
	/*
	 * Reads through the history file line by line.
	 * 
	 * Exceptions are thrown if there are issues finding the correct file
	 * or if there are any IO issues while reading the file. 	 
	 */
	public void outputFile() throws IOException {		
		
		BufferedReader in = new BufferedReader(new FileReader(file));
		
		String line = in.readLine();
		
		while(line != null) {
			
			line = in.readLine();
		}
		
		in.close();
	}
}
