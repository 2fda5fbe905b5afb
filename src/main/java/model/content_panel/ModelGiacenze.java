/*
 * Reads one product row by code from ProductsView and flattens it into a list of JSON rows with
 * keys tipo, label and dato for a detail panel. Title rows open three sections (stock,
 * classifications, VAT and lots). Each is followed by "normal" or "semaforo" rows for whichever
 * columns the package-specific select returned. After building, eliminaHeaderSenzaDati drops
 * titles that ended up with no rows beneath them. An unknown code yields an empty list, and an
 * exception yields whatever had been built so far.
 */
package model.content_panel;

import android.content.Context;
import android.database.Cursor;

import it.weblink.Utils.Procedure;
import it.weblink.Utils.WorkingDayCalendar;
import it.weblink.dbmanager.DataBaseHelper;
import it.weblink.uppordinilibreria.R;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class ModelGiacenze {
  public static ArrayList<JSONObject> creaDatiGiacenze(Context mContext, String prodId) {
    ArrayList<JSONObject> tmp = new ArrayList<>();

    DataBaseHelper dbSpread = new DataBaseHelper(mContext, "products");
    dbSpread.open();

    try {
      String[] select;
      // The column list differs by package name. Later steps test getColumnIndex against -1 so
      // that only selected columns produce rows.
      if (mContext.getPackageName().equals("it.weblink.croci")) {
        select = new String[] { "CategoryId", "SubCategoryId", "Disponibile", "DataDisp", "Semaforo", "StatoArticolo", "LetIva", "CodIva" };
      } else if (mContext.getPackageName().equals("it.weblink.ferribiella")) {
        select = new String[] { "Disponibile", "DataDisp", "Semaforo" };
      } else if (mContext.getPackageName().equals("it.weblink.editricesanpaolo")) {
        select = new String[] { "Disponibile", "DataDisp", "Semaforo" };
      } else {
        select = new String[] { "CategoryId", "SubCategoryId", "Disponibile", "DataDisp", "Semaforo", "StatoArticolo" };
      }

      // String.valueOf turns a null prodId into the text "null"; single quotes are doubled for the
      // SQL literal.
      Cursor c = dbSpread.select("ProductsView", select, "Code = '" + String.valueOf(prodId).replace("'", "''") + "'", null, null, null);

      if (c.moveToFirst()) {
        String dataDisp = "";
        String dataCons = "";

        // Both spellings of the column are tried. dataDisp stays empty when neither exists, and it
        // is reused below for the delivery date.
        if (c.getColumnIndex("DataDisp") < 0) {
          if (c.getColumnIndex("datadisp") < 0) {
            dataDisp = "";
          } else {
            dataDisp = c.getString(c.getColumnIndex("datadisp"));
          }
        } else {
          dataDisp = c.getString(c.getColumnIndex("DataDisp"));
        }

        // colonna Giacenze
        JSONObject header = new JSONObject();
        header.put("tipo",  "title");
        header.put("label", mContext.getString(R.string.PSLGiacenze));
        header.put("dato",  "");
        tmp.add(header);

        if (c.getColumnIndex("Disponibile") != -1){
          JSONObject data = new JSONObject();
          data.put("tipo",  "normal");
          data.put("label", mContext.getString(R.string.PSLEsistenza));
          // The stock quantity is read as a double and formatted with decimal and thousands
          // separators.
          data.put("dato",  Procedure.formatNumberDecimalAndThousand(c.getDouble(c.getColumnIndex("Disponibile")), false));
          tmp.add(data);
        }

        if (c.getColumnIndex("DataDisp") != -1 || c.getColumnIndex("datadisp") != -1){
          JSONObject data = new JSONObject();
          data.put("tipo",  "normal");
          data.put("label", mContext.getString(R.string.PSLDataPrevDisp));
          // The stored timestamp pattern "yyyy-MM-dd HH:mm:ss" is reformatted to "dd-MM-yyyy" for
          // display.
          data.put("dato",  Procedure.convertFormatDate(dataDisp, "yyyy-MM-dd HH:mm:ss", "dd-MM-yyyy"));
          tmp.add(data);
        }

        if (c.getColumnIndex("Semaforo") != -1){
          JSONObject data = new JSONObject();
          data.put("tipo",  "semaforo");
          data.put("label", mContext.getString(R.string.PSLSemaforoEsistenza));
          data.put("dato",  c.getString(c.getColumnIndex("Semaforo")));
          tmp.add(data);
        }

        if (c.getColumnIndex("semaforo") != -1){
          JSONObject data = new JSONObject();
          data.put("tipo",  "semaforo");
          data.put("label", mContext.getString(R.string.PSLSemaforoEsistenza));
          data.put("dato",  c.getString(c.getColumnIndex("semaforo")));
          tmp.add(data);
        }

        if (c.getColumnIndex("StatoArticolo") != -1) {
          JSONObject data = new JSONObject();
          data.put("tipo",  "normal");
          data.put("label", mContext.getString(R.string.PSLDataConsegna));

          if (c.getColumnIndex("StatoArticolo") >= 0) {

            // An orderable item is delivered today plus the configured order shipping working
            // days. Otherwise, with no availability date the delivery date stays empty. With an
            // availability date, the booking shipping working days are added to it.
            if (c.getString(c.getColumnIndex("StatoArticolo")).equals("Ordinabile")) {
              dataCons = WorkingDayCalendar.addBusinessDaysToDate(Calendar.getInstance(), WorkingDayCalendar.getOrderShipDays(mContext), "dd-MM-yyyy");
            } else if (dataDisp == null || dataDisp.equals("")) {
              dataCons = "";
            } else {
              dataCons = WorkingDayCalendar.addBusinessDaysToDateString(dataDisp, WorkingDayCalendar.getPrenotazioneShipDays(mContext), "yyyy-MM-dd HH:mm:ss", "dd-MM-yyyy");
            }
          }

          data.put("dato",  dataCons);
          tmp.add(data);
        }


        // colonna Classificazioni
        header = new JSONObject();
        header.put("tipo",  "title");
        header.put("label", mContext.getString(R.string.PSLClassificazioni));
        header.put("dato",  "");
        tmp.add(header);

        if (c.getColumnIndex("CategoryId") != -1){
          JSONObject data = new JSONObject();
          data.put("tipo",  "normal");
          data.put("label", mContext.getString(R.string.PSLCategoria));
          data.put("dato",  c.getString(c.getColumnIndex("CategoryId")));
          tmp.add(data);
        }
        if (c.getColumnIndex("SubCategoryId") != -1){
          JSONObject data = new JSONObject();
          data.put("tipo",  "normal");
          data.put("label", mContext.getString(R.string.PSLSottocategoria));
          data.put("dato",  c.getString(c.getColumnIndex("SubCategoryId")));
          tmp.add(data);
        }

        // colonna Iva - lotti
        header = new JSONObject();
        header.put("tipo",  "title");
        header.put("label", mContext.getString(R.string.PSLIvaLotti));
        header.put("dato",  "");
        tmp.add(header);

        if (c.getColumnIndex("LetIva") != -1){
          JSONObject data = new JSONObject();
          data.put("tipo",  "normal");
          data.put("label", mContext.getString(R.string.PSLLettAliIva));
          data.put("dato",  c.getString(c.getColumnIndex("LetIva")));
          tmp.add(data);
        }
        if (c.getColumnIndex("CodIva") != -1){
          JSONObject data = new JSONObject();
          data.put("tipo",  "normal");
          data.put("label", mContext.getString(R.string.PSLNumAliIva));
          data.put("dato",  c.getString(c.getColumnIndex("CodIva")));
          tmp.add(data);
        }

        // This runs only when a row was found. For example, the ferribiella-like column set ends
        // with the classification and VAT titles empty, and both get removed.
        eliminaHeaderSenzaDati(tmp);
      }
    } catch (Exception e) {
      // JSON or cursor errors are only printed, and execution continues to close the database and
      // return the partial list.
      e.printStackTrace();
    }

    dbSpread.close();

    return tmp;
  }


  // rimuove i titoli seguiti da un altro titolo o posti in fondo alla lista
  private static void eliminaHeaderSenzaDati(ArrayList<JSONObject> datasource) throws JSONException {
    // Example: [title A, normal, title B, title C]. At i=2, B is followed by a title and is
    // removed. C then sits at index 2 as the last item and is removed too, leaving [title A,
    // normal].
    for(int i=0; i<datasource.size(); i++){
      if(datasource.get(i).getString("tipo").equals("title") && (i == datasource.size() - 1 || datasource.get(i + 1).getString("tipo").equals("title"))){
        datasource.remove(i);
        // Stepping back re-examines the element that shifted into position i after the removal.
        i--;
      }
    }
  }
}
