package it.weblink.Utils.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import java.util.HashMap;
import java.util.Random;

/**
 * Classe d'aiuto per le richieste dei permessi
 * La classe è statica, quindi per richiedere un permesso si chiama proprio la classe
 * Ad esempio PermissionRequest.requestPermission(...)
 * Il metodo requestPermission necessita di un PermissionRequestCallback che verrà
 * chiamato nel momento cui l'utente dovesse confermare o rifiutare il permesso richiesto
 *
 */
public class PermissionRequest {

    //HashMap che contiene le variabili che necessitano di un permesso.
    //Il Random nextInt ci fornirà un numero a caso e questo viene inserito come Key nell'HashMap
    private static HashMap<Integer, PermissionRequestCallback> permissionHelperListeners = new HashMap<>();

    /**
     * Richiesta di un permesso da parte di un Activity
     * @param activity activity che chiama il requestPermission
     * @param listener variabile per l'ascolto sull'accettazione o il rifiuto
     * @param permission stringa che contiene il permesso richiesto
     */
    public static void requestPermission(Activity activity, PermissionRequestCallback listener, String permission){
        // Below API 23 permissions are granted at install, so the listener is called at once. When
        // the permission is already granted, the listener is also called synchronously, before
        // requestPermission returns.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //Se manca il permesso
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                //Richiesta del permesso
                //Come requestCode inseriamo un numero a caso e controlliamo prima che non esita in una variabile
                int requestCode = getRandomRequestCode();
                //Inseriamo la richiesta nella HashMap
                permissionHelperListeners.put(requestCode, listener);
                //Chiediamo il permesso
                activity.requestPermissions(new String[]{permission}, requestCode);
            } else {
                //Il permesso è già stato accettato
                listener.permissionGranted(permission);
            }
        }else{
            //Successo perché la versione è inferiore a Marshmallow, quindi non è richiesto
            listener.permissionGranted(permission);
        }
    }

    /**
     * Richiesta del permesso dal Fragment della Support Library
     * @param fragment fragment che chiama il requestPermission
     * @param listener variabile per l'ascolto sull'accettazione o il rifiuto
     * @param permission stringa che contiene il permesso richiesto
     */
    public static void requestPermission(Fragment fragment, PermissionRequestCallback listener, String permission) {
        // The result is delivered to this Fragment's onRequestPermissionsResult, which must pass
        // it on to PermissionRequest.onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //Se manca il permesso
            if (ContextCompat.checkSelfPermission(fragment.getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                int requestCode = getRandomRequestCode();
                // The listener stays in the static map until a result with this code is forwarded.
                // If the host never forwards it, the entry and its listener remain for the life of
                // the process.
                permissionHelperListeners.put(requestCode, listener);
                fragment.requestPermissions(new String[]{permission}, requestCode);
            } else {
                //Il permesso è già stato accettato
                listener.permissionGranted(permission);
            }
        }else{
            //Successo perché la versione è inferiore a Marshmallow
            listener.permissionGranted(permission);
        }
    }

    /**
     * Richiesta del permesso dal classico Fragment
     * @param fragment fragment che chiama il requestPermission
     * @param listener variabile per l'ascolto sull'accettazione o il rifiuto
     * @param permission stringa che contiene il permesso richiesto
     */
    public static void requestPermission(android.app.Fragment fragment, PermissionRequestCallback listener, String permission) {
        //Controlliamo che l'API sia >= 23
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //Se manca il permesso
            if (ContextCompat.checkSelfPermission(fragment.getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                int requestCode = getRandomRequestCode();
                permissionHelperListeners.put(requestCode, listener);
                // getContext() and requestPermissions() on this Fragment class exist only from API
                // 23, which the check above guarantees.
                fragment.requestPermissions(new String[]{permission}, requestCode);
            } else {
                //Il permesso è già stato accettato
                listener.permissionGranted(permission);
            }
        }else{
            //Successo perché la versione è inferiore a Marshmallow
            listener.permissionGranted(permission);
        }
    }

    /**
     * Controlla se un permesso è stato accettato
     * @param context contesto da cui controllare il permesso
     * @param permission stringa che contiene il persmesso da controllare
     * @return se un permesso è stato accettato ritorna true
     */
    public static boolean checkPermissionGranted(Context context, String permission){
        // Only checks the permission: it shows no dialog and calls no callback.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Chiamato dall'onRequestPermissionsResult della class che viene chiamata dal sistema con i
     * risultati della richiesta dei permessi
     * @param requestCode codice di richiesta dei permessi
     * @param permissions permessi richiesti
     * @param grantResults i risultati (accettato, rifiutato)
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        //Controlliamo se c'è un requestCode con questo specifico valore
        //Se esiste si prosegue con il controllo
        //Altrimenti si ignora
        if(permissionHelperListeners.containsKey(requestCode)){
            //Controlliamo se il permesso è stato accettato
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //Se accettato si proaegue e si chiama il permissionGranted con la stringa del nome del permesso
                permissionHelperListeners.get(requestCode).permissionGranted(permissions[0]);
            }else if (permissions.length > 0) {
                //Se rifiutato si chiama il permissionRejected con la stringa del nome del permesso
                //Una richiesta interrotta arriva con gli array vuoti: è annullata e non si chiama nulla
                permissionHelperListeners.get(requestCode).permissionRejected(permissions[0]);
            }
            //Cancelliamo la richiesta del permesso
            permissionHelperListeners.remove(requestCode);
        }
    }

    /**
     * Restituisce un valore random per requestCode dei permessi
     * @return random int
     */
    private static int getRandomRequestCode(){
        int requestCode;
        Random r = new Random();
        //Controllo che il valore random non sia già esistente nell'HashMap
        do {
            // Codes are 0..9999, so they are non-negative and fit in 16 bits. A code is redrawn
            // while it is still pending, so two open requests never share a key and one result
            // cannot reach the other's listener.
            requestCode = r.nextInt(10000);
        }while(permissionHelperListeners.containsKey(requestCode));
        return requestCode;
    }
}
