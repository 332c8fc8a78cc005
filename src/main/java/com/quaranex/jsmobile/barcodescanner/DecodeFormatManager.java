/*
 * A fixed, unmodifiable set of five retail barcode formats that the scanner decodes.
 */
package com.quaranex.jsmobile.barcodescanner;

import com.google.zxing.BarcodeFormat;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;

/**
 * The barcode formats that the scanner decodes.
 */
public final class DecodeFormatManager {

	/**
	 * Retail product codes.
	 */
	public static final Collection<BarcodeFormat> PRODUCT_FORMATS = Collections.unmodifiableSet(
			EnumSet.of(BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.EAN_13,
					BarcodeFormat.EAN_8, BarcodeFormat.RSS_14));

	/**
	 * The class only holds the static set and is never instantiated.
	 */
	private DecodeFormatManager() {

	}
}
