/*
 * Builds a flat list of catalogues from a tree of nodes held as string-keyed maps, then finds them
 * by folder and prefix or by URI. The constructor walks the tree: iCatalog nodes with ModeType PDF
 * and a CFolder key become Catalogo objects, and every non-catalogue node is descended through its
 * Children. A catalogue's own subtree is read only by addAttachments, which turns iMovie, iPdfLink
 * or iCatalogLink, and iCatalogImageGallery nodes into Video, PDF and Gallery attachments whose
 * page spans fall back to the enclosing node's pages.
 */
package it.alessio.struttura_cataloghi;

import java.util.ArrayList;
import java.util.HashMap;

public class ListaCataloghi {

    private ArrayList<Catalogo> cataloghi = new ArrayList<Catalogo>();

    public ListaCataloghi(ArrayList<HashMap<String, Object>> childrens){
        creaAlberoCatalogo(childrens);
    }

	/**
	 * A null or empty list ends this branch; recursion depth follows the depth of non-catalogue
	 * nesting.
	 */
	private void creaAlberoCatalogo(ArrayList<HashMap<String, Object>> childrens){
		if (childrens != null && childrens.size() != 0){
			ArrayList<HashMap<String, Object>> childCurrentElement;
			HashMap<String, Object> currentElement;
			Catalogo tmpCat;
			for (int i=0; i<childrens.size(); i++){
				currentElement = childrens.get(i);
				if (isCatalog(currentElement)){
					// A catalogue node without CFolder is dropped together with its whole subtree.
					if (currentElement.containsKey("CFolder")){

						String xOffset = null;
						String yOffset = null;
						String width = null;
						String height = null;

						// Link values are turned into strings here; a missing one stays null,
						// which Catalogo turns into 0.
						if (currentElement.get("LinkXOffset") != null) xOffset = currentElement.get("LinkXOffset").toString();
						if (currentElement.get("LinkYOffset") != null) yOffset = currentElement.get("LinkYOffset").toString();
						if (currentElement.get("LinkWidth") != null) width = currentElement.get("LinkWidth").toString();
						if (currentElement.get("LinkHeight") != null) height = currentElement.get("LinkHeight").toString();

						childCurrentElement = (ArrayList<HashMap<String, Object>>)currentElement.get("Children");

						// An empty FirstN or LastN becomes 0, but a missing FirstN, LastN, Title,
						// CFolder, CPrefix or uri key makes toString throw a NullPointerException
						// that is not caught here and stops the whole build. Math.round(0.0) is
						// the long 0, so CfolderLast is always 0.
						tmpCat = new Catalogo(Integer.parseInt(currentElement.get("FirstN").toString().equals("") ? "0" : currentElement.get("FirstN").toString()), 
								Integer.parseInt(currentElement.get("LastN").toString().equals("") ? "0" : currentElement.get("LastN").toString()),
								currentElement.get("Title").toString(),
								currentElement.get("CFolder").toString(),
								currentElement.get("CPrefix").toString(),
								currentElement.get("uri").toString(),
								Math.round(0.0),
								xOffset,
								yOffset,
								width,
								height,
								childCurrentElement);
						// The catalogue node is passed as father, so its FirstN and LastN are the
						// first fallback for attachment pages.
						addAttachments(tmpCat, currentElement, childCurrentElement);
						cataloghi.add(tmpCat);
					}

				} else {
					childCurrentElement = (ArrayList<HashMap<String, Object>>)currentElement.get("Children");
					creaAlberoCatalogo(childCurrentElement);
				}
			}
		}
	}
	/**
	 * A node with ModeType missing or other than PDF is treated as a plain container; a node
	 * without a type key throws.
	 */
	private boolean isCatalog(HashMap<String, Object> node){
		return (node.get("type").toString().equals("iCatalog") && node.get("ModeType") != null && node.get("ModeType").toString().equals("PDF"));
	}
	/**
	 * Each child is handled inside its own try, so a missing key, a bad number or a wrong cast
	 * skips only that attachment and its siblings are still read. Any node of another type is
	 * descended with itself as the new father, so page fallbacks come from the nearest enclosing
	 * node.
	 */
	private void addAttachments(Catalogo cat, HashMap<String, Object> father, ArrayList<HashMap<String, Object>> childrens){
		if (childrens != null && childrens.size() != 0){
			HashMap<String, Object> figlio;
			for (int i=0; i<childrens.size(); i++){
				figlio = childrens.get(i);
				try {
					if (figlio.get("type").toString().equals("iMovie")){
						String showFrom;
						String showTo;
						showFrom = getShowFrom(figlio, father);
						showTo = getShowTo(figlio, father);
						// An attachment whose resolved start or end page is empty is skipped.
						if (!showFrom.equals("") && !showTo.equals("")){
							cat.addVideo(new Video(Integer.parseInt(showFrom),
									Integer.parseInt(showTo),
									figlio.containsKey("Thumbnail") ? figlio.get("Thumbnail").toString() : "",
											figlio.get("Movie").toString(),
											figlio.get("Title").toString(),
											figlio.containsKey("Private") ? ((Boolean)figlio.get("Private")).booleanValue() : false,
													figlio.containsKey("Private2") ? ((Boolean)figlio.get("Private2")).booleanValue() : false
									));
						}
					} else if (figlio.get("type").toString().equals("iPdfLink") || figlio.get("type").toString().equals("iCatalogLink")){
						String showFrom;
						String showTo;
						showFrom = getShowFrom(figlio, father); 
						showTo = getShowTo(figlio, father);
						// Links also need LinkedContent; without it nothing is added.
						if (figlio.containsKey("LinkedContent") && !showFrom.equals("") && !showTo.equals("")){
							cat.addPDF(new PDF(Integer.parseInt(showFrom), 
									Integer.parseInt(showTo), 
									(ArrayList<HashMap<String, Object>>)figlio.get("LinkedContent"),
									figlio.containsKey("Private") ? ((Boolean)figlio.get("Private")).booleanValue() : false,
											figlio.containsKey("Private2") ? ((Boolean)figlio.get("Private2")).booleanValue() : false,
													figlio.get("Title").toString()));
						}
					} else if (figlio.get("type").toString().equals("iCatalogImageGallery")){
						String showFrom;
						String showTo;
						showFrom = getShowFrom(figlio, father);
						showTo = getShowTo(figlio, father);
						if (!showFrom.equals("") && !showTo.equals("")){
							Gallery tmp = new Gallery(Integer.parseInt(showFrom), 
									Integer.parseInt(showTo), 
									figlio.containsKey("Thumbnail") ? figlio.get("Thumbnail").toString() : "",
											figlio.get("Title").toString(),
											figlio.containsKey("Private") ? ((Boolean)figlio.get("Private")).booleanValue() : false,
													figlio.containsKey("Private2") ? ((Boolean)figlio.get("Private2")).booleanValue() : false
									);
							// A gallery node with no Children throws here, and the catch skips
							// that gallery.
							ArrayList<HashMap<String, Object>> childrenGallery = (ArrayList<HashMap<String, Object>>)figlio.get("Children");
							for (int k=0; k<childrenGallery.size(); k++){
								// Photos with an empty ImageUrl are skipped, and a gallery left
								// with no photos is never added.
								if (!childrenGallery.get(k).get("ImageUrl").toString().equals("")){
									tmp.addPhoto(childrenGallery.get(k).get("ImageUrl").toString());
								}
							}

							if (tmp.count() > 0){
								cat.addGallery(tmp);
							}
						}
					} else {
						ArrayList<HashMap<String, Object>> suoiFigli;
						suoiFigli = (ArrayList<HashMap<String, Object>>)figlio.get("Children");
						addAttachments(cat, figlio, suoiFigli);
					}
				} catch (Exception e){
					System.out.println("ERRORE ALLEGATO: " + String.valueOf(figlio.get("Title")));
				}
			}
		}
	}

	/**
	 * For example, with ShowFrom empty and FirstN "7" the result is "7"; with both empty it is the
	 * father's FirstN, which may itself be empty and then makes the caller skip the attachment. A
	 * father without FirstN throws, and addAttachments catches it.
	 */
	private String getShowFrom(HashMap<String, Object> figlio, HashMap<String, Object> father){
		/*
		 * Ritorna ShowFrom del figlio, altrimenti il suo FirstN, altrimenti il FirstN del padre
		 */
		return ((figlio.get("ShowFrom") != null && !figlio.get("ShowFrom").toString().equals(""))) ?
				figlio.get("ShowFrom").toString() :
					((figlio.get("FirstN") != null && !figlio.get("FirstN").toString().equals(""))) ?
							figlio.get("FirstN").toString() :
								father.get("FirstN").toString();
	}
	/**
	 * Mirrors getShowFrom for the end page, using ShowTo, then LastN, then the father's LastN.
	 */
	private String getShowTo(HashMap<String, Object> figlio, HashMap<String, Object> father){
		/*
		 * Ritorna ShowTo del figlio, altrimenti il suo LastN, altrimenti il LastN del padre
		 */
		return ((figlio.get("ShowTo") != null && !figlio.get("ShowTo").toString().equals(""))) ?
				figlio.get("ShowTo").toString() :
					((figlio.get("LastN") != null && !figlio.get("LastN").toString().equals(""))) ?
							figlio.get("LastN").toString() :
								father.get("LastN").toString();
	}

    /**
     * Needs an exact match on both folder and prefix; returns the first match in build order, or
     * null.
     */
    public Catalogo getCatalogo(String CFolder, String CPrefix){
        for (int i=0; i<cataloghi.size(); i++){
            if (cataloghi.get(i).getCFolder().equals(CFolder) && cataloghi.get(i).getCPrefix().equals(CPrefix)){
                return cataloghi.get(i);
            }
        }
        return null;
    }
    /**
     * Tries an exact URI match across all catalogues before any partial match. With catalogues
     * "/cat" then "/cat/a" and the argument "/cat/a/page", there is no exact match, so the second
     * loop returns "/cat", the first whose URI is contained in the argument. A null argument
     * throws.
     */
    public Catalogo getCatalogo(String uri){
        for (int i=0; i<cataloghi.size(); i++){
            if (uri.equals(cataloghi.get(i).getUri())){
                return cataloghi.get(i);
            }
        }
        for (int i=0; i<cataloghi.size(); i++){
            if (uri.contains(cataloghi.get(i).getUri())){
                return cataloghi.get(i);
            }
        }
        return null;
    }
}
