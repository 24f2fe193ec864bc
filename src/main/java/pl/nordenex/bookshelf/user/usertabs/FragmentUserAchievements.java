/*
 * Shows the user's achievements as a three-column grid. onCreateView inflates the layout, sets up
 * the RecyclerView and starts LoadAchievements. That task builds a fixed list of four DataTemplate
 * entries off the main thread and then attaches an AdapterUserAchievements to the grid in
 * onPostExecute.
 */
package pl.nordenex.bookshelf.user.usertabs;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import pl.nordenex.bookshelf.R;
import pl.nordenex.bookshelf.user.usertabs.adapters.AdapterUserAchievements;
import pl.nordenex.bookshelf.utils.DataTemplate;

public class FragmentUserAchievements extends Fragment {

    private View view;
    private Context context;
    private RecyclerView rvAchievements;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_achievements_main_layout, container, false);
        initializeViews();
        context = view.getContext();

        // The task is started after context has been assigned, so the adapter built in
        // onPostExecute receives the view's context.
        new LoadAchievements().execute();
        return view;
    }

    private void initializeViews() {
        rvAchievements = view.findViewById(R.id.rvAchievements);
        rvAchievements.setLayoutManager(new GridLayoutManager(context, 3));

    }

    /**
     * The list is created in doInBackground and only read in onPostExecute, which runs on the main
     * thread after the background step ends, so the adapter gets the complete list of four
     * entries.
     */
    class LoadAchievements extends AsyncTask<Void, Void, Void> {

        ArrayList<DataTemplate> arrayList;

        @Override
        protected Void doInBackground(Void... voids) {

            arrayList = new ArrayList<>();
            arrayList.add(new DataTemplate(1, "Społecznik" + " poziom: "));
            arrayList.add(new DataTemplate(3, "Współtwórca" + " poziom: "));
            arrayList.add(new DataTemplate(0, "Przeczytaj 50 książek w ciągu roku"));
            arrayList.add(new DataTemplate(7, "Aktywny user: "));

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            AdapterUserAchievements adapterUsers = new AdapterUserAchievements(arrayList, context);
            rvAchievements.setAdapter(adapterUsers);
        }
    }


}
