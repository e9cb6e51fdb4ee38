/*
 * Host stand-in: the messaging app's profile screen of a user (name, phone, username). Plain,
 * written from this project's callers.
 */
package org.telegram.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.R;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;

/**
 * Looks up the user from the user_id argument, titles the bar with its name and adds phone (+) and
 * username (@) rows only when set; the back item (-1) closes the screen.
 */
public class ProfileActivity extends BaseFragment {

    public ProfileActivity(Bundle args) {
        super(args);
    }

    @Override
    public View createView(Context context) {
        TLRPC.User user = getMessagesController().getUser(arguments.getLong("user_id"));
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setTitle(UserObject.getUserName(user));
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                if (id == -1) {
                    finishFragment();
                }
            }
        });
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        if (user != null) {
            for (String line : new String[]{user.phone == null ? null : "+" + user.phone, user.username == null ? null : "@" + user.username}) {
                if (!TextUtils.isEmpty(line)) {
                    TextView row = new TextView(context);
                    row.setTextSize(16);
                    row.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(12), AndroidUtilities.dp(16), AndroidUtilities.dp(12));
                    row.setText(line);
                    layout.addView(row);
                }
            }
        }
        fragmentView = layout;
        return fragmentView;
    }
}
