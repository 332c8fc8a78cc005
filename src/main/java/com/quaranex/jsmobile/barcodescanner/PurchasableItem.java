/*
 * Holds one scanned item's name, barcode, barcode type and quantity, and passes it between Android
 * components as a Parcelable. The setters turn null text into a single space, so none of the three
 * text fields is ever null. writeToParcel and the Parcel constructor must keep the same field
 * order: name, barcode, type, then quantity.
 */
package com.quaranex.jsmobile.barcodescanner;

import android.os.Parcel;
import android.os.Parcelable;

public class PurchasableItem implements Parcelable {
	
	private String name;
	private String barcode;
	private String barcodeType;
	private int quantity;
	
	public static final Parcelable.Creator<PurchasableItem> CREATOR =
		new Parcelable.Creator<PurchasableItem>(){

			public PurchasableItem createFromParcel(Parcel in) {
				return new PurchasableItem(in);
			}
			public PurchasableItem[] newArray(int size) {
				return new PurchasableItem[size];
			}		
	};
	
	public PurchasableItem() {
		
		// A single space marks an unset text field, in place of null or an empty string.
		name = " ";
		barcode = " ";
		barcodeType = " ";
		quantity = 1;
	}
	
	public PurchasableItem(String name, String barcode, String barcodeType) {
		
		setName(name);
		setBarcode(barcode);
		setBarcodeType(barcodeType);
		
		setQuantity(1);			
	}	
	
	/**
	 * Reads the fields in the order writeToParcel wrote them; a quantity of zero or less throws
	 * from setQuantity.
	 */
	private PurchasableItem(Parcel in) {
		
		setName(in.readString());
		setBarcode(in.readString());
		setBarcodeType(in.readString());		
		
		setQuantity(in.readInt());
	}
	
	public int describeContents() {
		return 0;
	}
	public void writeToParcel(Parcel dest, int flags) {
		
		dest.writeString(getName());
		dest.writeString(getBarcode());
		dest.writeString(getBarcodeType());
		
		dest.writeInt(getQuantity());
	}	
	@Override public String toString() {
		return getName();
	}	

	public String getBarcode() {
		return barcode;
	}
	public String getBarcodeType() {
		return barcodeType;
	}	
	public String getName() {
		return name;
	}
	public int getQuantity() {
		return quantity;
	}	
	public void incrementQty() {
		quantity++;
	}
	public void setBarcode(String barcode) {
		if(barcode == null) {
			this.barcode = " ";
		}
		else this.barcode = barcode;
	}	
	public void setBarcodeType(String barcodeType) {
		if(barcodeType == null) {
			this.barcodeType = " ";
		}
		else this.barcodeType = barcodeType;
	}
	public void setName(String name) {
		if(name == null) {
			this.name = " ";
		}
		else this.name = name;
	}
	/**
	 * Rejects zero as well as negatives: 0 throws and 1 is kept. On a throw, the old quantity
	 * stays.
	 */
	public void setQuantity(int quantity) throws NumberFormatException{
		
		if(quantity <= 0) {
			throw new NumberFormatException("Quantity of a Purchasable Item cannot contain a negative value.  Set quantity failed.");
		}
		this.quantity = quantity;		
	}
}
