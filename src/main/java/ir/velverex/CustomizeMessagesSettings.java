/*
 * Provides the settings screen where the user turns on and drags into order a list of
 * message-related entries, shown by their labels. It builds the same layout as the menu settings
 * screen: an action bar with back, up/down and restore items over a RecyclerListView driven by a
 * movable list adapter, with dragging handled by ItemTouchHelper. The enable and order lists come
 * from bellaFen's message getters. They are written back through saveMessageEnableAndOrders, which
 * the adapter receives as its change callback and which runs again when the fragment is destroyed.
 */
package ir.velverex;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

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

public class CustomizeMessagesSettings extends BaseFragment {
  private RecyclerListView listView;
  private BellaFenMovableListAdapter listAdapter;
  /**
   * Kept in a field so the click handler can update this item's Up/Down description after a
   * toggle.
   */
  private ActionBarMenuItem upDown;

  @Override
  public boolean onFragmentCreate() {
    super.onFragmentCreate();
    return true;
  }

  @Override
  public void onFragmentDestroy() {
    super.onFragmentDestroy();
    // Stores the message enable and order lists when the screen closes, so the last edits are
    // kept.
    bellaFen.saveMessageEnableAndOrders();
  }

  @Override
  public View createView(Context context) {
    actionBar.setBackButtonImage(R.drawable.ic_ab_back);
    actionBar.setTitle(LocaleController.getString(R.string.MessageSetting));

    if (AndroidUtilities.isTablet()) {
      actionBar.setOccupyStatusBar(false);
    }
    actionBar.setAllowOverlayTitle(true);
    actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
      @Override
      public void onItemClick(int id) {
        if (id == -1) {
          finishFragment();
          return;
        }
        if (id == 0) {
          // Restore default resets and saves only the message lists, then redraws the rows to show
          // the defaults.
          bellaFen.resetMessageEnableAndOrders();
          bellaFen.saveMessageEnableAndOrders();
          listAdapter.notifyDataSetChanged();
          return;
        }
        if (id == 1) {
          // Toggles the same bellaFen.upDownButton key as the menu settings screen, so the setting
          // is shared by both screens; the description and rows are refreshed right after.
          int key = bellaFen.upDownButton;
          bellaFen.toggleOption(key);
          bellaFen.setDescription(upDown, bellaFen.getOption(key), new CharSequence[]{LocaleController.getString("Up", R.string.Up), LocaleController.getString("Down", R.string.Down)});
          listAdapter.notifyDataSetChanged();
        }
      }
    });

    ActionBarMenu menu = actionBar.createMenu();
    // The description is set from the current key value, so the item shows Up or Down correctly
    // before any tap.
    upDown = menu.addItemWithWidth(1, R.drawable.ic_arrow_drop_down, AndroidUtilities.dp(56));
    bellaFen.setDescription(upDown, bellaFen.getOption(bellaFen.upDownButton), new CharSequence[]{LocaleController.getString("Up", R.string.Up), LocaleController.getString("Down", R.string.Down)});
    bellaFen.setDescription(menu.addItemWithWidth(0, R.drawable.ic_againinline, AndroidUtilities.dp(56)), LocaleController.getString("RestoreDefault", R.string.RestoreDefault), new CharSequence[0]);

    // Labels are listed inline, and the adapter pairs them by index with the message enable and
    // order lists, so an entry's position here must match its index in those lists. The lambda
    // reads listView, which is assigned further down, so it works only after the view exists.
    listAdapter = new BellaFenMovableListAdapter(context, new String[]{
      LocaleController.getString("Sender", R.string.Sender),
      LocaleController.getString("ForwardedName", R.string.ForwardedName),
      LocaleController.getString("IsSeen", R.string.IsSeen),
      LocaleController.getString("IsEditedMessage", R.string.IsEditedMessage),
      LocaleController.getString("IsNotPlayed", R.string.IsNotPlayed),
      LocaleController.getString("MessageOrFileType", R.string.MessageOrFileType),
      LocaleController.getString("MusicInfo2", R.string.MusicInfo2),
      LocaleController.getString("Caption", R.string.Caption),
      LocaleController.getString("SeensCount", R.string.SeensCount),
      LocaleController.getString("Duration", R.string.Duration),
      LocaleController.getString("FileSize", R.string.FileSize),
      LocaleController.getString("IsDownloaded", R.string.IsDownloaded),
      LocaleController.getString("Time", R.string.Time),
      LocaleController.getString("inReply", R.string.inReply),
      LocaleController.getString("inReplyInformation", R.string.inReplyInformation),
      LocaleController.getString("LinkPreview", R.string.LinkPreview),
      LocaleController.getString("IsPlaying", R.string.IsPlaying),
      LocaleController.getString("Reaction", R.string.Reaction),
      LocaleController.getString(R.string.subTranscribeButton),
    }, bellaFen.getMessageEnable(), bellaFen.getMessageOrders(), pos -> {
      return listView.findViewHolderForAdapterPosition(pos).itemView;
    }, bellaFen::saveMessageEnableAndOrders);

    fragmentView = new FrameLayout(context);
    fragmentView.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray));
    FrameLayout frameLayout = (FrameLayout) fragmentView;

    listView = new RecyclerListView(context);
    BellaFenMovableListAdapter.applyRoundedContainer(listView);
    listView.setVerticalScrollBarEnabled(false);
    listView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
    actionBar.setAdaptiveBackground(listView);

    frameLayout.addView(listView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.LEFT | Gravity.TOP));
    listView.setAdapter(listAdapter);

    // Drag up and down only; the zero swipe flags disable swiping, so onSwiped does nothing.
    ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {

      @Override
      public boolean onMove(RecyclerView view, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // Both adapter positions go to the adapter, which performs the reorder; returning true
        // marks the move as accepted.
        listAdapter.move(source.getAdapterPosition(), target.getAdapterPosition(), false);
        return true;
      }

      @Override
      public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
      }
    });
    itemTouchHelper.attachToRecyclerView(listView);
    // Added last so the action bar draws above the list inside the FrameLayout.
    frameLayout.addView(actionBar);

    return fragmentView;
  }
}
