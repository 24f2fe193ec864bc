/*
 * Shows the first statement passed in by the launching Intent and records its acceptance before
 * moving on to MainActivity. onCreate unpacks the list, initializeViews binds the widgets and then
 * calls setUpView, which fills them and wires the buttons. acceptStatement saves a preference flag
 * keyed by the message id, starts MainActivity and closes this screen.
 */
package pl.nordenex.bookshelf.utils.statement;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

import pl.nordenex.bookshelf.MainActivity;
import pl.nordenex.bookshelf.R;

public class StatementActivity extends AppCompatActivity {

    private TextView tvTitle;
    private TextView tvMessage;
    private CheckBox checkBox;
    private Button buttonStart;
    private Button buttonAction;

    private ArrayList<DataStatement> arrayList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_statement);

        // The launcher must put a Bundle under "bundle" holding a serializable list under
        // "arraylist". Only index 0 is ever read, so that list must not be empty.
        Bundle extras = getIntent().getBundleExtra("bundle");
        arrayList = (ArrayList) extras.getSerializable("arraylist");

        initializeViews();
    }

    private void initializeViews() {
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvMessage = (TextView) findViewById(R.id.tvMessage);
        checkBox = (CheckBox) findViewById(R.id.checkBox);
        buttonStart = (Button) findViewById(R.id.buttonStart);
        buttonAction = (Button) findViewById(R.id.bAction);

        // setUpView must run after every findViewById above, since it uses all five views.
        setUpView();

    }

    private void setUpView() {

        final DataStatement dataStatement = arrayList.get(0);

        tvTitle.setText(dataStatement.getTitle());
        // The message is rendered as HTML, so tags in the server text become formatting.
        tvMessage.setText(Html.fromHtml(dataStatement.getMessage()));

        if (dataStatement.isCheckBox()) {
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setText(dataStatement.getCheckBoxText());
        } else
            checkBox.setVisibility(View.GONE);

        if (dataStatement.isButtonAction()) {
            buttonAction.setText(dataStatement.getButtonActionText());

            buttonAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The stored target is parsed as a URI and opened with ACTION_VIEW, so the
                    // system picks the handler.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(dataStatement.getButtonAction_Action()));
                    startActivity(intent);
                }
            });
        } else
            buttonAction.setVisibility(View.GONE);

        buttonStart.setOnClickListener(view -> {

            // When a checkbox is shown it gates acceptance: if it is unchecked, a Snackbar appears
            // and the screen stays open.
            if (dataStatement.isCheckBox()) {
                if (checkBox.isChecked()) {
                    acceptStatement();
                } else {
                    Snackbar.make(
                            findViewById(R.id.container),
                            getResources().getString(R.string.activity_statemant_snack_bar_checkbox_msg),
                            Snackbar.LENGTH_LONG).show();
                }
            } else {
                acceptStatement();
            }

        });
    }

    private void acceptStatement() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // The message id is the preference key, so each statement gets its own accepted flag.
        settings.edit().putBoolean(arrayList.get(0).getMessageID(), true).apply();

        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // finish removes this screen, so Back from MainActivity does not return to it.
        finish();
    }
}
