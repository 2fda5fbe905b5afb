/*
 * Holds one catalogue: its page range, title, folder and prefix for an upload path, its URI, a
 * product-link rectangle parsed from strings, and lists of video, gallery and PDF attachments,
 * each tied to an inclusive page span. Attachments are added after construction; the per-page
 * count, get and has methods then filter by that span and by each item's isVisible. The has
 * methods build their page set once, on the first call for each kind, so every add for that kind
 * should come before it.
 */
package it.alessio.struttura_cataloghi;

import java.util.ArrayList;
import java.util.HashMap;

public class Catalogo {

	private ArrayList<Video> video = new ArrayList<Video>();
	private ArrayList<Gallery> gallery = new ArrayList<Gallery>();
	private ArrayList<PDF> pdf = new ArrayList<PDF>();
	private int first_page;
	private int last_page;
	/**
	 * Raw child nodes this catalogue was built from, stored as passed in.
	 */
	public ArrayList<HashMap<String, Object>> childrens;
	private String title;

	private String CFolder;
	private String CPrefix;
	private long CfolderLast;
	private String uri;

	/**
	 * Product-link rectangle; each value is 0 when its source string was null.
	 */
	private float linkXOffset;
	private float linkYOffset;
	private float linkWidth;
	private float linkHeight;

	/**
	 * Lazily built lists of every page covered by any attachment of each kind, hidden ones
	 * included; each stays null until the matching has method first runs.
	 */
	private ArrayList<Integer> pagineVideo;
	private ArrayList<Integer> pagineGallery;
	private ArrayList<Integer> paginePDF;

	/**
	 * A non-null link string that is not a number makes Float.parseFloat throw
	 * NumberFormatException, so the whole construction fails.
	 */
	public Catalogo(int firstpage, int lastpage, String title, String CFolder, String CPrefix, String uri, long CfolderLast,String linkXOffset, String linkYOffset, String linkWidth, String linkHeight, ArrayList<HashMap<String, Object>> childrens){
		this.first_page = firstpage;
		this.last_page = lastpage;
		this.childrens = childrens;
		this.title = title;
		this.CFolder = CFolder;
		this.CPrefix = CPrefix;
		this.CfolderLast = CfolderLast;
		this.uri = uri;


		//Gestione del link di apertura prodotto
		if (linkXOffset == null) this.linkXOffset = 0;
		else this.linkXOffset = Float.parseFloat(linkXOffset);

		if (linkYOffset == null) this.linkYOffset = 0;
		else this.linkYOffset = Float.parseFloat(linkYOffset);

		if (linkWidth == null) this.linkWidth = 0;
		else this.linkWidth = Float.parseFloat(linkWidth);

		if (linkHeight == null) this.linkHeight = 0;
		else this.linkHeight = Float.parseFloat(linkHeight);

	}

	public int getFirstPage(){return this.first_page;}
	public int getLastPage(){return this.last_page;}
	public String getTitle(){return this.title;}
	public String getCFolder(){return this.CFolder;}
	public String getCPrefix(){return this.CPrefix;}
	public long getCfolderLast(){return this.CfolderLast;}
	/**
	 * Joins folder and prefix under /upload, for example folder "cat1" and prefix "p" give
	 * "/upload/cat1/p".
	 */
	public String getPath(){return "/upload/" + this.CFolder + "/" + this.CPrefix;}
	public float getLinkXOffset(){return this.linkXOffset;}
	public float getLinkYOffset(){return this.linkYOffset;}
	public float getLinkWidth(){return this.linkWidth;}
	public float getLinkHeight(){return this.linkHeight;}
	public String getUri(){return this.uri;}

	/**
	 * Counts every video, hidden ones included, unlike the per-page overload.
	 */
	public int countVideo(){return video.size();}

	/**
	 * Both page bounds are inclusive and hidden items are skipped: a visible video spanning pages
	 * 3 to 5 counts for pages 3, 4 and 5 but not for page 6.
	 */
	public int countVideo(int page){
		int tot = 0;
		for (int i=0; i<video.size(); i++){
			if (video.get(i).getFromPage() <= page && page <= video.get(i).getToPage() && video.get(i).isVisible()){
				tot ++;
			}
		}
		return tot;
	}

	/**
	 * Builds a new list on each call, holding the same Video objects in insertion order.
	 */
	public ArrayList<Video> getMovies(int page){
		ArrayList<Video> tmp = new ArrayList<Video>();
		for (int i=0; i<video.size(); i++){
			if (video.get(i).getFromPage() <= page && page <= video.get(i).getToPage() && video.get(i).isVisible()){
				tmp.add(video.get(i));
			}
		}
		return tmp;
	}

	public int countGallery(){return gallery.size();}

	/**
	 * Same inclusive-span and visibility rule as countVideo(int), applied to galleries.
	 */
	public int countGallery(int page){
		int tot = 0;
		for (int i=0; i<gallery.size(); i++){
			if (gallery.get(i).getFromPage() <= page && page <= gallery.get(i).getToPage() && gallery.get(i).isVisible()){
				tot ++;
			}
		}
		return tot;
	}

	public ArrayList<Gallery> getGallery(int page){
		ArrayList<Gallery> tmp = new ArrayList<Gallery>();
		for (int i=0; i<gallery.size(); i++){
			if (gallery.get(i).getFromPage() <= page && page <= gallery.get(i).getToPage() && gallery.get(i).isVisible()){
				tmp.add(gallery.get(i));
			}
		}
		return tmp;
	}

	public int countPDF(){return pdf.size();}

	/**
	 * Same inclusive-span and visibility rule as countVideo(int), applied to PDFs.
	 */
	public int countPDF(int page){
		int tot = 0;
		for (int i=0; i<pdf.size(); i++){
			if (pdf.get(i).getFromPage() <= page && page <= pdf.get(i).getToPage() && pdf.get(i).isVisible()){
				tot ++;
			}
		}
		return tot;
	}

	public ArrayList<PDF> getPDF(int page){
		ArrayList<PDF> tmp = new ArrayList<PDF>();
		for (int i=0; i<pdf.size(); i++){
			if (pdf.get(i).getFromPage() <= page && page <= pdf.get(i).getToPage() && pdf.get(i).isVisible()){
				tmp.add(pdf.get(i));
			}
		}
		return tmp;
	}

	/**
	 * Videos are deduplicated by movie string: the first one added wins and later ones with an
	 * equal movie are dropped silently.
	 */
	public void addVideo(Video vid){
		for (int i=0; i<video.size(); i++){
			if (video.get(i).getMovie().equals(vid.getMovie())){
				return;
			}
		}
		video.add(vid);
	}
	/**
	 * Unlike addVideo, PDFs and galleries are appended with no duplicate check.
	 */
	public void addPDF(PDF pdf){
		this.pdf.add(pdf);
	}
	public void addGallery(Gallery gallery){
		this.gallery.add(gallery);
	}


	/**
	 * The cached page list includes hidden videos, so the countVideo check is needed too: a
	 * private video on page 4 with no login puts 4 in the list, yet countVideo(4) is 0 and the
	 * result is false. A video whose start page is after its end page adds no pages.
	 */
	public boolean hasVideo(int number_page){
		boolean result = false;
		if (this.pagineVideo == null){
			this.pagineVideo = new ArrayList<Integer>();
			Video tmp;
			for (int i=0; i<video.size(); i++){
				tmp = video.get(i);
				for (int j=tmp.getFromPage(); j<=tmp.getToPage(); j++){
					// The contains check keeps the page list free of repeats when spans overlap.
					if (!pagineVideo.contains(j)){
						pagineVideo.add(j);
					}
				}
			}
		}
		if (pagineVideo.contains(number_page) && countVideo(number_page) > 0){
			result = true;
		}
		return result;
	}
	/**
	 * Same cache-then-count logic as hasVideo, for galleries.
	 */
	public boolean hasGallery(int number_page){
		boolean result = false;
		if (this.pagineGallery == null){
			this.pagineGallery = new ArrayList<Integer>();
			Gallery tmp;
			for (int i=0; i<gallery.size(); i++){
				tmp = gallery.get(i);
				for (int j=tmp.getFromPage(); j<=tmp.getToPage(); j++){
					if (!pagineGallery.contains(j)){
						pagineGallery.add(j);
					}
				}
			}
		}
		if (pagineGallery.contains(number_page) && countGallery(number_page) > 0){
			result = true;
		}
		return result;
	}
	/**
	 * Same cache-then-count logic as hasVideo, for PDFs.
	 */
	public boolean hasPDF(int number_page){
		boolean result = false;
		if (this.paginePDF == null){
			this.paginePDF = new ArrayList<Integer>();
			PDF tmp;
			for (int i=0; i<pdf.size(); i++){
				tmp = pdf.get(i);
				for (int j=tmp.getFromPage(); j<=tmp.getToPage(); j++){
					if (!paginePDF.contains(j)){
						paginePDF.add(j);
					}
				}
			}
		}
		if (paginePDF.contains(number_page) && countPDF(number_page) > 0){
			result = true;
		}
		return result;
	}
}
