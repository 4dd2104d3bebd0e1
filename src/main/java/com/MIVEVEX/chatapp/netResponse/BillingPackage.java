/*
 * Plain value holder for one billing package: code, price, amount, unit, seconds, currency symbol,
 * two descriptions and a balance credit.
 */
package com.MIVEVEX.chatapp.netResponse;

/**
 * It declares no constructor or setters, so an instance made with new keeps default values. Unit,
 * seconds, currency_symbol and the descriptions are visible only through toString.
 */
public class BillingPackage {
	private String code;
	private double price;
	private int amount;
	private String unit;
	private int seconds;
	private String currency_symbol;
	private String short_desc;
	private String long_desc;
	private int balance_credit;
	
	public double getPrice() {
		return price;
	}

	public int getAmount() {
		return amount;
	}

	public int getBalaceCredit() {
		return balance_credit;
	}

	public String getCode() {
		return code;
	}

	@Override
	public String toString() {
		return "BillingPackage [code=" + code + ", price=" + price
				+ ", amount=" + amount + ", unit=" + unit + ", seconds="
				+ seconds + ", currency_symbol=" + currency_symbol
				+ ", short_desc=" + short_desc + ", long_desc=" + long_desc
				+ ", balance_credit=" + balance_credit + "]";
	}
}
