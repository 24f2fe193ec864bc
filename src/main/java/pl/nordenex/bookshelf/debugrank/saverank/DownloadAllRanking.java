/*
 * Downloads the all-time ranking on a background thread, stores it in the local ranking database,
 * and then reports success on the UI thread. doInBackground fetches a JSON object whose "result"
 * array holds the current user's status at index 0 and one ranked user in each later entry. The
 * status entry goes to insertUserRankInfos under "USER_ALL", and each ranked user goes to
 * insertUsers under "TABLE_ALL". Any exception ends the work with downloaded still false, and
 * onPostExecute hands that flag to the callback.
 */
package pl.nordenex.bookshelf.debugrank.saverank;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.nordenex.bookshelf.databases.DataBaseHelperRanking;
import pl.nordenex.bookshelf.utils.Functions;

public class DownloadAllRanking extends AsyncTask<Void, Void, Void>{

    //Interface
    private InterfaceAllRanking interfaceAllRanking;

    //Variables
    private WeakReference<Context> weakReference;
    private DataBaseHelperRanking dataBaseHelperRanking;
    /**
     * Becomes true only after every entry has been parsed and inserted without an exception;
     * otherwise it stays false, and that is what the callback receives.
     */
    private boolean downloaded = false;

    /**
     * Called once from onPostExecute, on the UI thread, with the final value of downloaded.
     */
    public interface InterfaceAllRanking{
        void AllRankingDownloaded(Boolean downloaded);
    }

    public DownloadAllRanking(Context context, InterfaceAllRanking interfaceAllRanking)
    {
        // The context is held weakly so the running request does not keep an activity alive; get()
        // is called again at each later use.
        this.weakReference = new WeakReference<>(context);
        this.dataBaseHelperRanking = new DataBaseHelperRanking(weakReference.get());

        this.interfaceAllRanking = interfaceAllRanking;
    }

    @Override
    protected Void doInBackground(Void... voids) {

        ArrayList<String> monthsList = new ArrayList<>();

        try {
            // The rank email from Functions is the only query parameter; the response's first
            // entry describes the current user.
            final String urlAddress = "https://bookshelf-server.example/bookshelf_php/ranking/new/ranking_all.php?email="+Functions.getUserEmailForRank(weakReference.get());
            URL url = new URL(urlAddress);
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setRequestMethod("GET");

            // getInputStream throws on an error status, which sends control to the catch with
            // downloaded left false.
            InputStream inputStream = new BufferedInputStream(httpURLConnection.getInputStream());

            String response = Functions.convertStreamToString(inputStream);
            JSONObject parentObject = new JSONObject(response);
            // getJSONArray throws if "result" is missing or is not an array, which also ends in
            // the catch.
            JSONArray parentArray = parentObject.getJSONArray("result");

            String emailUserRank,rankNumberUser,userValue;
            boolean userLogged, userWrittenInRanking;

            // Index 0 is a status entry, not a ranked user; an empty array, or a missing flag,
            // throws here.
            userLogged = parentArray.getJSONObject(0).getBoolean("logged");
            userWrittenInRanking = parentArray.getJSONObject(0).getBoolean("existInList");

            // There are three cases: logged and ranked keeps the email, rank number and value;
            // logged but unranked keeps only the email; not logged stores empty strings. For
            // example, logged=true with existInList=false gives (email, "", "").
            if(userLogged && userWrittenInRanking)
            {
                //Get user data when he's logged and existing in ranking
                emailUserRank = parentArray.getJSONObject(0).getString("email");
                rankNumberUser = parentArray.getJSONObject(0).getString("rankNum");
                userValue = parentArray.getJSONObject(0).getString("rank_value");

            }else if(userLogged)
            {
                //Get user data when he's logged and not existing in ranking
                emailUserRank = parentArray.getJSONObject(0).getString("email");
                rankNumberUser = "";
                userValue = "";
            }else
            {
                //Insert empty when user is not logged
                emailUserRank = "";
                rankNumberUser = "";
                userValue = "";
            }

            DataBaseHelperRanking dbHelperUser = new DataBaseHelperRanking(weakReference.get());
                // The two flags are saved alongside the strings, so the row records which of the
                // three cases applied.
                long idUserInserted = dbHelperUser.insertUserRankInfos("USER_ALL",emailUserRank,rankNumberUser,userValue,userLogged,userWrittenInRanking);
                dbHelperUser.close();
                // A -1 id means the insert was rejected; it is only logged and does not stop the
                // download.
                if(idUserInserted!=-1)
                {
                    System.out.println("User data = inserted with success");
                }else
                {
                    System.out.println("User data = NOT inserted with success");
                }

            // Starts at 1 to skip the status entry; each later entry is one ranked user, inserted
            // in array order.
            for(int i=1; i<parentArray.length(); i++)
            {
                String email = parentArray.getJSONObject(i).get("email").toString();
                String nickName = parentArray.getJSONObject(i).get("nick_name").toString();
                String name = parentArray.getJSONObject(i).get("name").toString();
                String rankValue = parentArray.getJSONObject(i).get("rank_value").toString();
                // The picture arrives as Base64 text and is stored as raw bytes; malformed Base64
                // throws IllegalArgumentException and aborts the rest of the list.
                byte[] profilePicture = Base64.decode(parentArray.getJSONObject(i).get("profile_picture").toString(), Base64.DEFAULT);
                // Only the exact text "Female" in the "male" field sets isFemale; every other
                // value is stored as not female.
                Boolean isFemale = parentArray.getJSONObject(i).get("male").toString().equals("Female");

                // rank_value is parsed as a float, so "12.5" is stored as 12.5f, while non-numeric
                // text throws NumberFormatException and ends the loop in the catch.
                long id = dbHelperUser.insertUsers("TABLE_ALL", nickName, name, email, profilePicture, Float.parseFloat(rankValue),isFemale);
                // A rejected row is logged by index and nickname, and the loop moves on to the
                // next entry.
                if(id==-1)
                {
                    System.out.println(i+" "+nickName+" = NOT inserted");
                }
                dbHelperUser.close();
            }
            downloaded = true;
        }catch (Exception e)
        {
            // The exception is printed and swallowed; onPostExecute still runs and reports false.
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // Runs on the UI thread after doInBackground returns, so the callback may update views.
        super.onPostExecute(aVoid);

        //Notify whether the ranking was downloaded
        interfaceAllRanking.AllRankingDownloaded(downloaded);
    }

}
