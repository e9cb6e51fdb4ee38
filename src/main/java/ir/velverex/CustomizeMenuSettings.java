/*
 * Provides a settings screen where the user turns on and drags into order the groups of chat
 * message menu actions, plus a static helper that applies that choice to a menu being built. The
 * screen shows the labels in items through a movable list adapter. The adapter is backed by the
 * enable and order lists from bellaFen and is given the save method as a callback; the lists are
 * also saved on reset and when the fragment is destroyed. orderMenu reads the same two lists and
 * rebuilds three parallel lists of option ids, titles and icons in place. It uses the options
 * table to map each group index to the option ids that group covers.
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

import java.util.ArrayList;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.ActionBarMenu;
import org.telegram.ui.ActionBar.ActionBarMenuItem;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.ChatActivity;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.RecyclerListView;

public class CustomizeMenuSettings extends BaseFragment {
  private RecyclerListView listView;
  private BellaFenMovableListAdapter listAdapter;
  private ActionBarMenuItem upDown;

  /**
   * Labels shown in the list, one per menu group. Index k here, index k of the options table and
   * index k of the enable list all refer to the same group, so adding, removing or moving an entry
   * means changing the options table at the same index. Several actions share one row by joining
   * their labels with commas. The array is built when the fragment instance is constructed, so the
   * labels follow the locale at that moment.
   */
  private final String[] items = new String[]{
    LocaleController.getString("Reaction", R.string.Reaction),
    LocaleController.getString("Retry", R.string.Retry) + ", " +
      LocaleController.getString("CancelSending", R.string.CancelSending),
    LocaleController.getString("Comment", R.string.Comment) + ", " +
    LocaleController.getString("OpenMessage", R.string.OpenMessage) + ", " +
    LocaleController.getString("ViewThread", R.string.ViewThread),
    LocaleController.getString("Reply", R.string.Reply),
    LocaleController.getString("Copy", R.string.Copy) + ", " +
    LocaleController.getString("CopyLink", R.string.CopyLink),
    LocaleController.getString("Forward", R.string.Forward),
    LocaleController.getString("ForwardNoQuote", R.string.ForwardNoQuote),
    LocaleController.getString("multiForward", R.string.multiForward),
    LocaleController.getString("SaveToSavedMessages", R.string.SaveToSavedMessages),
    LocaleController.getString("ForwardHere", R.string.ForwardHere),
    LocaleController.getString("PinMessage", R.string.PinMessage) + ", " +
    LocaleController.getString("UnpinMessage", R.string.UnpinMessage),
    LocaleController.getString("TranslateMessage", R.string.TranslateMessage),
    LocaleController.getString("Edit", R.string.Edit),
    LocaleController.getString("Delete", R.string.Delete),
    LocaleController.getString("ReportChat", R.string.ReportChat) + ", " +
    LocaleController.getString("BlockContact", R.string.BlockContact),
    LocaleController.getString("MarkMessage", R.string.MarkMessage),
    LocaleController.getString("Save", R.string.Save) + ", " +
    LocaleController.getString("ShareFile", R.string.ShareFile),
      LocaleController.getString("Call", R.string.Call),
    LocaleController.getString("otherMenu", R.string.otherMenu),
    LocaleController.getString("MessageScheduleEditTime", R.string.MessageScheduleEditTime) + ", " +
    LocaleController.getString("MessageScheduleSend", R.string.MessageScheduleSend),
    LocaleController.getString(R.string.Show) + " " +
    LocaleController.getString("Sender", R.string.Sender) + ", " +
    LocaleController.getString("ForwardedName", R.string.ForwardedName) + ", " +
    LocaleController.getString("inReply", R.string.inReply),
    LocaleController.getString("BotButtons", R.string.BotButtons) + ", " +
    LocaleController.getString("PollButtons", R.string.PollButtons),
    LocaleController.getString("subInstantView", R.string.subInstantView),
    LocaleController.getString("Links", R.string.Links),
    LocaleController.getString("Download", R.string.Download) + ", " +
    LocaleController.getString("Open", R.string.Open) + ", " +
    LocaleController.getString("inline_video_play", R.string.inline_video_play),
    LocaleController.getString("Select", R.string.Select),
    LocaleController.getString(R.string.subTranscribeButton),
    LocaleController.getString(R.string.AssistantExtractText),
    LocaleController.getString(R.string.AssistantVoiceToText),
    LocaleController.getString(R.string.AssistantDescribeImage),
    LocaleController.getString(R.string.AssistantSummarizeVoice),
    LocaleController.getString(R.string.AssistantAskMessage),
    LocaleController.getString(R.string.AssistantSummarizeText),
  };

  // these should match the order of the items array
  private static final int[][] options = new int[][]{
    {ChatActivity.OPTION_Reaction},
    {0, 24},
    {ChatActivity.OPTION_CommentsCount, ChatActivity.OPTION_OpenMessage, 27},
    {8},
    {3, 22},
    {2},
    {ChatActivity.OPTION_ForwardNoQuote},
    {ChatActivity.OPTION_multiForward},
    {ChatActivity.OPTION_SaveToSavedMessages},
    {ChatActivity.OPTION_ForwardHere},
    {13, 14},
    {29},
    {12},
    {1},
    {23},
    {ChatActivity.OPTION_MarkMessage},
    {4, 11, 7, 10, 6},
    {15, 19, 18, 17, 16},
      {31, 20, 21, 5, 9},
    {102, 100},
    {ChatActivity.OPTION_Show, ChatActivity.OPTION_ForwardedName, ChatActivity.OPTION_inReply, ChatActivity.OPTION_playInReplay},
    {ChatActivity.OPTION_BotButtons, ChatActivity.OPTION_PollButtons, 25, 26, ChatActivity.OPTION_ViaBot, ChatActivity.OPTION_AccDescrQuizExplanation},
    {ChatActivity.OPTION_subInstantView},
    {ChatActivity.OPTION_Links},
    {ChatActivity.OPTION_Download, ChatActivity.OPTION_Open, ChatActivity.OPTION_inline_video_play, ChatActivity.OPTION_seek},
    {ChatActivity.OPTION_Select},
    {ChatActivity.OPTION_TranscribeVoice},
    {ChatActivity.OPTION_ExtractImageText},
    {ChatActivity.OPTION_AssistantVoiceText},
    {ChatActivity.OPTION_AssistantDescribeImage},
    {ChatActivity.OPTION_AssistantSummarizeVoice},
    {ChatActivity.OPTION_AssistantAskMessage},
    {ChatActivity.OPTION_AssistantSummarizeText},
  };

  /**
   * Reorders menu elements based on user-defined order and enabled states.
   *
   * @param options List of menu option IDs
   * @param items   List of menu item titles
   * @param icons   List of menu item icon resources
   *                Nothing changes unless accessibility mode is on and the three lists are non-null
   *                and of the same size.
   *                Elements are removed from the original lists and re-added in the user's preferred order,
   *                filtered by their enabled status; the copy link option is kept only when it is turned on.
   */
  public static void orderMenu(ArrayList options, ArrayList items, ArrayList icons) {
    // Without this option set, the caller's lists keep their own order and contents.
    if (!bellaFen.getOption(bellaFen.bellaFenAccessibility)) {
      return;
    }
    // Mismatched sizes would break the parallel indexing used below, so such input is left fully
    // unchanged rather than partly rebuilt.
    if (options == null || items == null || icons == null || options.size() != items.size() || options.size() != icons.size()) {
      return;
    }
    // Snapshots are taken before the clear calls because the lists are refilled in place, and the
    // snapshots are then the only source for lookups. An element that is not an Integer (or not a
    // CharSequence for titles) makes toArray throw ArrayStoreException.
    Integer[] optionsArray = (Integer[]) options.toArray(new Integer[0]);
    CharSequence[] itemsArray = (CharSequence[]) items.toArray(new CharSequence[0]);
    Integer[] iconsArray = (Integer[]) icons.toArray(new Integer[0]);
    options.clear();
    items.clear();
    icons.clear();
    // order holds, for each list position, the index of the group placed there; enable is indexed
    // by group index, not by position.
    ArrayList<Integer> order = bellaFen.getMenuOrders();
    ArrayList<Boolean> enable = bellaFen.getMenuEnable();
    // Walks every position of the options table. Any input id that falls in no enabled group is
    // dropped from the rebuilt lists.
    for (int i = 0; i < CustomizeMenuSettings.options.length; i++) {
      int id;
      // A position is skipped when the stored order is shorter than the table, holds null, points
      // outside the table or the enable list, or points at a group whose flag is not TRUE (a null
      // flag counts as off). Example: order [5, 1, ...] with enable[5] true and enable[1] false
      // puts group {2} first and leaves out group {0, 24}.
      if (i >= order.size() || order.get(i) == null || (id = order.get(i)) < 0 || id >= CustomizeMenuSettings.options.length || id >= enable.size() || !Boolean.TRUE.equals(enable.get(id))) {
        continue;
      }
      // Ids inside one group keep the table's order, so {3, 22} gives 3 before 22 when both are
      // present. Ids missing from the caller's menu are skipped without error. If a group index
      // repeats in order, its ids are added again.
      for (int option : CustomizeMenuSettings.options[id]) {
        int idx = findIndex(optionsArray, option);
        if (idx != -1) {
          options.add(optionsArray[idx]);
          items.add(itemsArray[idx]);
          icons.add(iconsArray[idx]);
        }
      }
    }
  }

  /**
   * Linear search that returns the first slot holding option. With duplicate ids in the input,
   * only that first copy's title and icon are ever used.
   */
  private static int findIndex(Integer[] array, int option) {
    if (array == null) {
      return -1;
    }
    // copy link is hidden unless enabled
    if (option == 22 && !bellaFen.getOption(bellaFen.CopyLink)) {
      return -1;
    }
    for (int i = 0; i < array.length; i++) {
      Integer element = array[i];
      // The null check comes first because comparing option with element unboxes it, which would
      // throw on a null slot.
      if (element != null && option == element) {
        return i;
      }
    }
    return -1;
  }

  @Override
  public boolean onFragmentCreate() {
    super.onFragmentCreate();
    return true;
  }

  @Override
  public void onFragmentDestroy() {
    super.onFragmentDestroy();
    // Writes the current enable and order lists when the screen closes, so the last edits are
    // stored.
    bellaFen.saveMenuEnableAndOrders();
  }

  @Override
  public View createView(Context context) {
    actionBar.setBackButtonImage(R.drawable.ic_ab_back);
    actionBar.setTitle(LocaleController.getString(R.string.MenuSetting));

    if (AndroidUtilities.isTablet()) {
      actionBar.setOccupyStatusBar(false);
    }
    actionBar.setAllowOverlayTitle(true);
    // Item ids: -1 is the back button; 0 and 1 are the menu items added below with those ids.
    actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
      @Override
      public void onItemClick(int id) {
        if (id == -1) {
          finishFragment();
          return;
        }
        if (id == 0) {
          // The reset is saved at once rather than left to onFragmentDestroy, and the list is then
          // redrawn to show the restored entries.
          bellaFen.resetMenuEnableAndOrders();
          bellaFen.saveMenuEnableAndOrders();
          listAdapter.notifyDataSetChanged();
          return;
        }
        if (id == 1) {
          // This key is bellaFen.upDownButton, the same one the message settings screen toggles.
          // After the toggle, the item's description switches between the Up and Down labels and
          // the rows are redrawn.
          int key = bellaFen.upDownButton;
          bellaFen.toggleOption(key);
          bellaFen.setDescription(upDown, bellaFen.getOption(key), new CharSequence[]{LocaleController.getString("Up", R.string.Up), LocaleController.getString("Down", R.string.Down)});
          listAdapter.notifyDataSetChanged();
        }
      }
    });

    ActionBarMenu menu = actionBar.createMenu();
    // Kept in a field so the click handler can refresh its description after each toggle.
    upDown = menu.addItemWithWidth(1, R.drawable.ic_arrow_drop_down, AndroidUtilities.dp(56));
    bellaFen.setDescription(upDown, bellaFen.getOption(bellaFen.upDownButton), new CharSequence[]{LocaleController.getString("Up", R.string.Up), LocaleController.getString("Down", R.string.Down)});
    bellaFen.setDescription(menu.addItemWithWidth(0, R.drawable.ic_againinline, AndroidUtilities.dp(56)), LocaleController.getString("RestoreDefault", R.string.RestoreDefault), new CharSequence[0]);

    // The adapter gets the labels, the enable and order lists, a function returning the row view
    // at an adapter position, and the save method as a callback. The lambda reads listView, which
    // is assigned only further down, so it works only once the view has been built.
    listAdapter = new BellaFenMovableListAdapter(context, items, bellaFen.getMenuEnable(), bellaFen.getMenuOrders(), pos -> {
      return listView.findViewHolderForAdapterPosition(pos).itemView;
    }, bellaFen::saveMenuEnableAndOrders);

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

    // Rows can be dragged up and down. The zero swipe flags turn swiping off, which is why
    // onSwiped is empty.
    ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {

      @Override
      public boolean onMove(RecyclerView view, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // Each drag step passes both adapter positions to the adapter, which does the reordering;
        // returning true tells ItemTouchHelper the move was accepted.
        listAdapter.move(source.getAdapterPosition(), target.getAdapterPosition(), false);
        return true;
      }

      @Override
      public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
      }
    });
    itemTouchHelper.attachToRecyclerView(listView);
    // The action bar is added after the list so the FrameLayout draws it on top.
    frameLayout.addView(actionBar);

    return fragmentView;
  }

}
