/*
 * Shows a fixed list of three add-contact options, each row an icon, a title and a summary, and
 * opens a screen when a row is tapped. The constructor only takes the hosting Activity and its
 * inflater. onFinishInflate then fills mOptionsList, attaches OptionsAdapter and
 * OptionsClickListener to the inflated ListView and titles the header. The adapter and the
 * listener both read mOptionsList by position, so a row's index in that list links what is drawn
 * to the item whose action runs.
 */
package com.gardelix.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gardelix.android.R;

import java.util.ArrayList;
import java.util.List;

public class AddContactsView extends LinearLayout {

    private ListView mListView;
    private final LayoutInflater mInflater;
    private final Activity mActivity;
    /* Item Adapter */
    private OptionsAdapter mOptionsAdapter = new OptionsAdapter();
    /* Items to display in list */
    private final List<Item> mOptionsList = new ArrayList<Item>();
    /* Listener triggered when clicking on an item in the list */
    private final AdapterView.OnItemClickListener mClickListener = new OptionsClickListener();

    public AddContactsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The cast requires this view to be inflated with an Activity context; any other Context
        // throws ClassCastException here.
        mActivity = (Activity) context;
        mInflater = mActivity.getLayoutInflater();
    }

    /**
     * Called when the layout has finished loading
     *
     */
    @Override
    protected void onFinishInflate() {
        /*
         * Construction des données de l'adapter
         */
        mOptionsList.add(new Item(R.drawable.ic_addcontacts_add_friend, "Add Friend", "Add friend using their LiveProfile PIN, phone, number, or e-mail address."));
        // List order is row order: Add Friend is at position 0, the address book at 1 and Facebook
        // at 2, and these are the positions the click listener receives.
        mOptionsList.add(new Item(R.drawable.ic_addcontacts_scan_addressbook, "Scan my address book", "Search your phone contacts to see who is already using LiveProfile."));
        mOptionsList.add(new Item(R.drawable.ic_addcontacts_find_facebook_friends, "Find Facebook friends", "Search your Facebook friends to see who is already using LiveProfile."));
        // Child views such as categorylist and header exist only once inflation has finished,
        // which is why the wiring happens here rather than in the constructor.
        mListView = (ListView) findViewById(R.id.categorylist);
        mListView.setAdapter(mOptionsAdapter);
        mListView.setOnItemClickListener(mClickListener);
        // On retire le séparateur de la liste
        mListView.setDivider(null);
        mListView.setDividerHeight(0);
        // The header is cast to NavigationHeaderBar, so the layout must place that type under
        // R.id.header.
        final NavigationHeaderBar hdr = (NavigationHeaderBar) findViewById(R.id.header);
        hdr.setTitle("Add Friends");
    }

    /**
     * Classe interne permettant de gérer les éléments de la liste
     *
     */
    private class Item {

        /*
         * Icône de l'élément
         */
        private int icon;
        /*
         * Titre
         */
        private String title;
        /*
         * Description
         */
        private String summary;

        /*
         * Constructeur d'un item
         */
        public Item(int icon, String title, String summary) {
            // The adapter and the listener read these fields directly, and icon also serves as the
            // row's action key in onItemClick.
            this.icon = icon;
            this.title = title;
            this.summary = summary;
        }
    }

    /**
     * Permet d'afficher les données spécifiées dans le layout de l'item
     *
     */
    private class OptionsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mOptionsList.size();
        }

        @Override
        public Object getItem(int position) {
            return mOptionsList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position itself is used as the row id.
            return position;

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            View v = convertView;
            // A null convertView means there is no row to recycle, so one is inflated and its
            // three child views are cached in a ViewHolder tag; later reuses then skip
            // findViewById.
            if (v == null) {
                v = mInflater.inflate(R.layout.add_contacts_item, null);
                holder = new ViewHolder();
                holder.icon = (ImageView) v.findViewById(R.id.addcontactsview_icon);
                holder.title = (TextView) v.findViewById(R.id.addcontactsview_title);
                holder.summary = (TextView) v.findViewById(R.id.addcontactsview_summary);
                v.setTag(holder);
            } else {
                // A recycled row already carries its holder, so only its contents are rebound
                // below.
                holder = (ViewHolder) v.getTag();
            }
            // The position indexes mOptionsList directly; for example, position 1 binds the
            // address-book icon, title and summary.
            Item option = mOptionsList.get(position);
            holder.icon.setImageResource(option.icon);
            holder.title.setText(option.title);
            holder.summary.setText(option.summary);
            return v;
        }

        class ViewHolder {

            ImageView icon;
            TextView title;
            TextView summary;
        }
    }

    /**
     * Classe permettant d'intercepter l'action d'un clic sur l'un des items de
     * la liste principale
     *
     */
    private class OptionsClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // The tapped position maps back to the same Item the adapter drew at that index.
            final Item item = mOptionsList.get(position);
            Intent intent;

            // The action is chosen by the item's icon resource id rather than by its position.
            // Reordering mOptionsList therefore does not change which screen a row opens, but two
            // rows sharing an icon would open the same screen.
            switch (item.icon) {

                case R.drawable.ic_addcontacts_add_friend:
                    intent = new Intent(mActivity, AddContactsByUserInputActivity.class);
                    // The extra's key and value are the target activity's own constants.
                    intent.putExtra(AddContactsByUserInputActivity.INPUT_TYPE, AddContactsByUserInputActivity.INPUT_TYPE_ADD_FRIEND);
                    mActivity.startActivity(intent);
                    break;

                case R.drawable.ic_addcontacts_find_facebook_friends:
                    intent = new Intent(mActivity, AddContactsByUserInputActivity.class);
                    intent.putExtra(AddContactsByUserInputActivity.INPUT_TYPE, AddContactsByUserInputActivity.INPUT_TYPE_FACEBOOK);
                    mActivity.startActivity(intent);
                    break;

                case R.drawable.ic_addcontacts_find_twitter_friends:
                    intent = new Intent(mActivity, AddContactsByUserInputActivity.class);
                    intent.putExtra(AddContactsByUserInputActivity.INPUT_TYPE, AddContactsByUserInputActivity.INPUT_TYPE_TWITTER);
                    mActivity.startActivity(intent);
                    break;

                case R.drawable.ic_addcontacts_scan_addressbook:
                    intent = new Intent(mActivity, InviteFriendsByUserInputActivity.class);
                    // The address-book row opens a different activity, with that activity's mode.
                    intent.putExtra(InviteFriendsByUserInputActivity.INPUT_TYPE, InviteFriendsByUserInputActivity.INPUT_TYPE_ADDRESSBOOK);
                    mActivity.startActivity(intent);
                    break;

                // An icon not listed in these cases leaves the click with no effect.
                default:
                    break;

            }

        }
    }
}
