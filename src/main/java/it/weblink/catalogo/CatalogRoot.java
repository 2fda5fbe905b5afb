/*
 * Serializable holder for a catalogue's root data: title, website, contact, social and colour
 * fields, the p-prefixed username and password pairs and a location, all kept as strings, plus
 * child entries as a list of key-value maps.
 */
package it.weblink.catalogo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class CatalogRoot implements Serializable{

	private static final long serialVersionUID = 1L;
	
	public String Type;
	public String Title;
	public String WebSite;
	public String BackGround;
	public String Email;
	public String Logo;
	public String Red;
	public String Green;
	public String Blue;
	public String Text;
	public String pUsername;
	public String pPassword;
	public String pUsername2;
	public String pPassword2;
	public String Address;
	public String Latitude;
	public String Longitude;
	public String Facebook;
	public String Twitter;
	public String Linkedin;
	public String GoogleAnalyicsID;
	public String Newsletter;
	public String Youtube;
	public String WebSiteContatti;

	public ArrayList<HashMap<String, Object>> Children;
}
