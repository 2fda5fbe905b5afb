/*
 * Turns a search request into a SQL where clause, runs it against the products view and wraps the
 * resulting cursor in a ContentPanelAdapter. cercaPerCodice builds an OR list of exact codes,
 * while cercaPerStringa builds prefix and substring matches plus caller-supplied filters. Both
 * hand their text to creaAdapter, which opens the "products" database, picks the column list by
 * the app's package name and may rewrite a code search. It returns null when nothing matches.
 */
package model.content_panel;

import android.content.Context;
import android.database.Cursor;

import it.weblink.dbmanager.DataBaseHelper;
import it.weblink.inserimento_articoli.ContentPanelAdapter;

public class ModelContentPanel {

  public static ContentPanelAdapter cercaPerCodice(Context mContext, String input){
    // The prefixes are removed wherever they occur, and the rest is split on ';'. For example
    // "PCODE:A1;B'2" becomes "(Code = 'A1' OR Code = 'B''2') ORDER BY Code". An empty input still
    // yields one empty code, giving "(Code = '') ORDER BY Code".
    String cerca = input.replace("PCODE:", "").replace("UCODE:", "");

    String query = "";
    String[] codici = cerca.split(";");
    for (int i=0; i<codici.length; i++){
      if(i == 0){
        query = "(Code = '" + codici[i].replace("'", "''") +"'";
      } else {
        query = query + " OR Code = '" + codici[i].replace("'", "''") +"'";
      }
    }
    // The ordering is appended to the where text itself, so creaAdapter receives it as part of the
    // selection string.
    query = query + ") ORDER BY Code";

    // The cleaned code list is passed as codiceFound, which the adapter receives only when more
    // than one row comes back.
    return creaAdapter(mContext, query, true, cerca);
  }

  public static ContentPanelAdapter cercaPerStringa(Context mContext, String where, String filtri){
    // "1=1" lets every later condition start with AND. For that reason filtri is appended without
    // a separator and must begin with its own " AND ...".
    String query = "1=1";

    if(where != null && !where.trim().equals("")){
      // apici raddoppiati per l'uso nei letterali SQL
      String cerca = where.replace("'", "''");
      if (mContext.getPackageName().equals("it.weblink.editricesanpaolo")){
        // Code must start with the text, while Description (and VendorId for this package) only
        // has to contain it.
        query = query + " AND (Code Like '"+cerca+"%' OR Description Like '%"+cerca+"%'" +
                " OR VendorId Like '%"+cerca+"%')";
      } else {
        query = query + " AND (Code Like '"+cerca+"%' OR Description Like '%"+cerca+"%')";
      }
    }

    if(filtri != null && !filtri.trim().equals("")){
      query = query + filtri;
    }

    query = query + " ORDER BY Code";

    return creaAdapter(mContext, query, false, "");
  }

  /**
   * isCodice enables the ColorsLine rewrite, which applies only to one package's branch. The
   * database is opened here and closed before returning.
   */
  private static ContentPanelAdapter creaAdapter(Context mContext, String where, boolean isCodice, String codiceFound){
    DataBaseHelper dbSpread = new DataBaseHelper(mContext, "products");
    dbSpread.open();

    Cursor c = null;
    ContentPanelAdapter adapter = null;

    String table = "ProductsView";
    String[] select;
    if (mContext.getPackageName().equals("it.weblink.croci")){
      select = new String[]{"ProductsView.Code", "ProductsView.Description", "ProductsView.UM", "ProductsView.ColorsLine",
          "ProductsView.SizesLine", "ProductsView.MinQty", "ProductsView.BoxQty", "ProductsView.CategoryId",
          "ProductsView.SubCategoryId", "ProductsView.SeasonId", "ProductsView.DataDisp", "ProductsView.NonVendibile", "ProductsView.Price",
          "ProductsView.PriceListId", "ProductsView.CurrencyId", "ProductsView.StatoArticolo", "ProductsView.NrAbbinati", "ProductsView.NrRicambi", "ProductsView.Semaforo"};
    } else if (mContext.getPackageName().equals("it.weblink.ferribiella")){
      select = new String[]{"ProductsView.Code", "ProductsView.Description", "ProductsView.UM", "ProductsView.ColorsLine",
          "ProductsView.SizesLine", "ProductsView.MinQty", "ProductsView.BoxQty", "ProductsView.CategoryId",
          "ProductsView.SubCategoryId", "ProductsView.SeasonId", "ProductsView.Price",
          "ProductsView.PriceListId", "ProductsView.CurrencyId", "ProductsView.Discountable", "ProductsView.Semaforo"};

      // On a code search matching exactly one product that has a ColorsLine, the where is
      // replaced by that line. The result then lists every product sharing that line.
      if(isCodice){
        // select per recuperare i colori
        c = dbSpread.select("Products", new String[]{"ColorsLine"}, where, null, null, null);

        if(c.getCount() == 1){
          c.moveToFirst();
          // A NULL ColorsLine, or a count other than one, leaves the original code where
          // unchanged.
          if(!c.isNull(0))
            where = "ColorsLine = '" + c.getString(0).replace("'", "''") + "'";
        }
        c.close();
      }
    } else {
      select = new String[]{"ProductsView.Code", "ProductsView.Description", "ProductsView.UM", "ProductsView.ColorsLine",
          "ProductsView.SizesLine", "ProductsView.MinQty", "ProductsView.BoxQty", "ProductsView.CategoryId",
          "ProductsView.SubCategoryId", "ProductsView.Price", "ProductsView.PriceListId",
          "ProductsView.CurrencyId", "ProductsView.VendorId", "Discountable", "ProductsView.StatoArticolo"};
    }

    c = dbSpread.select(table, select, where, null, null, null);

    // An empty result skips the adapter, so callers get null rather than an empty adapter.
    if (c.moveToFirst()){
      // With zero or one row the adapter gets an empty string instead of the searched codes.
      adapter = new ContentPanelAdapter(mContext, c, c.getCount() <= 1 ? "" : codiceFound);
    }

    dbSpread.close();

    return adapter;
  }
}
