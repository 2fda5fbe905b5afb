/*
 * Holds the currently selected customer's details as mutable static fields shared across the whole
 * process.
 */
package it.weblink.clienti;

/**
 * Has no instances or methods, so any code can read or overwrite any field at any time.
 */
public class SelectedCustomerInfo {

	public static String CODE = "",
			     CREATION_CODE = "",
	  	             VAT_NUMBER = "",
	                     FISCAL_CODE = "",
	                     NAME = "",
	                     ADDRESS = "",
	                     CITY = "",
	                     CAP = "",
	                     PROV = "",
	                     COUNTRY = "",
	                     TEL = "",
	                     FAX = "",
	                     E_MAIL = "";
	/**
	 * Defaults to false; nothing in this class sets it.
	 */
	public static boolean NEW_CUSTOMER = false;
	public static String IBAN="";
	public static String PAYMENT_CONDITION="";
	public static String PAYMENT_METHOD ="";
	public static float DISCOUNT1=0;
	public static float DISCOUNT2=0;
	public static float DISCOUNT3=0;
	public static String CODPROV="";
	public static String CATSTAT="";
	public static String CODGM="";
	public static String DEPOSIT="";
	public static String CUSTOMERID="";
	public static String CATEGORYID="";
	/**
	 * Unlike the other String fields, this starts as null rather than "".
	 */
	public static String AGENT_ID;
	public static String PRICE_LIST = "";
	public static String CART_TYPE = "";
	public static String BLOCKED = "";


	
}
