/*
 * Fetches statements for the device's language on a background thread, parses the JSON reply into
 * DataStatement objects, and hands the list to a callback on the main thread. doInBackground fills
 * the arrayList field, and onPostExecute passes that same field to StatementInterface, so the
 * field is the only link between the two phases.
 */
package pl.nordenex.bookshelf.utils.statement;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.nordenex.bookshelf.utils.Functions;

public class GetStatementFromServer extends AsyncTask<Void, Void, Void> {

    private StatementInterface statementInterface;
    private ArrayList<DataStatement> arrayList;

    public GetStatementFromServer(StatementInterface statementInterface) {
        this.statementInterface = statementInterface;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        arrayList = new ArrayList<>();

        System.out.println(" l = ");

        String language;
        try {
            // Only a default locale whose country is PL requests "pl"; every other country,
            // including an empty one, requests "eng".
            if (Locale.getDefault().getCountry().equals("PL")) {
                language = "pl";
            } else {
                language = "eng";
            }

            URL url = new URL("https://bookshelf-server.example/bookshelf_php/admin/statements/get_statement.php?lan=" + language);
            System.out.println(" l = " + url.toString());

            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            String json = Functions.convertStreamToString(new BufferedInputStream(urlConnection.getInputStream()));

            JSONObject object = new JSONObject(json);
            JSONArray jsonArray = object.getJSONArray("result");

            // An empty result array still yields one placeholder record with every string "0" and
            // every flag false, so the callback gets a one-element list, not an empty one.
            if (jsonArray.length() == 0) {
                arrayList.add(new DataStatement("0", "0", "0", "0", false, "0", "0", false, "0", false));
            } else {
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Each flag is true only when the field's string form is exactly "1", so "1"
                    // gives true while "true" or 1.0 gives false; a missing key makes get throw,
                    // which lands in the catch.
                    arrayList.add(new DataStatement(jsonArray.getJSONObject(i).get("message_id").toString(),
                            jsonArray.getJSONObject(i).get("language").toString(),
                            jsonArray.getJSONObject(i).get("title").toString(),
                            jsonArray.getJSONObject(i).get("message").toString(),
                            jsonArray.getJSONObject(i).get("is_action_button").toString().equals("1"),
                            jsonArray.getJSONObject(i).get("action_button_text").toString(),
                            jsonArray.getJSONObject(i).get("action_button_action").toString(),
                            jsonArray.getJSONObject(i).get("is_checkbox").toString().equals("1"),
                            jsonArray.getJSONObject(i).get("checkbox_text").toString(),
                            jsonArray.getJSONObject(i).get("is_statement_active").toString().equals("1")));
                }
            }

        } catch (Exception e) {
            // On any failure the trace is printed and the list keeps whatever was added before it,
            // possibly nothing, and the callback still runs.
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        statementInterface.getStatement(arrayList);
    }

    public interface StatementInterface {
        void getStatement(ArrayList<DataStatement> arrayList);
    }

}
