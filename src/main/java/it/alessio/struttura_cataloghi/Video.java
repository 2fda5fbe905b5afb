/*
 * Plain data holder for a video attachment, with a visibility check against login state in
 * SharedData.
 */
package it.alessio.struttura_cataloghi;

import it.weblink.Utils.SharedData;

public class Video{
	private int fromPage;
	private int toPage;
	private boolean Private;
	private boolean Private2;
	private String thumbnail;
	private String movie;
	private String title;
	
	public Video(int fromPage, int toPage, String thumbnail, String movie, String title, boolean Private,boolean Private2){
		this.fromPage=fromPage;
		this.toPage=toPage;
		this.thumbnail=thumbnail;
		this.movie=movie;
		this.title=title;
		this.Private=Private;
		this.Private2=Private2;
	}
	public int getFromPage(){return this.fromPage;}
	public int getToPage(){return this.toPage;}
	public String getTitle(){return this.title;}
	public String getMovie(){return this.movie;}
	public String getThumbnail(){return this.thumbnail;}

	/**
	 * Shown when neither flag is set; Private needs either login flag, while Private2 needs
	 * seLogin2, so Private2 with only seLogin1 stays hidden.
	 */
	public boolean isVisible(){
	    return !Private&&!Private2 || ( Private && SharedData.seLogin1)|| (Private && (SharedData.seLogin2 ))||(Private2 && (SharedData.seLogin2));
	}
	
}
