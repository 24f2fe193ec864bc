/*
 * Shows the details of one statistic chosen in the stats list, using the intent extras put in by
 * the card click handler. The dark theme is applied if enabled and the layout is set. Then the
 * year header, content, title and description are filled in, and the int type decides how much of
 * the expandable book section appears. Pressing the home arrow finishes with the reverse
 * shared-element transition.
 */
package pl.nordenex.bookshelf.stats.object;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.util.Objects;

import net.cachapa.expandablelayout.ExpandableLayout;

import pl.nordenex.bookshelf.R;
import pl.nordenex.bookshelf.utils.themes.ThemeHelper;

public class ActivityDialogStatsAll extends AppCompatActivity {
    private TextView tvSmallInfo, content, tvTitle, tvLittleDesc, tvDetails, tvBookTitle, tvBookAuthor;
    private String mContent, mLittleDesc, mSmallInfo, mTitle, bookAuthor, mSelectedYearText;
    private ExpandableLayout expandableLayout;
    private int type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setTheme has to run before super.onCreate and setContentView so the views are inflated
        // with the dark style.
        if (ThemeHelper.isDarkThemeEnabled(this)) {
            setTheme(R.style.AppThemeDark);
        }


        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_dialog_stats_details);
        // requireNonNull makes a missing action bar or missing extras fail at once with
        // NullPointerException.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        mContent = Objects.requireNonNull(getIntent().getExtras()).getString("content");
        mLittleDesc = Objects.requireNonNull(getIntent().getExtras()).getString("description");
        mSmallInfo = Objects.requireNonNull(getIntent().getExtras()).getString("details");
        mTitle = Objects.requireNonNull(getIntent().getExtras()).getString("title");
        bookAuthor = Objects.requireNonNull(getIntent().getExtras()).getString("author");
        mSelectedYearText = Objects.requireNonNull(getIntent().getExtras()).getString("selectedYearText");

        // getInt returns 0 when the "type" key is absent, which leads to the collapsed branch
        // below.
        type = Objects.requireNonNull(getIntent().getExtras()).getInt("type");

        tvSmallInfo = findViewById(R.id.tvSmallInfo);
        content = findViewById(R.id.tvContent);
        tvTitle = findViewById(R.id.tvTitle);
        tvLittleDesc = findViewById(R.id.tvLittleDesc);
        tvDetails = findViewById(R.id.tvDetails);
        tvBookTitle = findViewById(R.id.tvBook);
        tvBookAuthor = findViewById(R.id.tvBookAuthor);

//ustawiam roczne dane
        tvSmallInfo.setText(mSelectedYearText);
        content.setText(mContent);
        tvTitle.setText(mTitle);
        tvLittleDesc.setText(mLittleDesc);

        //expandable ustawiam
        expandableLayout = findViewById(R.id.ExpandableLayout);

        // Type 2 expands the section with both book title and author. Type 1 expands it with the
        // title only and hides the author view and both heading views. Any other value, including
        // 0, keeps it collapsed. The book title view is filled from the "details" extra.
        if (type == 2) {
            expandableLayout.expand();
            tvBookTitle.setText(mSmallInfo);
            tvBookAuthor.setText(bookAuthor);
        } else if (type == 1) {
            expandableLayout.expand();
            tvBookAuthor.setVisibility(View.GONE);
            tvBookTitle.setText(mSmallInfo);
            findViewById(R.id.tvTitleHead).setVisibility(View.GONE);
            findViewById(R.id.tvAuthorHead).setVisibility(View.GONE);
        } else {
            expandableLayout.collapse();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // supportFinishAfterTransition plays the shared-element return animation before
                // the activity closes.
                supportFinishAfterTransition();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
