/*
 * Builds the side menu's rows as eight parallel lists, filled in a fixed order: visible top-level
 * catalogs, company info, social links, then utilities. Each row appends one value to every list,
 * so index i describes the same row in all of them, and each section after the catalogs starts
 * with a "title" row. After filling, headers with no items under them are dropped, and six of the
 * lists go to a new LeftViewAdapter that is set on the list view. Which rows appear depends on the
 * shared catalog root data, resource flags and the login state.
 */
package menu;

import android.view.View;
import android.widget.AdapterView;

import it.weblink.Utils.Procedure;
import it.weblink.Utils.SharedData;
import it.weblink.uppordinilibreria.R;

import java.util.ArrayList;
import java.util.HashMap;

import menu.adapter.LeftViewAdapter;

public class LeftViewFragmentOld extends LeftViewFragment implements AdapterView.OnItemClickListener, View.OnClickListener{
    /*******************************************************************************************************************************************************************************************************************************************************************************************************/
    /*Metodi generali */
    /* ****************************************************************************************************************************************************************************************************************************************************************************************************/
    /*ADAPTER PER LA CREAZIONE DELLA LISTA*/
    @Override
    protected void creaAdapter(){
        // All eight lists are cleared first so a rebuild does not add a second copy of every row.
        // cataloghi and lingue are not passed to the adapter, but they stay aligned by index with
        // the other lists.
        tipi.clear();
        testi.clear();
        livelli.clear();
        seMenu.clear();
        seAperto.clear();
        urlImmagine.clear();
        cataloghi.clear();
        lingue.clear();

        // The order of these calls sets the row order. eliminaSezioniVuote must run last because
        // it only sees rows that have already been added.
        creaCataloghi();//carica in memoria i cataloghi da mostrare in base alla categoria di vendita
        creaInfoAzienda();//carica in memoria i dati informativi
        creaSocial();//carica le voci per facebook, twitter e youtube
        creaUtility();//carica le utility (login, logout, home, download, dispositivo, sincronizzazione, backup)
        eliminaSezioniVuote();//elimina tutte le sezioni che non hanno nessun elemento

        adapter = new LeftViewAdapter(fatherView,testi,tipi,livelli,seMenu,seAperto,urlImmagine,"menu");
        lista.setAdapter(adapter);
    }
    /*CARICA I CATALOGHI IN MEMORIA DA MOSTRARE IN BASE ALLA CATEGORIA DI VENDITA*/
    @SuppressWarnings("unchecked")
    @Override
    protected void creaCataloghi(){
        // Every catalog row gets level 0. A missing Private or Private2 key counts as false, and a
        // missing SellingCategory counts as an empty string, before the visibility test.
        int livello=0;
        for(int i=0;i<SharedData.catalogRoot.Children.size();i++){
            HashMap<String,Object> tmp = SharedData.catalogRoot.Children.get(i);
            boolean Private1 = tmp.containsKey("Private") ? (boolean)tmp.get("Private") : false;
            boolean Private2 = tmp.containsKey("Private2") ? (boolean)tmp.get("Private2") : false;
            if(Procedure.catalogVisible(Private1,Private2,tmp.containsKey("SellingCategory") ? (String)tmp.get("SellingCategory") : "")){
                // A visible catalog adds one row: seMenu marks whether it has sub-catalogs, and
                // the catalog map itself is kept in cataloghi at the same index.
                tipi.add("catalogo");
                testi.add((String)tmp.get("Title"));
                livelli.add(livello);
                urlImmagine.add((String)tmp.get("Thumbnail"));
                seMenu.add(seMenu((ArrayList<HashMap<String,Object>>)tmp.get("Children")));
                cataloghi.add(tmp);
                seAperto.add(false);
                lingue.add(null);
            }
        }
    }

    /*VERIFICO SE UN DETERMINATO LIVELLO HA ALTRI CATALOGHI E SE LI HA RITORNO VERO */
    private boolean seMenu(ArrayList<HashMap<String,Object>> arr){
        // Returns true as soon as one child has type "iCatalog", and false for an empty list. For
        // child types ["x", "iCatalog"] the loop stops at the second child and returns true.
        boolean seMenu=false;
        if(arr.size()>0){
            for(int i=0;i<arr.size();i++){
                if(arr.get(i).get("type").toString().equals("iCatalog")){
                    seMenu=true;
                    break;
                }
            }
        }
        return seMenu;
    }

    /*CARICA LE INFO DELL'AZIENDA IN MEMORIA*/
    @Override
    protected void creaInfoAzienda(){
        // The contacts header is always added. If no rows follow it, the next row is the social
        // header, so eliminaSezioniVuote removes this header.
        testi.add(getString(R.string.title_contatti));
        tipi.add("title");
        livelli.add(0);
        seMenu.add(false);
        seAperto.add(false);
        urlImmagine.add(null);
        cataloghi.add(null);
        lingue.add(null);

        // The contacts row appears when at least one of the six location, web or logo fields is
        // non-empty.
        if(!SharedData.catalogRoot.Latitude.equals("") ||
                !SharedData.catalogRoot.Longitude.equals("") ||
                !SharedData.catalogRoot.Address.equals("") ||
                !SharedData.catalogRoot.WebSite.equals("") ||
                !SharedData.catalogRoot.WebSiteContatti.equals("") ||
                !SharedData.catalogRoot.Logo.equals("")){
            testi.add(getString(R.string.contatti));
            tipi.add("contatti");
            livelli.add(0);
            seMenu.add(false);
            seAperto.add(false);
            urlImmagine.add(null);
            cataloghi.add(null);
            lingue.add(null);
        }

        // The shop row needs a website and is limited to one specific application package.
        if(!SharedData.catalogRoot.WebSite.equals("") && getActivity().getPackageName().equals("it.weblink.ferribiella")){
            testi.add(getString(R.string.shop));
            tipi.add("sitoweb");
            livelli.add(0);
            seMenu.add(false);
            seAperto.add(false);
            urlImmagine.add(null);
            cataloghi.add(null);
            lingue.add(null);
        }

        // seNews 1 shows news to everyone and 2 shows it only to a logged-in user; any other value
        // hides it.
        if(getActivity().getResources().getInteger(R.integer.seNews)==1 || (getActivity().getResources().getInteger(R.integer.seNews)==2 && Procedure.isLogged())){
            testi.add(getString(R.string.news));
            tipi.add("news");
            livelli.add(0);
            seMenu.add(false);
            seAperto.add(false);
            urlImmagine.add(null);
            cataloghi.add(null);
            lingue.add(null);
        }
    }

    /*CARICA APP E SITI SOCIAL IN MEMORIA*/
    protected void creaSocial(){
        // The header is always added, and each network row follows only when its field is
        // non-empty. When all three fields are empty, this header is dropped later.
        testi.add(getString(R.string.title_social_networks));
        tipi.add("title");
        livelli.add(0);
        seMenu.add(false);
        seAperto.add(false);
        urlImmagine.add(null);
        cataloghi.add(null);
        lingue.add(null);

        if(!SharedData.catalogRoot.Facebook.equals("")){
            testi.add("Facebook");
            tipi.add("facebook");
            livelli.add(0);
            seMenu.add(false);
            seAperto.add(false);
            urlImmagine.add(null);
            cataloghi.add(null);
            lingue.add(null);
        }

        if(!SharedData.catalogRoot.Twitter.equals("")){
            testi.add("Twitter");
            tipi.add("twitter");
            livelli.add(0);
            seMenu.add(false);
            seAperto.add(false);
            urlImmagine.add(null);
            cataloghi.add(null);
            lingue.add(null);
        }

        if(!SharedData.catalogRoot.Youtube.equals("")){
            testi.add("YouTube");
            tipi.add("youtube");
            livelli.add(0);
            seMenu.add(false);
            seAperto.add(false);
            urlImmagine.add(null);
            cataloghi.add(null);
            lingue.add(null);
        }
    }

    /*CARICA LE UTILITY (ACCEDI/ESCI, HOME, DOWNLOAD CATALOGHI, INFO DISPOSITIVO, SINCRONIZZAZIONE, BACKUP E RIPRISTINO)*/
    protected void creaUtility(){
        // Unlike the other headers, the utility header gets level 2.
        testi.add(getString(R.string.title_utility));
        tipi.add("title");
        livelli.add(2);
        seMenu.add(false);
        seAperto.add(false);
        urlImmagine.add(null);
        cataloghi.add(null);
        lingue.add(null);

        /*-- start GUI - Accedi/Esci --*/
        //Login abilitato per tablet o per telefono
        if((getResources().getBoolean(R.bool.seLogin) && getResources().getBoolean(R.bool.isTablet)) || (getResources().getBoolean(R.bool.isPhone) && getResources().getBoolean(R.bool.seLoginTelefono))){
            // Shown on a tablet with seLogin or on a phone with seLoginTelefono. The row offers
            // logout when the user is logged in and login otherwise, and the shared list values
            // below apply to either case.
            if(Procedure.isLogged()){
                testi.add(getString(R.string.logout));
                tipi.add("logout");
            }else{
                testi.add(getString(R.string.login));
                tipi.add("login");
            }
            livelli.add(0);
            seMenu.add(false);
            seAperto.add(false);
            urlImmagine.add(null);
            cataloghi.add(null);
            lingue.add(null);
        }
        /*-- end GUI - Accedi/Esci --*/

        /*-- start GUI - Home --*/
        testi.add(getString(R.string.home));
        // Home is added unconditionally, so the utility section is never empty and the list never
        // ends with a header.
        tipi.add("home");
        livelli.add(0);
        seMenu.add(false);
        seAperto.add(false);
        urlImmagine.add(null);
        cataloghi.add(null);
        lingue.add(null);
        /*-- end GUI - Home --*/

        /*-- start GUI - Download tutti i cataloghi --*/
        if(getResources().getBoolean(R.bool.downloadTuttiCataloghi)){
            testi.add(getString(R.string.download_catalogs));
            tipi.add("scarica_tutti");
            livelli.add(0);
            seMenu.add(false);
            seAperto.add(false);
            urlImmagine.add(null);
            cataloghi.add(null);
            lingue.add(null);
        }
        /*-- end GUI - Download tutti i cataloghi --*/

        /*-- start GUI - Info dispositivo --*/
        if(getResources().getBoolean(R.bool.seInfoDevice)){
            testi.add(getString(R.string.device));
            tipi.add("device_info");
            livelli.add(0);
            seMenu.add(false);
            seAperto.add(false);
            urlImmagine.add(null);
            cataloghi.add(null);
            lingue.add(null);
        }
        /*-- end GUI - Info dispositivo --*/

        /*-- start GUI - Sincronizzazione manuale dei dati --*/
        if(getResources().getBoolean(R.bool.manualDataDownload)){
            testi.add(getString(R.string.sincronizza));
            tipi.add("sincronizza");
            livelli.add(0);
            seMenu.add(false);
            seAperto.add(false);
            urlImmagine.add(null);
            cataloghi.add(null);
            lingue.add(null);
        }
        /*-- end GUI - Sincronizzazione manuale dei dati --*/

        if(Procedure.isLogged()){
            /*-- start GUI - Backup e ripristino Ordini --*/
            testi.add(getString(R.string.backup_restore));
            // Backup and restore appears only for a logged-in user.
            tipi.add("backup_restore");
            livelli.add(0);
            seMenu.add(false);
            seAperto.add(false);
            urlImmagine.add(null);
            cataloghi.add(null);
            lingue.add(null);
            /*-- end GUI - Backup e ripristino Ordini --*/
        }
    }
    /*ELIMINO QUELLE SEZIONI CHE NON HANNO NEMMENO UN ELEMENTO*/
    @Override
    protected void eliminaSezioniVuote(){
        // Removes any header whose next row is another header, meaning a section with no items;
        // i-- re-checks the row that has moved into position i. The last row is always Home or a
        // later utility, never a header, so tipi.get(i+1) is read only when a following row
        // exists. Example: [title, contatti, title, title, home] loses index 2 and becomes [title,
        // contatti, title, home].
        for(int i=0;i<tipi.size();i++){
            if(tipi.get(i).equals("title") && tipi.get(i+1).equals("title")){
                testi.remove(i);
                tipi.remove(i);
                livelli.remove(i);
                seMenu.remove(i);
                seAperto.remove(i);
                urlImmagine.remove(i);
                cataloghi.remove(i);
                lingue.remove(i);
                i--;
            }
        }
    }
}
