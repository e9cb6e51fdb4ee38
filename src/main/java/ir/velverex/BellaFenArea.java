/*
 * A settings hub screen lists category entries, backup and restore actions and an update check,
 * and it switches to a search mode that filters a prebuilt index. createView builds the action bar
 * menu and a recycler whose rows come from fillItems and whose clicks go to onItemClick. The
 * search listener callbacks change allSearchItems, searchResults and searchQuery and then ask the
 * adapter to rebuild, so fillItems reads that shared state on each update. Backup and restore
 * either run directly or launch a system document picker with request code 801 or 802, and the
 * picked result comes back in onActivityResultFragment. Every outcome goes through report, which
 * posts a toast and an accessibility announcement on the UI thread.
 */
package ir.velverex;

import static org.telegram.ui.Components.IconBackgroundColors.BLUE;
import static org.telegram.ui.Components.IconBackgroundColors.BLUE_DEEP;
import static org.telegram.ui.Components.IconBackgroundColors.CYAN;
import static org.telegram.ui.Components.IconBackgroundColors.GRAY;
import static org.telegram.ui.Components.IconBackgroundColors.GREEN;
import static org.telegram.ui.Components.IconBackgroundColors.ORANGE;
import static org.telegram.ui.Components.IconBackgroundColors.ORANGE_DEEP;
import static org.telegram.ui.Components.IconBackgroundColors.PURPLE;
import static org.telegram.ui.Components.IconBackgroundColors.RED;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import ir.bellaFen;
import ir.bellaFenBackup;
import ir.bellaFenUpdates;
import ir.velverex.Search.BellaFenSearchIndex;
import ir.velverex.Search.BellaFenSearchItem;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.browser.Browser;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.ActionBarMenu;
import org.telegram.ui.ActionBar.ActionBarMenuItem;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Cells.SettingsSearchCell;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.UniversalRecyclerView;
import org.telegram.ui.MainTabsActivity;
import org.telegram.ui.SettingsActivity;

public class BellaFenArea extends BaseFragment implements MainTabsActivity.TabFragmentDelegate {

    /**
     * Created in createView; the search callbacks and onItemClick dereference listView.adapter, so
     * they rely on createView having run first.
     */
    private UniversalRecyclerView listView;

    private ActionBarMenuItem searchItem;
    /**
     * Empty until search first expands; it is cleared and refilled on every expand, so repeated
     * expands never stack duplicate entries.
     */
    private final ArrayList<BellaFenSearchItem> allSearchItems = new ArrayList<>();
    /**
     * Holds the subset of allSearchItems that matches the current query, ordered by descending
     * matchScore. It is cleared on collapse and on every text change before being refilled.
     */
    private final ArrayList<BellaFenSearchItem> searchResults = new ArrayList<>();
    /**
     * An empty string means no text has been typed; in that case fillItems shows no results and no
     * "no result" header.
     */
    private String searchQuery = "";

    /**
     * Stays false when the fragment is built without arguments or when the bundle lacks the key;
     * it controls back-button visibility, list padding and the extra search spacer.
     */
    private boolean hasMainTabs;

    public BellaFenArea() {
        super();
    }

    public BellaFenArea(Bundle args) {
        super(args);
    }

    @Override
    public boolean onFragmentCreate() {
        // The no-argument constructor leaves arguments null, so this guard keeps hasMainTabs at
        // its default false.
        if (arguments != null) {
            this.hasMainTabs = arguments.getBoolean("hasMainTabs", false);
        }
        super.onFragmentCreate();
        return true;
    }

    private void openHelp() {
        // Falls back to the application context when the fragment is not attached to an activity;
        // the call only stops if both are null.
        Context ctx = getParentActivity() != null ? getParentActivity() : ApplicationLoader.applicationContext;
        if (ctx == null) return;

        TLRPC.User u = getUserConfig().getCurrentUser();
        String phone = null;
        if (u != null && u.phone != null) {
            // Stripping the plus sign lets one prefix check work whether or not the number is
            // stored with it, so "+98123" and "98123" both become "98123".
            phone = u.phone.replace("+", "").trim();
        }

        // Numbers with the +98 country code get the local documentation site
        String url;
        // A null phone, for example when there is no current user, takes the else branch.
        if (phone != null && phone.startsWith("98")) {
            url = "https://help.example/docs/";
        } else {
            url = "https://en.help.example/docs/";
        }

        Browser.openInExternalBrowser(ctx, url, false);
    }


    @Override
    public View createView(Context context) {
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        // In tab mode the back arrow is hidden, and onSearchExpand shows it again so the search
        // can be closed.
        if (hasMainTabs && actionBar.backButtonImageView != null) {
            actionBar.backButtonImageView.setVisibility(View.GONE);
        }
        actionBar.setTitle(bellaFen.getString(R.string.bellaFenSettings));
        if (AndroidUtilities.isTablet()) {
            actionBar.setOccupyStatusBar(false);
        }
        actionBar.setAllowOverlayTitle(true);

        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                // Id -1 is the back button. It closes an open search first; in tab mode with no
                // search open it does nothing instead of finishing the fragment.
                if (id == -1) {
                    if (actionBar.isSearchFieldVisible()) {
                        actionBar.closeSearchField();
                    } else if (!hasMainTabs) {
                        finishFragment();
                    }
                } else if (id == 1) {
                    openHelp();
                }
            }
        });

        ActionBarMenu menu = actionBar.createMenu();

        // Menu id 1 must match the id 1 branch in the click handler above that calls openHelp.
        ActionBarMenuItem helpItem = menu.addItem(1, R.drawable.msg_help);
        bellaFen.setDescription(helpItem, LocaleController.getString(R.string.SettingsHelp));

        searchItem = menu.addItem(0, R.drawable.outline_header_search, getResourceProvider())
                .setIsSearchField(true)
                .setActionBarMenuItemSearchListener(new ActionBarMenuItem.ActionBarMenuItemSearchListener() {
                    @Override
                    public void onSearchExpand() {
                        if (actionBar.backButtonImageView != null) {
                            actionBar.backButtonImageView.setVisibility(View.VISIBLE);
                        }
                        // The index is rebuilt from BellaFenSearchIndex on each expand rather than
                        // once, so it reflects state at the moment search opens.
                        allSearchItems.clear();
                        allSearchItems.addAll(BellaFenSearchIndex.getBellaFenHubSettingsItems(context, BellaFenArea.this, true));
                        listView.adapter.update(true);
                    }

                    @Override
                    public void onSearchCollapse() {
                        // This undoes the visibility change from onSearchExpand, restoring the
                        // hidden back arrow that tab mode uses.
                        if (hasMainTabs && actionBar.backButtonImageView != null) {
                            actionBar.backButtonImageView.setVisibility(View.GONE);
                        }
                        // After collapse the search field is no longer visible, so fillItems falls
                        // through to the normal settings list; clearing the query and results
                        // keeps stale matches from showing on the next expand.
                        searchQuery = "";
                        searchResults.clear();
                        listView.adapter.update(true);
                    }

                    @Override
                    public void onTextChanged(EditText editText) {
                        searchQuery = editText.getText().toString();
                        searchResults.clear();
                        // Empty text leaves searchResults empty, and fillItems then renders
                        // nothing below the optional spacer.
                        if (!TextUtils.isEmpty(searchQuery)) {
                            // The theme color is read once per keystroke and passed to every
                            // matches call rather than looked up per item.
                            int blueColor = getThemedColor(Theme.key_windowBackgroundWhiteBlueText4);
                            for (BellaFenSearchItem item : allSearchItems) {
                                if (item.matches(searchQuery, blueColor)) {
                                    searchResults.add(item);
                                }
                            }
                            // Sorts in descending score order, so an item scoring 90 lists before
                            // one scoring 40; Collections.sort is stable, so equal scores keep
                            // their index order.
                            Collections.sort(searchResults, (a, b) -> Integer.compare(b.matchScore, a.matchScore));
                        }
                        listView.adapter.update(true);
                    }
                });
        searchItem.setSearchFieldHint(LocaleController.getString(R.string.Search));
        bellaFen.setDescription(searchItem, LocaleController.getString(R.string.Search));

        fragmentView = new FrameLayout(context);
        fragmentView.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray));

        FrameLayout frameLayout = (FrameLayout) fragmentView;

        // The adapter calls fillItems whenever update is requested and routes row taps to
        // onItemClick.
        listView = new UniversalRecyclerView(this, this::fillItems, this::onItemClick, null);
        listView.adapter.setApplyBackground(false);
        listView.setSections();
        listView.setVerticalScrollBarEnabled(false);
        listView.setClipToPadding(false);
        if (hasMainTabs) {
            // In tab mode the top padding keeps the first rows below the action bar, which is
            // drawn over the list in the same FrameLayout; the bottom gets an extra 72dp.
            listView.setPadding(0, ActionBar.getCurrentActionBarHeight() + AndroidUtilities.statusBarHeight, 0, AndroidUtilities.dp(72));
        }
        actionBar.setAdaptiveBackground(listView);

        frameLayout.addView(listView, LayoutHelper.createFrame(-1, -1, Gravity.TOP | Gravity.LEFT));
        // The action bar is added after the list so it draws on top of it.
        frameLayout.addView(actionBar);

        return fragmentView;
    }

    private void fillItems(ArrayList<UItem> items, UniversalAdapter adapter) {
        // In search mode the method returns early, so none of the normal settings rows are added.
        if (searchItem != null && searchItem.isSearchFieldVisible2()) {
            if (hasMainTabs) {
                // This spacer is added in search mode on top of the tab-mode padding set in
                // createView.
                items.add(UItem.asSpace(ActionBar.getCurrentActionBarHeight()));
            }
            if (!TextUtils.isEmpty(searchQuery)) {
                if (searchResults.isEmpty()) {
                    items.add(UItem.asHeader(LocaleController.getString(R.string.NoResult)));
                } else {
                    // This loop variable shadows the searchItem field, so inside the loop the name
                    // means the result item and not the menu item.
                    for (BellaFenSearchItem searchItem : searchResults) {
                        // Falls back to the plain title when no highlighted title is set.
                        CharSequence title = searchItem.highlightedTitle != null ? searchItem.highlightedTitle : searchItem.title;
                        items.add(SettingsSearchCell.Factory.of(title, searchItem));
                    }
                }
            }
            return;
        }

        // The assistants row, id 7, appears only while this option is on, and onItemClick checks
        // the option again before opening it.
        if (bellaFen.getOption(bellaFen.bellaFenAccessibility)) {
            items.add(SettingsActivity.SettingCell.Factory.of(7, CYAN.top, CYAN.bottom, R.drawable.settings_ask, bellaFen.getString(R.string.bellaFenAssistants)));
            items.add(UItem.asShadow(null));
        }

        items.add(UItem.asHeader(bellaFen.getString(R.string.Settings)));

        // Ids 0 to 8 given to these cells are the keys of the switch in onItemClick, so changing
        // an id here requires changing its case there.
        items.add(SettingsActivity.SettingCell.Factory.of(0, BLUE.top, BLUE.bottom, R.drawable.msg_settings, bellaFen.getString(R.string.bellaFenGeneral)));
        items.add(SettingsActivity.SettingCell.Factory.of(1, ORANGE.top, ORANGE.bottom, R.drawable.settings_chat, bellaFen.getString(R.string.bellaFenMessages)));
        items.add(SettingsActivity.SettingCell.Factory.of(2, GREEN.top, GREEN.bottom, R.drawable.settings_folders, bellaFen.getString(R.string.bellaFenChats)));
        items.add(SettingsActivity.SettingCell.Factory.of(3, RED.top, RED.bottom, R.drawable.msg_media, bellaFen.getString(R.string.bellaFenMedia)));
        items.add(SettingsActivity.SettingCell.Factory.of(4, PURPLE.top, PURPLE.bottom, R.drawable.msg_customize, bellaFen.getString(R.string.bellaFenMenuLabel)));

        items.add(UItem.asShadow(null));

        items.add(UItem.asHeader(bellaFen.getString(R.string.backup_restore)));
        items.add(SettingsActivity.SettingCell.Factory.of(5, BLUE_DEEP.top, BLUE_DEEP.bottom, R.drawable.msg_archive, bellaFen.getString(R.string.backup)));
        items.add(SettingsActivity.SettingCell.Factory.of(6, GRAY.top, GRAY.bottom, R.drawable.msg_download, bellaFen.getString(R.string.restore)));
        items.add(SettingsActivity.SettingCell.Factory.of(8, ORANGE_DEEP.top, ORANGE_DEEP.bottom, R.drawable.msg_retry, bellaFen.getString(R.string.bellaFenCheckUpdate)));
    }

    /**
     * Builds the message from the string resource plus the exception detail. If the string were
     * "Backup failed:" and the exception message " disk full ", the result is "Backup failed: disk
     * full". If the message is null or blank, the trailing colon is dropped instead, giving
     * "Backup failed".
     */
    private void report(int stringRes, Exception e) {
        String msg = bellaFen.getString(stringRes);
        if (e != null) {
            String details = e.getMessage();
            if (details != null && !details.trim().isEmpty()) {
                msg += " " + details.trim();
            } else if (msg.endsWith(":")) {
                msg = msg.substring(0, msg.length() - 1);
            }
        }
        String finalMsg = msg;
        // Posting to the UI thread lets report be called from any thread. When the fragment is
        // detached the toast is skipped, but the announcement is still made.
        AndroidUtilities.runOnUIThread(() -> {
            if (getContext() != null) {
                Toast.makeText(getContext(), finalMsg, Toast.LENGTH_LONG).show();
            }
            bellaFen.makeAccessibilityAnnouncement(finalMsg);
        });
    }

    private void openBackupDialog() {
        if (getParentActivity() == null) {
            return;
        }
        final AlertDialog.Builder cbuilder = new AlertDialog.Builder(getParentActivity());
        cbuilder.setTitle(bellaFen.getString(R.string.backup));

        final CharSequence[] citems = new CharSequence[]{
                bellaFen.getString(R.string.backupSaveToDocuments),
                bellaFen.getString(R.string.backupSelectLocation)
        };

        cbuilder.setItems(citems, (dialogInterface, i) -> {
            // Choice 0 saves straight to the default location. If that throws, it falls back to
            // the picker with request code 802, and an error is reported only if launching the
            // picker fails too.
            if (i == 0) {
                try {
                    String json = bellaFen.backup();
                    bellaFenBackup.saveBackup(getParentActivity(), json);
                    report(R.string.backupSaved, null);
                } catch (Exception e) {
                    FileLog.e(e);
                    // Fall back to letting the user pick a save location
                    try {
                        startActivityForResult(bellaFenBackup.createCreateDocumentIntent(null), 802);
                    } catch (Exception ex) {
                        FileLog.e(ex);
                        // Reports the original save exception e, not the picker launch error ex,
                        // so the user sees why the direct save failed.
                        report(R.string.backupFailed, e);
                    }
                }
            } else if (i == 1) {
                try {
                    startActivityForResult(bellaFenBackup.createCreateDocumentIntent(null), 802);
                } catch (Exception e) {
                    FileLog.e(e);
                    report(R.string.backupFailed, e);
                }
            }
        });
        cbuilder.show();
    }

    private void openRestoreDialog() {
        if (getParentActivity() == null) return;

        // With no saved backups found, the file picker opens directly and no dialog is shown.
        java.util.ArrayList<bellaFenBackup.BackupItem> backups = bellaFenBackup.findBackups(getParentActivity());
        if (backups.isEmpty()) {
            openSystemFilePickerForRestore();
            return;
        }

        final AlertDialog.Builder cbuilder = new AlertDialog.Builder(getParentActivity());
        cbuilder.setTitle(bellaFen.getString(R.string.restore));

        // Slot 0 is the "select file" entry, so the dialog has one more item than the backup list,
        // and dialog index i maps to backups index i - 1.
        final CharSequence[] citems = new CharSequence[backups.size() + 1];
        citems[0] = bellaFen.getString(R.string.SelectFile);

        for (int i = 0; i < backups.size(); i++) {
            bellaFenBackup.BackupItem b = backups.get(i);
            String dt = b.getFormattedDate();
            // An empty formatted date shows the backup name alone, without the empty parentheses.
            if (!dt.isEmpty()) {
                citems[i + 1] = b.name + " (" + dt + ")";
            } else {
                citems[i + 1] = b.name;
            }
        }

        cbuilder.setItems(citems, (dialogInterface, i) -> {
            if (i == 0) {
                openSystemFilePickerForRestore();
                return;
            }

            int index = i - 1;
            // This bounds check guards backups.get against an index past the end of the list.
            if (index < backups.size()) {
                bellaFenBackup.BackupItem selected = backups.get(index);
                // Try-with-resources closes the stream whether the restore succeeds or throws;
                // both outcomes are reported through report.
                try (InputStream is = selected.openInputStream(getParentActivity())) {
                    bellaFenBackup.restoreFromStream(is);
                    report(R.string.restoreDone, null);
                } catch (Exception e) {
                    FileLog.e(e);
                    report(R.string.restoreFailed, e);
                }
            }
        });
        cbuilder.show();
    }

    private void openSystemFilePickerForRestore() {
        if (getParentActivity() != null) {
            try {
                // Both attempts use request code 801, so either picker's result is handled by the
                // same restore branch in onActivityResultFragment.
                startActivityForResult(bellaFenBackup.createOpenDocumentIntent(), 801);
            } catch (Exception e) {
                FileLog.e(e);
                try {
                    // Fallback used when launching the first picker throws: a generic content
                    // request for any MIME type, limited to openable items.
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("*/*");
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    startActivityForResult(intent, 801);
                } catch (Exception ex) {
                    FileLog.e(ex);
                    report(R.string.restoreFailed, ex);
                }
            }
        }
    }

    // Request codes: 801 restores from a picked file, 802 saves a backup to a picked location
    @Override
    public void onActivityResultFragment(int requestCode, int resultCode, Intent data) {
        super.onActivityResultFragment(requestCode, resultCode, data);
        // A cancelled picker, missing intent or missing URI is ignored silently, with no report
        // shown.
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            if (requestCode == 801) {
                try {
                    bellaFenBackup.restoreFromUri(getParentActivity(), data.getData());
                    report(R.string.restoreDone, null);
                } catch (Exception e) {
                    FileLog.e(e);
                    report(R.string.restoreFailed, e);
                }
            } else if (requestCode == 802) {
                try {
                    // The backup JSON is produced only after the user has picked a location, so it
                    // captures settings at save time.
                    String json = bellaFen.backup();
                    bellaFenBackup.saveBackupToUri(getParentActivity(), data.getData(), json);
                    report(R.string.backupSaved, null);
                } catch (Exception e) {
                    FileLog.e(e);
                    report(R.string.backupFailed, e);
                }
            }
        }
    }

    private void onItemClick(UItem item, View view, int position, float x, float y) {
        // Rows whose viewType is 0 return before any object or id lookup.
        if (item.viewType == 0) return;
        Object obj = item.object;
        if (obj instanceof BellaFenSearchItem) {
            BellaFenSearchItem searchItem = (BellaFenSearchItem) obj;
            searchItem.performClick(this);
            // Only top-level check items trigger a rebuild so their toggled state is redrawn;
            // child items and non-check items leave the list as is.
            if (!searchItem.isChildItem() && searchItem.isCheck) {
                listView.adapter.update(true);
            }
        } else {
            switch (item.id) {
                case 0 -> presentFragment(new GeneralSettings());
                case 1 -> presentFragment(new MessagesSettings());
                case 2 -> presentFragment(new ChatsSettings());
                case 3 -> presentFragment(new MediaSettings());
                case 4 -> presentFragment(new MenuSettings());

                case 5 -> {
                    if (getParentActivity() == null) return;
                    openBackupDialog();
                }
                case 6 -> {
                    if (getParentActivity() == null) return;
                    openRestoreDialog();
                }
                case 7 -> {
                    // The option is checked again here, so a stale row cannot open the assistant
                    // screen once the option is off.
                    if (bellaFen.getOption(bellaFen.bellaFenAccessibility))
                        presentFragment(new AssistantSettings());
                }
                case 8 -> checkForUpdate();

                // Ids that match no case fall here and do nothing.
                default -> {
                }
            }
        }
    }

    @Override
    public boolean onBackPressed(boolean canClose) {
        // While search is open, back is consumed and returns false so the fragment stays; the
        // search closes only when canClose is true.
        if (actionBar != null && actionBar.isSearchFieldVisible()) {
            if (canClose) actionBar.closeSearchField();
            return false;
        }
        return super.onBackPressed(canClose);
    }

    private void checkForUpdate() {
        // Passes the parent activity, which may be null when the fragment is detached, straight
        // through with no guard here.
        bellaFenUpdates.show(getParentActivity(), getResourceProvider(), false, null);
    }
}
