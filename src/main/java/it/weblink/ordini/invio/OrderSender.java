/*
 * Uploads one order to a server in the background and reports the outcome. onPreExecute can show a
 * progress dialog that the user cannot cancel. doInBackground regenerates the order's CSV and HTML
 * files, builds a recipient list from the agent, customer and head-office emails, and posts
 * everything as a multipart form. onPostExecute closes the dialog and calls the listener with the
 * order id. The upload counts as a success only when the server answers 200 with a body of exactly
 * "OK".
 */
package it.weblink.ordini.invio;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;

import com.artifex.mupdf.AsyncTask;

import it.weblink.Utils.SharedData;
import it.weblink.dbmanager.DataBaseHelper;
import it.weblink.ordini.AgentInfo;
import it.weblink.ordini.file.CsvGenerator;
import it.weblink.ordini.file.HtmlGenerator;
import it.weblink.uppordinilibreria.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;

public class OrderSender extends AsyncTask<Void, Void, Boolean> {
    private Context ctx;
    private String idOrder;
    private boolean useDialog;
    /**
     * Created only when useDialog is true, so onPostExecute checks it for null before dismissing.
     */
    private ProgressDialog dialog;
    private OrderSenderListener listener;

    public OrderSender(Context ctx, String idOrder, boolean useDialog, OrderSenderListener listener) {
        this.ctx = ctx;
        this.idOrder = idOrder;
        this.listener = listener;
        this.useDialog = useDialog;
    }

    protected void onPreExecute() {
        if (useDialog) {
            dialog = new ProgressDialog(ctx);
            dialog.setMessage(ctx.getString(R.string.upload_in_corso));
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    /**
     * Any exception from file generation, the database or the network is caught here and turns
     * into false, so the listener gets a failure instead of a crash.
     */
    @Override
    protected Boolean doInBackground(Void... params) {
        boolean success = false;
        try {
            success = uploadFile();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return success;
    }

    private boolean uploadFile() throws Exception {

        // The endpoint joins two string resources. Spaces are encoded as %20 because
        // HttpPost(String) parses the text as a URI and rejects a literal space.
        String URL = ctx.getString(R.string.httpHome) + ctx.getString(R.string.uriWhereUploadOrder);
        URL = URL.replace(" ", "%20");
        StringBuilder builder = new StringBuilder();
        HttpClient client = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(URL);

        // Both files sit under the same folder and are named after the order id, e.g. order 123
        // gives 123.htm and 123.csv.
        String htmlPath = SharedData.filesDir + SharedData.appName + File.separator + idOrder + ".htm";
        String csvPath = SharedData.filesDir + SharedData.appName + File.separator + idOrder + ".csv";

        // genero csv:
        new File(csvPath).delete();
        // The old CSV is deleted first, so the existence check after generation only passes if
        // this run wrote a new file. The same applies to the HTML file below.
        CsvGenerator.generate(ctx, idOrder);

        // genero html:
        new File(htmlPath).delete();
        HtmlGenerator.generate(ctx, idOrder);

        // se html o csv non sono stati generati, esco:
        if (!new File(htmlPath).exists() || !new File(csvPath).exists())
            return false;

        // The recipient fields start empty, so any source that is missing adds nothing to the
        // list.
        String agentEmail = "";
        String customerEmail = "";
        String emailToSend = "";
        String emailSede = "";

        // ricavo l'email dell'agente:
        if (AgentInfo.EMAIL != null && !AgentInfo.EMAIL.equals(""))
            agentEmail = AgentInfo.EMAIL;

        // ricavo l'email del cliente ...
        customerEmail = getCustomerEmail().trim();

        // ricavo l'email della sede
        if (!SharedData.catalogRoot.Email.equals(""))
            emailSede = SharedData.catalogRoot.Email;

        // compongo il campo destinatari:
        emailToSend = agentEmail.trim() + ((!agentEmail.trim().equals("")) ? (customerEmail.equals("")) ? "" : "," + customerEmail : customerEmail);
        // Agent and customer are joined with a comma only when both are set. For example, agent
        // "a@x" with customer "c@y" gives "a@x,c@y", and agent "" with customer "c@y" gives "c@y".
        // The head-office address, if present, is then appended after a comma.
        if (!emailSede.equals(""))
            emailToSend = emailToSend + "," + emailSede;

        MultipartEntityBuilder mpEntity = MultipartEntityBuilder.create();
        mpEntity.addPart("Recipients", new StringBody(emailToSend, ContentType.DEFAULT_TEXT));
        mpEntity.addPart("Sender", new StringBody(agentEmail, ContentType.DEFAULT_TEXT));
        mpEntity.addPart("AgentName", new StringBody(AgentInfo.CODE + " " + AgentInfo.SURNAME + " " + AgentInfo.NAME, ContentType.DEFAULT_TEXT));
        mpEntity.addPart("AppName", new StringBody(ctx.getString(R.string.app_name), ContentType.DEFAULT_TEXT));
        mpEntity.addPart("OrderNumber", new StringBody(idOrder, ContentType.DEFAULT_TEXT));
        mpEntity.addPart("istestmode", new StringBody(ctx.getString(R.string.is_test_mode), ContentType.DEFAULT_TEXT));
        // Each file is attached under a form field whose name matches its file name.
        mpEntity.addBinaryBody(idOrder + ".csv", new File(csvPath), ContentType.create("text/html"), idOrder + ".csv");
        mpEntity.addBinaryBody(idOrder + ".htm", new File(htmlPath), ContentType.create("text/html"), idOrder + ".htm");

        httpPost.setEntity(mpEntity.build());

        // eseguo il post:
        HttpResponse response = client.execute(httpPost);

        // gestisco la risposta:
        int statusCode = response.getStatusLine().getStatusCode();
        if (statusCode == HttpStatus.SC_OK) {
            InputStream content = response.getEntity().getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(content));
            String line;
            // Lines are concatenated without separators, so a body of "OK" followed by a newline
            // still compares equal to "OK".
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            // controllo se ha tornato OK:
            return builder.toString().equals("OK");
        }

        // Any status other than 200 counts as a failure, and the body is not read.
        return false;
    }

    /**
     * Returns "" unless the sendOrderMailToCustomer flag is true and is_test_mode is "0".
     * Otherwise it looks up the customer's email by joining the order header to the customer
     * table.
     */
    private String getCustomerEmail() {
        String email = "";

        if (ctx.getResources().getBoolean(R.bool.sendOrderMailToCustomer)) {
            if(ctx.getResources().getString(R.string.is_test_mode).equals("0")) {
                // invia il mail al cliente solo in modalita' produzione

                // apro DB CUSTOMERS:
                DataBaseHelper db = new DataBaseHelper(ctx, "customers", "Ordini.sqlite");
                db.open();

                // recupero email cliente:
                Cursor c = db.select("Customers AS c JOIN TestataOrdini AS t ON t.CustomerId = c.Code AND t.OrderId = '" + idOrder + "'", new String[]{"c.Email"}, null, null, null, null);
                // Only the first matching row is read. If there is no row, the result stays "".
                if (c.moveToFirst())
                    email = c.getString(0);

                // chiudo DB:
                db.close();

                // A NULL Email column would otherwise make trim() in uploadFile throw.
                if (email == null)
                    email = "";
            }
        }
        return email;
    }

    /**
     * Runs on the UI thread after the upload. It calls exactly one of the two listener methods.
     */
    protected void onPostExecute(Boolean result) {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();

        if (result)
            listener.onOrderSenderSuccess(idOrder);
        else
            listener.onOrderSenderFail(idOrder);
    }

}
