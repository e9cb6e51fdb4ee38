/*
 * Host stand-in: the messaging app's contacts list, used as a contact picker with a delegate.
 * Plain, written from this project's callers.
 */
package org.telegram.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ContactsController;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.messenger.R;

public class ContactsActivity extends BaseFragment {

    public interface ContactsActivityDelegate {
        void didSelectContact(TLRPC.User user, String param, ContactsActivity activity);
    }

    private ContactsActivityDelegate delegate;

    public ContactsActivity(Bundle args) {
        super(args);
    }

    public void setCurrentAccount(int account) {
        currentAccount = account;
    }

    public void setDelegate(ContactsActivityDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public View createView(Context context) {
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setTitle("Contacts");
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                if (id == -1) {
                    finishFragment();
                }
            }
        });
        // Each contact becomes a plain text row with only the user's name, set in a ScrollView.
        // The app's real contacts screen is a recycled list with avatars, status lines, letter
        // sections and search.
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        for (TLRPC.TL_contact contact : ContactsController.getInstance(currentAccount).getContacts()) {
            TLRPC.User user = getMessagesController().getUser(contact.user_id);
            if (user == null) {
                continue;
            }
            TextView row = new TextView(context);
            row.setTextSize(16);
            row.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
            row.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(12), AndroidUtilities.dp(16), AndroidUtilities.dp(12));
            row.setText(UserObject.getUserName(user));
            row.setOnClickListener(v -> {
                if (delegate != null) {
                    delegate.didSelectContact(user, null, this);
                }
                if (delegate != null || arguments != null && arguments.getBoolean("destroyAfterSelect")) {
                    finishFragment();
                }
            });
            list.addView(row);
        }
        ScrollView scroll = new ScrollView(context);
        scroll.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        scroll.addView(list);
        fragmentView = scroll;
        return fragmentView;
    }
}
