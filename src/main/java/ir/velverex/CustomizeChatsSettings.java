/*
 * Lets the user choose which parts of a chat list cell are shown and in what order. A
 * BellaFenMovableListAdapter holds ten labelled rows, seeded from bellaFen's enable and order
 * values. An ItemTouchHelper lets rows be dragged vertically, and the adapter saves through
 * bellaFen.saveChatEnableAndOrders. The action bar offers a restore-defaults button and an up/down
 * option toggle. The values are saved once more when the fragment is destroyed.
 */
package ir.velverex;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.bellaFen;
import ir.velverex.Adapter.BellaFenMovableListAdapter;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.ActionBarMenu;
import org.telegram.ui.ActionBar.ActionBarMenuItem;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.RecyclerListView;

public class CustomizeChatsSettings extends BaseFragment {
    private RecyclerListView listView;
    private BellaFenMovableListAdapter listAdapter;
    private ActionBarMenuItem upDown;

    @Override
    public boolean onFragmentCreate() {
        super.onFragmentCreate();
        return true;
    }

    @Override
    public void onFragmentDestroy() {
        super.onFragmentDestroy();
        // Saves again on exit, so the last state is stored even if no adapter callback ran.
        bellaFen.saveChatEnableAndOrders();
    }

    @Override
    public View createView(Context context) {
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setTitle(LocaleController.getString(R.string.ChatSetting));

        if (AndroidUtilities.isTablet())
            actionBar.setOccupyStatusBar(false);

        actionBar.setAllowOverlayTitle(true);
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                if (id == -1)
                    finishFragment();
                else if (id == 0) {
                    // Restores default enable and order values, saves them at once and redraws
                    // every row to show them.
                    bellaFen.resetChatEnableAndOrders();
                    bellaFen.saveChatEnableAndOrders();
                    listAdapter.notifyDataSetChanged();
                } else if (id == 1) {
                    // Flips the upDownButton option, updates the button's accessibility
                    // description between the Up and Down labels, and rebinds the rows so they
                    // reflect the new option.
                    int key = bellaFen.upDownButton;
                    bellaFen.toggleOption(key);
                    bellaFen.setDescription(upDown, bellaFen.getOption(key),
                            LocaleController.getString("Up", R.string.Up),
                            LocaleController.getString("Down", R.string.Down));
                    listAdapter.notifyDataSetChanged();
                }
            }
        });

        ActionBarMenu menu = actionBar.createMenu();
        upDown = menu.addItemWithWidth(1, R.drawable.ic_arrow_drop_down, AndroidUtilities.dp(56));
        // Sets the initial description from the stored option, using the same Up/Down labels as
        // the click handler.
        bellaFen.setDescription(upDown, bellaFen.getOption(bellaFen.upDownButton),
                LocaleController.getString("Up", R.string.Up),
                LocaleController.getString("Down", R.string.Down));
        bellaFen.setDescription(menu.addItemWithWidth(0, R.drawable.ic_againinline, AndroidUtilities.dp(56)),
                LocaleController.getString("RestoreDefault", R.string.RestoreDefault));

        // The label order must match the positions in the enable and order data. The view lookup
        // resolves the on-screen row for an adapter position through listView.
        listAdapter = new BellaFenMovableListAdapter(context,
                new String[]{
                        LocaleController.getString(R.string.ChatTitle),
                        LocaleController.getString(R.string.NewMessageCount),
                        LocaleController.getString(R.string.NewMessageMentionCount),
                        LocaleController.getString(R.string.IsPrivateOrVerified),
                        LocaleController.getString(R.string.ChatTypeOrLastSeen),
                        LocaleController.getString(R.string.LastMessage),
                        LocaleController.getString(R.string.MessageStatus),
                        LocaleController.getString(R.string.Time),
                        LocaleController.getString(R.string.Reaction),
                        LocaleController.getString(R.string.IsPinned)
                },
                bellaFen.getChatEnable(), bellaFen.getChatOrders(),
                index -> listView.findViewHolderForAdapterPosition(index).itemView,
                bellaFen::saveChatEnableAndOrders);

        fragmentView = new FrameLayout(context);
        fragmentView.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray));
        FrameLayout frameLayout = (FrameLayout) fragmentView;

        BellaFenMovableListAdapter.applyRoundedContainer(listView = new RecyclerListView(context));
        listView.setVerticalScrollBarEnabled(false);
        listView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        actionBar.setAdaptiveBackground(listView);
        frameLayout.addView(listView, LayoutHelper.createFrame(-1, -1, Gravity.TOP | Gravity.LEFT));
        listView.setAdapter(listAdapter);
        // Drag directions are up and down only, and the swipe flag is 0, so onSwiped is never
        // triggered.
        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                // Returning true tells the ItemTouchHelper that the move was applied, so dragging
                // continues from the target position.
                listAdapter.move(viewHolder.getAdapterPosition(), target.getAdapterPosition(), false);
                return true;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
            }
        }).attachToRecyclerView(listView);

        frameLayout.addView(actionBar);
        return fragmentView;
    }
}
