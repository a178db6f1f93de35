package com.gardelix.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardelix.android.LiveProfile;
import com.gardelix.android.R;
import com.gardelix.android.service.GroupJoinCallback;
import com.gardelix.android.service.GroupManager;
import com.gardelix.android.service.GroupSearchCallback;
import com.gardelix.android.util.JidUtils;
import com.gardelix.android.xmpp.GroupResult;

/**
 * Looks up a group by its eight-character code and joins it, or leads to group creation from the
 * header's CREATE button.
 */
public class JoinGroupActivity extends Activity implements TextWatcher,
        OnClickListener, GroupSearchCallback, GroupJoinCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.join_group_activity);
        header = (NavigationHeaderBar) findViewById(R.id.header);
        rightButton = header.getRightButton();
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setText(getString(R.string.CREATE));
        rightButton.setOnClickListener(this);
        searchField = (EditText) findViewById(R.id.searchtext);
        searchField.addTextChangedListener(this);
        resultContainer = (LinearLayout) findViewById(R.id.searchresultcontainer);
        photoView = (ImageView) findViewById(R.id.contactlistphoto);
        nameView = (TextView) findViewById(R.id.contactlistpseudo);
        messageView = (TextView) findViewById(R.id.contactlistmsgperso);
        joinButton = (Button) findViewById(R.id.contactlistbutton);
        joinButton.setText(getString(R.string.JOIN));
        joinButton.setOnClickListener(this);
        joinButton.setVisibility(View.VISIBLE);
        TextView title = (TextView) header.setCenterLayout(
                R.layout.navigation_header_text).inflate();
        title.setText(getString(R.string.FindGroups));
        BitmapDrawable backgroundImage = new BitmapDrawable(
                BitmapFactory.decodeResource(getResources(),
                        R.drawable.striped_background));
        backgroundImage.setTileModeX(Shader.TileMode.REPEAT);
        findViewById(R.id.joingroupactivity).setBackgroundDrawable(
                backgroundImage);

        LiveProfile app = (LiveProfile) getApplication();
        groupManager = app.getService().getConnection().getGroupManager();
    }

    /**
     * Called with the group result; the UI is updated on the UI thread.
     */
    @Override
    public void onGroupFound(GroupResult group) {
        // Search and join callbacks may arrive off the UI thread, so all view updates are posted
        // to it.
        runOnUiThread(new GroupFoundRunnable(this, group));
    }

    /**
     * Called when the group could not be found; the UI is updated on the UI
     * thread.
     */
    @Override
    public void onGroupNotFound() {
        runOnUiThread(new GroupNotFoundRunnable(this));
    }

    /**
     * Handles clicks on the join button and the create button in the header.
     * 
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View view) {
        if (view == joinButton) {
            // Uses the last trimmed text from afterTextChanged; searchText stays null until the
            // field has been edited.
            groupManager.joinGroup(
                    JidUtils.buildJid(searchText,
                            "groups.messenger.example"),
                    this);
        } else if (view == rightButton) {
            // The activity finishes before EditGroupActivity starts so this screen is not left on
            // the back stack.
            finish();
            hideKeyboard();
            startActivity(new Intent(this, EditGroupActivity.class));
        }
    }
    /**
     * These callbacks are part of the TextWatcher interface. Once the trimmed
     * search text has 8 characters, a request is sent to the group manager.
     * 
     * @see
     * android.text.TextWatcher#beforeTextChanged(java.lang.CharSequence, int,
     * int, int)
     * @see android.text.TextWatcher#onTextChanged(java.lang.CharSequence, int,
     * int, int)
     * @see android.text.TextWatcher#afterTextChanged(android.text.Editable)
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
        // do nothing.
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // do nothing.
    }

    @Override
    public void afterTextChanged(Editable s) {
        searchText = searchField.getText().toString().trim();
        // Only exactly eight characters triggers a search; any edit that leaves eight characters
        // sends it again.
        if (searchText.length() == 8) {
            groupManager.searchGroup(
                    JidUtils.buildJid(searchText,
                            "groups.messenger.example"),
                    this);
        }
    }

    /**
     * This callback is triggered if joining the group succeeded.
     */
    @Override
    public void onJoinSuccess() {
        runOnUiThread(new JoinSuccessRunnable(this));
    }

    /**
     * This callback is used to acknowledge failure in joining a group.
     */
    @Override
    public void onJoinFailure() {
        runOnUiThread(new JoinFailureRunnable(this));
    }

    final void hideKeyboard() {
        InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
    }

    private NavigationHeaderBar header;
    private Button rightButton;

    private EditText searchField;
    LinearLayout resultContainer;
    ImageView photoView;
    TextView nameView;
    TextView messageView;
    private Button joinButton;
    private GroupManager groupManager;

    // last trimmed search text, used to build the group JID when JOIN is
    // clicked.
    String searchText = null;
}
