/*
 * Callbacks the bookmark list uses to open a bookmark or edit one by id.
 */
package it.weblink.catalogo;

import it.alessio.struttura_cataloghi.Catalogo;

public interface BookmarkCatalogoListener {

	void apriBookmark(int firstPage, int lastPage, int pageTot, int pageNr, String padre, String path, Catalogo catalogo);

	void modificaBookmark(int id);
}
