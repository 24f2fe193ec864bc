/*
 * Fetches the yearly ranking on a background thread, writes it into the local ranking database,
 * and reports the outcome to a callback on the UI thread. The reply's "result" array begins with a
 * status entry for the current user, which is stored by insertUserRankInfos under "USER_YEAR".
 * Each entry after it is a ranked user stored by insertUsers under "TABLE_YEAR". Any exception
 * abandons the remaining steps with downloaded still false, and onPostExecute forwards that flag.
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

public class DownloadYearRanking extends AsyncTask<Void, Void, Void>{

    //Interface
    private InterfaceYearRanking interfaceYearRanking;

    //Variables
    private WeakReference<Context> weakReference;
    private DataBaseHelperRanking dataBaseHelperRanking;
    /**
     * True only when the whole try block completes; the callback receives it as is.
     */
    private boolean downloaded = false;

    /**
     * Invoked once from onPostExecute, on the UI thread, with the success flag.
     */
    public interface InterfaceYearRanking {
        void YearRankingDownloaded(Boolean downloaded);
    }

    public DownloadYearRanking(Context context, InterfaceYearRanking interfaceYearRanking)
    {
        // The context is referenced weakly so the pending request does not pin an activity, and
        // get() is repeated at each use.
        this.weakReference = new WeakReference<>(context);
        this.dataBaseHelperRanking = new DataBaseHelperRanking(weakReference.get());

        this.interfaceYearRanking = interfaceYearRanking;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        ArrayList<String> monthsList = new ArrayList<>();

        try {
            // The rank email is the only query parameter, and the reply's first entry is read as
            // that user's status.
            final String uri = "https://bookshelf-server.example/bookshelf_php/ranking/new/rank_year/ranking_year.php?email="+Functions.getUserEmailForRank(weakReference.get());
            URL url = new URL(uri);
            HttpURLConnection  urlConnection = (HttpURLConnection) (url.openConnection());
            urlConnection.setRequestMethod("GET");

            // For an error status, getInputStream throws and the catch leaves downloaded false.
            InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());

            String jsonString = Functions.convertStreamToString(inputStream);
            JSONObject allObject = new JSONObject(jsonString);
            // If "result" is absent or not an array, this throws and the task reports false.
            JSONArray allArray = allObject.getJSONArray("result");

            String emailUserRank,rankNumberUser,userValue;
            boolean userLogged, userWrittenInRanking;

            // Entry 0 carries the user's flags rather than a ranked user; an empty array or a
            // missing flag throws here.
            userLogged = allArray.getJSONObject(0).getBoolean("logged");
            userWrittenInRanking = allArray.getJSONObject(0).getBoolean("existInList");

            // Logged and listed keeps all three values; logged but not listed keeps only the
            // email; logged out stores empty strings. For example, logged=true with
            // existInList=true and rankNum "3" stores (email, "3", value).
            if(userLogged && userWrittenInRanking)
            {
                //Get user data when he's logged and existing in ranking
                emailUserRank = allArray.getJSONObject(0).getString("email");
                rankNumberUser = allArray.getJSONObject(0).getString("rankNum");
                userValue = allArray.getJSONObject(0).getString("rank_value");

            }else if(userLogged)
            {
                //Get user data when he's logged and not existing in ranking
                emailUserRank = allArray.getJSONObject(0).getString("email");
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
            // The flags are stored next to the strings, so the row records which case applied.
            long idUserInserted = dbHelperUser.insertUserRankInfos("USER_YEAR",emailUserRank,rankNumberUser,userValue,userLogged,userWrittenInRanking);
            dbHelperUser.close();
            // Only success is logged here; a -1 id produces no output and does not stop the
            // download.
            if(idUserInserted!=-1)
            {
                System.out.println("User data inserted with success");
            }

            // Starts at 1 to pass over the status entry; each remaining entry is one ranked user.
            for(int i=1; i<allArray.length(); i++)
            {
                byte[] profilePictureGlobal;

                String email = allArray.getJSONObject(i).get("email").toString();
                String nickName = allArray.getJSONObject(i).get("nick_name").toString();
                String name = allArray.getJSONObject(i).get("name").toString();
                String rankValue = allArray.getJSONObject(i).get("rank_value").toString();

                // The Base64 text is decoded to bytes; malformed input throws and ends the loop in
                // the catch.
                profilePictureGlobal = Base64.decode(allArray.getJSONObject(i).get("profile_picture").toString(), Base64.DEFAULT);

                // Only the exact text "Female" in the "male" field sets isFemale; anything else is
                // false.
                Boolean isFemale = allArray.getJSONObject(i).get("male").toString().equals("Female");

                // The row id is not checked, so a rejected insert goes unnoticed; a non-numeric
                // rank_value throws from Float.parseFloat before the insert.
                dbHelperUser.insertUsers("TABLE_YEAR",nickName,name,email,profilePictureGlobal,Float.parseFloat(rankValue),isFemale);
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
        // Runs on the UI thread after the background work ends, so the callback may update views.
        super.onPostExecute(aVoid);

        //Notify whether the ranking was downloaded
        interfaceYearRanking.YearRankingDownloaded(downloaded);
    }


}
