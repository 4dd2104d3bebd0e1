/*
 * Maps each store SKU to the number of credits it grants. findBySku compares SKUs one by one and
 * returns null when none matches, including for a null SKU.
 */
package com.MIVEVEX.chatapp.billing;

public enum Product {
	FT_1("credit_40_nl", 40), 
	FT_2("credit_180_nl", 180), 
	FT_3("credit_320_nl", 320), 
	RE_1("credit_20_nl", 20), 
	RE_2("credit_90_nl", 90), 
	RE_3("credit_160_nl", 160);
	
	private static final String TEST = "android.test.purchased";
	
	private String sku;
	private int credit;
	
	private Product(String sku, int credit) {
		this.sku = sku;
		this.credit = credit;
	}
	
	public String getSku() {
		return this.sku;
	}
	
	public int getCredit() {
		return this.credit;
	}
	
	public static Product findBySku(String sku) {
		for (Product p : Product.values()) {
			if (p.getSku().equals(sku)) {
				return p;
			}
		}
		
		return null;
	}
}
