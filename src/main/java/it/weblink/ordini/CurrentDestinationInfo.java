/*
 * Holds the current destination name globally; null until something assigns it.
 */
package it.weblink.ordini;

public class CurrentDestinationInfo {
	
	public static String Name;
	
	static {
		Name = null;
	} 

}
