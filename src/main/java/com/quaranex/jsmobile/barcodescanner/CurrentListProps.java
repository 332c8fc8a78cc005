package com.quaranex.jsmobile.barcodescanner;

/**
 * Holds the user's product lists, read from the product-lists page by MainActivity, for the
 * scanner's add to list dialog, and the flag that marks an open quantity dialog.
 */
public final class CurrentListProps {

	private boolean quantityDialog;
	private String[] namesListItems;
	private String[] idListItems;
	private String numberItems;

	private static CurrentListProps instance;

	private CurrentListProps() {

	}

	/**
	 * Starts a new, empty set of list properties, replacing any earlier one.
	 */
	public static void initInstance() {
		instance = new CurrentListProps();
	}

	public static CurrentListProps getCurrentListProps() {
		// Created on first use, like GlobalVariables.
		if (instance == null)
			initInstance();

		return instance;
	}

	public boolean getQuantityDialog() {
		return quantityDialog;
	}

	public void setQuantityDialog(boolean quantityDialog) {
		this.quantityDialog = quantityDialog;
	}

	public String[] getNamesListItems() {
		return namesListItems;
	}

	public void setNamesListItems(String[] namesListItems) {
		this.namesListItems = namesListItems;
	}

	public void setIdListItems(String[] idListItems) {
		this.idListItems = idListItems;
	}

	/**
	 * The number of lists, as text.
	 */
	public String getNumberItems() {
		return numberItems;
	}

	public void setNumberItems(String numberItems) {
		this.numberItems = numberItems;
	}

	public String getIdOfProductList(int index) {
		return idListItems[index];
	}
}
