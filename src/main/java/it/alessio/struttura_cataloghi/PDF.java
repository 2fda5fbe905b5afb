/*
 * Holds one linked PDF: a page range, a title, two visibility flags and a list of maps whose first
 * map feeds the getters, which convert its values and are packed together by getCatalogo;
 * isVisible checks the flags against login state in SharedData.
 */
package it.alessio.struttura_cataloghi;

import it.weblink.Utils.SharedData;

import java.util.ArrayList;
import java.util.HashMap;

public class PDF{
	private int fromPage;
	private int toPage;
	private boolean Private;
	private boolean Private2;

	private ArrayList<HashMap<String, Object>> linkedContent;
	private String title;
	
	public PDF(int fromPage, int toPage, ArrayList<HashMap<String, Object>> linkedContent, boolean Private,boolean Private2, String title){
		this.fromPage=fromPage;
		this.toPage=toPage;
		this.linkedContent=linkedContent;
		this.Private = Private;
		this.Private2 = Private2;
		this.title=title;
	}
	public int getFromPage(){return this.fromPage;}
	public int getToPage(){return this.toPage;}
	public String getTitle(){return this.title;}
	
	/**
	 * Every getter here reads only the first map, so an empty list throws
	 * IndexOutOfBoundsException, and a missing key throws NullPointerException, except for the two
	 * offsets.
	 */
	public String getCPrefix(){
		return linkedContent.get(0).get("CPrefix").toString();}
	public String getCFolder(){
		return linkedContent.get(0).get("CFolder").toString();}
	public String getUri(){
		return linkedContent.get(0).get("uri").toString();}
	public long getCfolderLast(){
		// The stored value must be a Double or the cast fails; 12.6 rounds to 13.
		return Math.round((Double)linkedContent.get(0).get("CfolderLast"));}
	public int getFirstPage(){
		return Integer.parseInt(linkedContent.get(0).get("FirstN").toString());}
	public int getLastPage(){
		return Integer.parseInt(linkedContent.get(0).get("LastN").toString());}

	public String getLinkXOffset(){
		Object x=linkedContent.get(0).get("LinkXOffset");
		return x==null?"0":x.toString();}
	public String getLinkYOffset(){
		Object y=linkedContent.get(0).get("LinkYOffset");
		return y==null?"0":y.toString();}
	public String getLinkWidth(){
		return linkedContent.get(0).get("LinkWidth").toString();}
	public String getLinkHeight(){
		return linkedContent.get(0).get("LinkHeight").toString();}
	
	
	public Catalogo getCatalogo(){
		return new Catalogo(getFirstPage(),getLastPage(),
				getTitle(),getCFolder(),getCPrefix(),getUri(),getCfolderLast(),getLinkXOffset(),
				getLinkYOffset(),getLinkWidth(),getLinkHeight(),null);
	}
	
	/**
	 * Visible when neither flag is set; with Private set either login flag suffices, while
	 * Private2 alone needs seLogin2, so Private2 with only seLogin1 stays hidden.
	 */
	public boolean isVisible(){
	    return !Private&&!Private2 || (Private && SharedData.seLogin1) || (Private && SharedData.seLogin2)||(Private2 && (SharedData.seLogin2));
	}
	
	
}
