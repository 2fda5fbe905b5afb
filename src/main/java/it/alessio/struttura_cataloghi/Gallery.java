/*
 * A photo gallery attachment shown on an inclusive page span, with a thumbnail, title, two privacy
 * flags and an ordered list of distinct photo strings.
 */
package it.alessio.struttura_cataloghi;

import it.weblink.Utils.SharedData;

import java.util.ArrayList;

public class Gallery {
	private int fromPage;
	private int toPage;
	private String thumbnail;
	private String title;
	private boolean Private;
	private boolean Private2;

	private ArrayList<String> photo;

	public Gallery(int fromPage, int toPage, String thumbnail, String title, boolean Private, boolean Private2){
		this.fromPage = fromPage;
		this.toPage = toPage;
		this.thumbnail = thumbnail;
		this.title = title;
		this.Private = Private;
		this.Private2 = Private2;

		this.photo = new ArrayList<String>();
	}

	public int getFromPage(){return fromPage;}
	public int getToPage(){return toPage;}
	public String getTitle(){return title;}
	public ArrayList<String> getPhoto(){return photo;}
	public String getThumbnail(){return thumbnail;}
	public int count(){return photo.size();}

	public boolean isVisible(){
		// Public when neither flag is set; Private shows with either login flag, while Private2
		// needs seLogin2. With both flags set and only seLogin1 on, the Private clause still makes
		// it visible.
		if (!Private && !Private2 || (Private && SharedData.seLogin1) || (Private && SharedData.seLogin2) || (Private2 && SharedData.seLogin2)){
			return true;
		}
		return false;
	}

	/**
	 * Repeated photo strings are ignored, so the first occurrence keeps its position in the list.
	 */
	public void addPhoto(String photo){
		//Gestione delle photogallery ripetute
		for (int i=0; i<this.photo.size(); i++){
			if (this.photo.get(i).equals(photo)){
				return;
			}
		}

		this.photo.add(photo);
	}
}
