/*
 * Builds a settings screen of media options as a scrollable list of header, toggle and value rows,
 * with a search field that swaps the list for search results. createView fills the items array
 * once, handing each toggle row its setting and giving value rows numeric ids (0, 2, 3, 4) that
 * onClick routes to a picker or input dialog. Each dialog writes its choice through bellaFen's
 * setters and then calls setValue with the same id so the row shows the new text. The items array,
 * both adapters and the pending focus item are shared between createView, the search listener and
 * these dialogs, and the dialogs reach their rows only after createView has filled items.
 */
package ir.velverex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;

import ir.bellaFen;
import ir.velverex.Adapter.BellaFenListAdapter;
import ir.velverex.BellaFenListItems.BellaFenListItem;
import ir.velverex.BellaFenListItems.HeaderListItem;
import ir.velverex.BellaFenListItems.TextCheckListItem;
import ir.velverex.BellaFenListItems.TextSettingsListItem;
import ir.velverex.Search.BellaFenSearchAdapter;
import ir.velverex.Search.BellaFenSearchHelper;
import ir.velverex.Search.BellaFenSearchIndex;
import ir.velverex.Search.BellaFenSearchItem;
import ir.velverex.Search.BellaFenSearchTarget;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ImageLoader;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MediaController;
import org.telegram.messenger.R;
import org.telegram.messenger.SharedConfig;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.ActionBarMenuItem;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Cells.RadioCell;
import org.telegram.ui.Components.EditTextBoldCursor;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.RecyclerListView;

/**
 * Acts as the click listener for its value rows and as a search target, so a search result can
 * hand it an item to scroll to through setInitialFocusItem.
 */
@SuppressLint({"NotifyDataSetChanged", "SetTextI18n"})
public class MediaSettings extends BaseFragment implements BellaFenListItem.OnClickListener, BellaFenSearchTarget {

    // The only list view; its adapter switches between listAdapter and searchAdapter depending on
    // the search text, and click handling checks which one is attached.
    private RecyclerListView listView;
    private BellaFenListAdapter listAdapter;
    // Rows built once in createView; setValue and the focus helper search this array, so it is
    // null until the view is created.
    private BellaFenListItem[] items;
    // Holds search results for this screen; its item list is fetched again from
    // BellaFenSearchIndex each time the search field opens.
    private BellaFenSearchAdapter searchAdapter;
    private ActionBarMenuItem searchItem;
    // Item to scroll to, set before or while the screen is shown; it is used once, by createView
    // or by the search collapse, and then cleared.
    private BellaFenSearchItem initialFocusItem;
    // Parallel to sampleRatesNames: the name at each index belongs to the rate at the same index,
    // and both the row label and the picker rely on that alignment.
    private final static int[] sampleRates = new int[]{8000, 12000, 16000, 24000, 48000};
    private final static int[] sampleRatesNames = new int[]{
            R.string.sampleRate1,
            R.string.sampleRate2,
            R.string.sampleRate3,
            R.string.sampleRate4,
            R.string.sampleRate5,
    };

    // Formats speeds with exactly one decimal, so 1.5f shows as 1.5 and 2.0f as 2.0; shared by the
    // speed dialog's labels and the speed row callback.
    private static final DecimalFormat df = new DecimalFormat("0.0");

    @Override
    public void setInitialFocusItem(BellaFenSearchItem item) {
        initialFocusItem = item;
    }

    @Override
    public boolean onBackPressed(boolean closeField) {
        // While the search field shows, back only affects the search: it closes the field when
        // closeField is set and reports false instead of the base class result.
        if (actionBar != null && actionBar.isSearchFieldVisible()) {
            if (closeField) {
                actionBar.closeSearchField();
            }
            return false;
        }
        return super.onBackPressed(closeField);
    }

    // Looks up the label for the stored rate by matching its index in sampleRates. A rate not in
    // the table, such as 44100, falls back to the first label, so the row never lacks a title.
    private int getSampleRateTitle() {
        for (int i = 0; i < sampleRates.length; i++) {
            if (bellaFen.getSampleRate() == sampleRates[i]) {
                return sampleRatesNames[i];
            }
        }
        return sampleRatesNames[0];
    }

    @Override
    public boolean onFragmentCreate() {
        super.onFragmentCreate();
        return true;
    }

    @Override
    public View createView(Context context) {
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setTitle(LocaleController.getString(R.string.bellaFen_MediaSettings));
        // On tablets the action bar is told not to reserve the status bar area.
        if (AndroidUtilities.isTablet()) {
            actionBar.setOccupyStatusBar(false);
        }
        actionBar.setAllowOverlayTitle(true);
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                // Id -1 comes from the back button; it first closes an open search field, and only
                // finishes the fragment when no search is showing.
                if (id == -1) {
                    if (actionBar.isSearchFieldVisible()) {
                        actionBar.closeSearchField();
                    } else {
                        finishFragment();
                    }
                }
            }
        });

        // Menu item 0 becomes the search field. Its listener swaps the list view between settings
        // rows and search results, and checks the fields for null because it is built before
        // searchAdapter is assigned.
        searchItem = actionBar.createMenu().addItem(0, R.drawable.outline_header_search, getResourceProvider()).setIsSearchField(true).setActionBarMenuItemSearchListener(new ActionBarMenuItem.ActionBarMenuItemSearchListener() {
            @Override
            public void onSearchExpand() {
                if (searchAdapter != null) {
                    // Refetches the indexed items for this screen each time search opens, passing
                    // this fragment as the target.
                    searchAdapter.updateItems(BellaFenSearchIndex.getMediaSettingsItems(context, MediaSettings.this, null));
                }
            }

            @Override
            public void onSearchCollapse() {
                // On collapse the search is reset with a null query, the settings rows are put
                // back and redrawn, and a focus item set while searching is applied now, since
                // createView has already run.
                if (searchAdapter != null) {
                    searchAdapter.search(null);
                }
                if (listView != null) {
                    listView.setAdapter(listAdapter);
                }
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
                if (initialFocusItem != null) {
                    BellaFenSearchHelper.focusItem(listView, items, initialFocusItem);
                    initialFocusItem = null;
                }
            }

            @Override
            public void onTextChanged(EditText editText) {
                // A non-empty query shows the results adapter; an empty one, for example after
                // deleting the last character, puts the settings rows back and redraws them. The
                // adapter checks avoid re-setting an adapter that is already attached.
                String query = editText.getText().toString();
                if (searchAdapter != null) {
                    searchAdapter.search(query);
                }
                if (!TextUtils.isEmpty(query)) {
                    if (listView != null && listView.getAdapter() != searchAdapter) {
                        listView.setAdapter(searchAdapter);
                    }
                } else {
                    if (listView != null && listView.getAdapter() != listAdapter) {
                        listView.setAdapter(listAdapter);
                    }
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
        searchItem.setSearchFieldHint(LocaleController.getString(R.string.Search));
        // Reuses the hint text as the search button's description through bellaFen.setDescription.
        bellaFen.setDescription(searchItem, LocaleController.getString(R.string.Search));

        // Created before the rows so the search listener has an adapter to fill; its initial items
        // come from the same index call used on expand.
        searchAdapter = new BellaFenSearchAdapter(this, BellaFenSearchIndex.getMediaSettingsItems(context, this, null));

        // Row order here is the display order. Value rows are TextSettingsListItem with ids 4
        // (download path), 2 (seek percent), 3 (seek seconds) and 0 (sample rate); these ids must
        // stay in step with onClick, showSeekDialog and each setValue call, and their initial
        // texts are computed here once.
        items = new BellaFenListItem[]{
                new HeaderListItem(LocaleController.getString("General", R.string.General)),
                new TextCheckListItem(bellaFen.deleteFromGallery, LocaleController.getString(R.string.deleteFromGallery), LocaleController.getString(R.string.deleteFromGalleryInfo)),
                new TextCheckListItem(bellaFen.saveDownloadedFilesWithOriginalName, LocaleController.getString(R.string.saveDownloadedFilesWithOriginalName), LocaleController.getString(R.string.saveDownloadedFilesWithOriginalNameInfo)),
                new TextCheckListItem(bellaFen.disableVoiceNotification, LocaleController.getString(R.string.disableVoiceNotification), LocaleController.getString(R.string.disableVoiceNotificationInfo), false),
                new HeaderListItem(LocaleController.getString(R.string.bgHeaderTransfers)),
                new TextSettingsListItem(4, LocaleController.getString(R.string.downloadPath), downloadPathLabel(), this),
                new TextCheckListItem(bellaFen.autodownloadSmallAttachments, LocaleController.getString(R.string.autodownloadSmallAttachments), LocaleController.getString(R.string.autodownloadSmallAttachmentsInfo)),
                new TextCheckListItem(bellaFen.downloadCompleted, LocaleController.getString(R.string.downloadCompleted)),
                new TextCheckListItem(bellaFen.fastTransferPercentAnnouncements, LocaleController.getString(R.string.fastTransferPercentAnnouncements), LocaleController.getString(R.string.fastTransferPercentAnnouncementsInfo)),
                new TextCheckListItem(bellaFen.justPercent, LocaleController.getString(R.string.justPercent), LocaleController.getString(R.string.justPercentInfo), false),
                new HeaderListItem(LocaleController.getString(R.string.bgHeaderSeek)),
                new TextSettingsListItem(2, LocaleController.getString(R.string.seekPercent), bellaFen.getSeekPercent() + "%", this),
                new TextSettingsListItem(3, LocaleController.getString(R.string.seekSecond), LocaleController.formatPluralString("Seconds", bellaFen.getSeekSecond()), this),
                new TextCheckListItem(bellaFen.seekBySecond, LocaleController.getString(R.string.seekBySecond), LocaleController.getString(R.string.seekBySecondInfo)),
                new TextCheckListItem(bellaFen.seekBarAccessibility, LocaleController.getString(R.string.seekBarAccessibility), LocaleController.getString(R.string.seekBarAccessibilityInfo), false),
                new HeaderListItem(LocaleController.getString(R.string.bgHeaderAttachments)),
                new TextCheckListItem(bellaFen.openFullScreenAttachMenu, LocaleController.getString(R.string.openFullScreenAttachMenu), LocaleController.getString(R.string.openFullScreenAttachMenuInfo)),
                new TextCheckListItem(bellaFen.attachAccessibility, LocaleController.getString(R.string.attachAccessibility), LocaleController.getString(R.string.attachAccessibilityInfo)),
                new TextCheckListItem(Integer.MAX_VALUE, LocaleController.getString("DebugMenuEnableCamera", R.string.DebugMenuEnableCamera), null, false) {
                    // This row keeps no state of its own. It reads and toggles SharedConfig, and
                    // Integer.MAX_VALUE stands as its id in place of a bellaFen setting.
                    @Override
                    public boolean getValue() {
                        return SharedConfig.inappCamera;
                    }

                    @Override
                    public boolean toggleValue() {
                        SharedConfig.toggleInappCamera();
                        return SharedConfig.inappCamera;
                    }
                },
                new HeaderListItem(LocaleController.getString(R.string.VoiceHeader)),
                new TextCheckListItem(bellaFen.deviceSoundInVoiceRecorder, LocaleController.getString(R.string.deviceSoundInVoiceRecorder), LocaleController.getString(R.string.deviceSoundInVoiceRecorderdec)),
                new TextSettingsListItem(0, LocaleController.getString(R.string.sampleRate), LocaleController.getString(getSampleRateTitle()), this),
                new TextCheckListItem(bellaFen.soundInVoiceRecorder, LocaleController.getString(R.string.soundInVoiceRecorder)),
                new TextCheckListItem(bellaFen.vibrateInVoiceRecorder, LocaleController.getString(R.string.vibrateInVoiceRecorder)),
                new TextCheckListItem(bellaFen.vibrateInVoiceRecorder2, LocaleController.getString(R.string.vibrateInVoiceRecorder2)),
                new TextCheckListItem(bellaFen.voiceLockVibrate, LocaleController.getString(R.string.voiceLockVibrate)),
                new TextCheckListItem(bellaFen.askBeforeSendVoice, LocaleController.getString(R.string.askBeforeSendVoice), LocaleController.getString(R.string.askBeforeSendVoiceInfo)),
                new TextCheckListItem(bellaFen.resumeVoice, LocaleController.getString(R.string.resumeVoice)),
                new TextCheckListItem(bellaFen.voiceFrontSpeaker, LocaleController.getString(R.string.voiceFrontSpeaker), LocaleController.getString(R.string.voiceFrontSpeakerInfo)),
                new TextCheckListItem(bellaFen.autoDownloadPlayNextVoice, LocaleController.getString(R.string.autoDownloadPlayNextVoice), LocaleController.getString(R.string.autoDownloadPlayNextVoiceInfo)),
                new TextCheckListItem(Integer.MAX_VALUE, LocaleController.getString("DebugMenuEnablePauseMusic", R.string.DebugMenuEnablePauseMusic), null, false) {
                    // Same SharedConfig pattern as the camera row, for pausing music while
                    // recording: the value is read back after toggling so the row shows what
                    // SharedConfig now holds.
                    @Override
                    public boolean getValue() {
                        return SharedConfig.pauseMusicOnRecord;
                    }

                    @Override
                    public boolean toggleValue() {
                        SharedConfig.togglePauseMusicOnRecord();
                        return SharedConfig.pauseMusicOnRecord;
                    }
                },
                new HeaderListItem(LocaleController.getString("SharedMusicTab2", R.string.SharedMusicTab2)),
                new TextCheckListItem(bellaFen.resumeMusic, LocaleController.getString(R.string.resumeMusic)),
                new TextCheckListItem(bellaFen.musicFrontSpeaker, LocaleController.getString(R.string.musicFrontSpeaker), LocaleController.getString(R.string.musicFrontSpeakerInfo)),
                new TextCheckListItem(bellaFen.autoDownloadPlayNextMusic, LocaleController.getString(R.string.autoDownloadPlayNextMusic), null, false),
                new HeaderListItem(LocaleController.getString("AttachVideo", R.string.AttachVideo)),
                new TextCheckListItem(bellaFen.rememberVideoSpeed, LocaleController.getString(R.string.rememberVideoSpeed)),
                new TextCheckListItem(bellaFen.resumeVideo, LocaleController.getString(R.string.resumeVideo)),
                new TextCheckListItem(bellaFen.disableVideoPlaybackByVolumeButtons, LocaleController.getString(R.string.disableVideoPlaybackByVolumeButtons), LocaleController.getString(R.string.disableVideoPlaybackByVolumeButtonsInfo)),
                new TextCheckListItem(bellaFen.seekBarAccessibility2, LocaleController.getString(R.string.seekBarAccessibility2)),
                new TextCheckListItem(bellaFen.playerControllerInTop, LocaleController.getString(R.string.playerControllerInTop), LocaleController.getString(R.string.playerControllerInTopInfo)) {
                    // Calls parentLayout.rebuildFragments(0) and then returns the base toggle's
                    // result; the nextPreviousBtn and lowOpacity rows repeat this pattern.
                    @Override
                    public boolean toggleValue() {
                        parentLayout.rebuildFragments(0);
                        return super.toggleValue();
                    }
                },
                new TextCheckListItem(bellaFen.nextPreviousBtn, LocaleController.getString(R.string.nextPreviousBtn), LocaleController.getString(R.string.nextPreviousBtnInfo)) {
                    @Override
                    public boolean toggleValue() {
                        parentLayout.rebuildFragments(0);
                        return super.toggleValue();
                    }
                },
                new TextCheckListItem(bellaFen.nextPreviousBtnStory, LocaleController.getString(R.string.nextPreviousBtnStory)),
                new TextCheckListItem(bellaFen.lowOpacity, LocaleController.getString(R.string.lowOpacity), LocaleController.getString(R.string.lowOpacityInfo)) {
                    @Override
                    public boolean toggleValue() {
                        parentLayout.rebuildFragments(0);
                        return super.toggleValue();
                    }
                },
                new TextCheckListItem(bellaFen.loopShortVideo, LocaleController.getString(R.string.loopShortVideo), null, false)
        };
        // The list adapter takes the finished rows; rows are never added or removed afterwards,
        // only their values change.
        listAdapter = new BellaFenListAdapter(context, items);
        // The root is a FrameLayout holding the list under the action bar, which is added last so
        // it draws on top.
        fragmentView = new FrameLayout(context);
        fragmentView.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray));
        FrameLayout frameLayout = (FrameLayout) fragmentView;

        listView = new RecyclerListView(context);
        BellaFenListAdapter.applyTelegramStyle(listView);
        listView.setVerticalScrollBarEnabled(false);
        listView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        actionBar.setAdaptiveBackground(listView);
        frameLayout.addView(listView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.TOP | Gravity.LEFT));
        listView.setAdapter(listAdapter);
        // A focus item set before the view existed is applied right after the adapter is attached,
        // then cleared so a later search collapse does not scroll again.
        if (initialFocusItem != null) {
            BellaFenSearchHelper.focusItem(listView, items, initialFocusItem);
            initialFocusItem = null;
        }
        // Only search result clicks are handled here; value rows were given this fragment as their
        // listener instead.
        listView.setOnItemClickListener((view, position) -> {
            if (listView.getAdapter() == searchAdapter) {
                searchAdapter.onItemClick(position);
            }
        });
        frameLayout.addView(actionBar);
        return fragmentView;
    }

    // Collects writable data directories, creating any that are missing; a directory that cannot
    // be created or cannot be written is left out. The result keeps the order from getDataDirs,
    // and rootName labels index 0 as internal storage.
    private ArrayList<File> downloadRoots() {
        ArrayList<File> out = new ArrayList<>();
        ArrayList<File> dirs = AndroidUtilities.getDataDirs();
        for (int i = 0; dirs != null && i < dirs.size(); i++) {
            File dir = dirs.get(i);
            if (dir != null && (dir.isDirectory() || dir.mkdirs()) && dir.canWrite()) {
                out.add(dir);
            }
        }
        return out;
    }

    // Maps the stored path to a row label. An empty path shows the default label, a path equal to
    // a root's absolute path shows that root's name, and a stored path that no current root
    // matches, for example a card that is no longer writable, also falls back to the default
    // label.
    private String downloadPathLabel() {
        String path = bellaFen.getDownloadPath();
        if (TextUtils.isEmpty(path)) {
            return LocaleController.getString(R.string.downloadPathDefault);
        }
        ArrayList<File> roots = downloadRoots();
        for (int i = 0; i < roots.size(); i++) {
            if (roots.get(i).getAbsolutePath().equals(path)) {
                return rootName(i);
            }
        }
        return LocaleController.getString(R.string.downloadPathDefault);
    }

    // Names by position only: index 0 is internal storage and every later index is a card, so with
    // three roots the second and third share the card label.
    private String rootName(int index) {
        return LocaleController.getString(index == 0 ? R.string.downloadPathInternal : R.string.downloadPathCard);
    }

    // Builds two parallel lists, labels for display and paths to store. Index 0 is the default
    // choice with an empty value, so root i sits at index i + 1; with two roots the dialog has
    // three entries.
    public void showDownloadPathPicker() {
        if (getParentActivity() == null) {
            return;
        }
        ArrayList<File> roots = downloadRoots();
        ArrayList<CharSequence> labels = new ArrayList<>();
        ArrayList<String> values = new ArrayList<>();
        labels.add(LocaleController.getString(R.string.downloadPathDefault));
        values.add("");
        for (int i = 0; i < roots.size(); i++) {
            // Each root label appends its free space as read when the dialog opens.
            labels.add(rootName(i) + ", " + AndroidUtilities.formatFileSize(roots.get(i).getFreeSpace()));
            values.add(roots.get(i).getAbsolutePath());
        }
        // A null stored path is treated as empty so it compares equal to the default entry's
        // value.
        String current = bellaFen.getDownloadPath() != null ? bellaFen.getDownloadPath() : "";
        AlertDialog.Builder b = new AlertDialog.Builder(getParentActivity());
        b.setTitle(LocaleController.getString(R.string.downloadPath));
        b.setItems(labels.toArray(new CharSequence[0]), (dialog, which) -> {
            // Picking the entry that is already current does nothing. Otherwise the path is saved,
            // ImageLoader re-checks its media paths, and the download path row is relabelled
            // through setValue with id 4.
            if (which >= 0 && which < values.size() && !values.get(which).equals(current)) {
                bellaFen.setDownloadPath(values.get(which));
                ImageLoader.getInstance().checkMediaPaths();
                setValue(4, downloadPathLabel());
            }
        });
        b.setNegativeButton(LocaleController.getString(R.string.Cancel), null);
        b.show();
    }

    // Shared by the seek percent row (id 2) and the seek seconds row (id 3); any id other than 2
    // takes the seconds title, hint, stored value and limit.
    public void showSeekDialog(int id) {
        if (getParentActivity() == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(LocaleController.getString(id == 2 ? R.string.seekPercent : R.string.seekSecond));

        // The field's height is forced to exactly 64dp at measure time, whatever height its layout
        // params ask for.
        EditTextBoldCursor editText = new EditTextBoldCursor(getParentActivity()) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(64), MeasureSpec.EXACTLY));
            }
        };
        editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        editText.setText(String.valueOf(id == 2 ? bellaFen.getSeekPercent() : bellaFen.getSeekSecond()));
        editText.setTextColor(Theme.getColor(Theme.key_dialogTextBlack));
        editText.setHintText(id == 2 ? "%" : "s");
        editText.setHeaderHintColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlueHeader));
        editText.setSingleLine(true);
        editText.setFocusable(true);
        // Number input keeps the keyboard numeric, but the text is still parsed and range-checked
        // on OK.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        editText.setTransformHintToHeader(true);
        editText.setLineColors(Theme.getColor(Theme.key_windowBackgroundWhiteInputField), Theme.getColor(Theme.key_windowBackgroundWhiteInputFieldActivated), Theme.getColor(Theme.key_text_RedRegular));
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editText.setBackgroundDrawable(null);
        editText.requestFocus();
        editText.setPadding(0, 0, 0, 0);
        builder.setView(editText);

        // Accepted range is 1 to 99 for percent and 1 to 7199 for seconds, since 2 * 60 * 60 is
        // 7200 and is rejected. For example 150 with id 2, or 0, ends in the Incorrect Value
        // toast, and so does an empty field through the NumberFormatException caught below. On
        // success the row text is rebuilt from the stored value, not from the typed text.
        builder.setPositiveButton(LocaleController.getString("OK", R.string.OK), (dialog, which) -> {
            try {
                int val = Integer.parseInt(editText.getText().toString());
                if (val <= 0 || val >= (id == 2 ? 100 : 2 * 60 * 60)) {
                    Toast.makeText(getContext(), "Incorrect Value", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (id == 2) {
                    bellaFen.setSeekPercent(val);
                } else {
                    bellaFen.setSeekSecond(val);
                }
                setValue(id, id == 2 ? bellaFen.getSeekPercent() + "%" : LocaleController.formatPluralString("Seconds", bellaFen.getSeekSecond()));
            } catch (Exception e) {
                Toast.makeText(getContext(), "Incorrect Value", Toast.LENGTH_SHORT).show();
            }
        });
        builder.setNegativeButton(LocaleController.getString("Cancel", R.string.Cancel), null);
        // The keyboard is opened once the dialog is on screen, when the field can take focus.
        builder.show().setOnShowListener(dialog -> {
            editText.requestFocus();
            AndroidUtilities.showKeyboard(editText);
        });
        // The field's layout params are adjusted only after show and skipped when null, giving
        // 24dp margins on each side and a 36dp height.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) editText.getLayoutParams();
        if (layoutParams != null) {
            if (layoutParams instanceof FrameLayout.LayoutParams)
                ((FrameLayout.LayoutParams) layoutParams).gravity = Gravity.CENTER_HORIZONTAL;
            layoutParams.rightMargin = layoutParams.leftMargin = AndroidUtilities.dp(24);
            layoutParams.height = AndroidUtilities.dp(36);
            editText.setLayoutParams(layoutParams);
        }
        // Selects the whole current value so typing replaces it rather than appending.
        editText.setSelection(0, editText.getText().length());
    }

    public void showSampleRatePicker() {
        if (getParentActivity() == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(LocaleController.getString(R.string.sampleRate));
        LinearLayout linearLayoutTypeContainer = new LinearLayout(getParentActivity());
        linearLayoutTypeContainer.setOrientation(LinearLayout.VERTICAL);
        // Single-element array so the click lambdas can change the choice; it starts at the stored
        // rate and is only saved when Done is pressed.
        final int[] selectedSampleRate = {bellaFen.getSampleRate()};

        final RadioCell[] cells = new RadioCell[sampleRates.length];
        for (int a = 0; a < sampleRates.length; a++) {
            cells[a] = new RadioCell(getContext());
            // The stored rate's cell starts checked if the rate is in the table; the last cell
            // gets false for the divider argument.
            cells[a].setText(LocaleController.getString(sampleRatesNames[a]), selectedSampleRate[0] == sampleRates[a], a != sampleRates.length - 1);
            // The tag holds the rate itself, so a click reads the rate back from the view and
            // rechecks every cell against it.
            cells[a].setTag(sampleRates[a]);
            cells[a].setOnClickListener(v -> {
                Object tag = v.getTag();
                if (!(tag instanceof Number)) return;
                selectedSampleRate[0] = ((Number) tag).intValue();
                for (int a1 = 0; a1 < cells.length; a1++) {
                    cells[a1].setChecked(selectedSampleRate[0] == sampleRates[a1], true);
                }
            });
            linearLayoutTypeContainer.addView(cells[a]);
        }
        builder.setView(linearLayoutTypeContainer);
        // Done is the negative button: it saves the choice, asks MediaController to initialise its
        // sample rate again, and updates row 0 with the matching label. Closing the dialog any
        // other way keeps the old rate.
        builder.setNegativeButton(LocaleController.getString("Done", R.string.Done), (dialog, which) -> {
            bellaFen.setSampleRate(selectedSampleRate[0]);
            MediaController.getInstance().initSampleRate();
            setValue(0, LocaleController.getString(getSampleRateTitle()));
        });
        showDialog(builder.create());
    }

    // Routes value row clicks by id: 4 opens the path picker, 2 and 3 the seek dialog, 0 the
    // sample rate picker.
    @Override
    public void onClick(BellaFenListItem item) {
        if (item.getId() == 4) {
            showDownloadPathPicker();
        } else if (item.getId() == 1) {
            changeVoiceSpeed(this, voiceSpeed -> ((TextSettingsListItem) item).setValue(df.format(voiceSpeed)));
        } else if (item.getId() == 2 || item.getId() == 3) {
            showSeekDialog(item.getId());
        } else if (item.getId() == 0) {
            showSampleRatePicker();
        }
    }

    // Shows a changed value in the row with this id, as VoiceSettings does through setValue.
    private void setValue(int id, String value) {
        for (int i = 0; items != null && i < items.length; i++) {
            if (items[i] instanceof TextSettingsListItem && items[i].getId() == id) {
                ((TextSettingsListItem) items[i]).setValue(value);
            }
        }
    }

    // Receives the speed just saved by changeVoiceSpeed.
    public interface OnVoiceChanged {
        void onVoiceChanged(float voiceSpeed);
    }

    // Static so any fragment can show the speed dialog. It returns without showing anything or
    // calling back when the fragment or its activity is null.
    public static void changeVoiceSpeed(BaseFragment fragment, OnVoiceChanged changed) {
        if (fragment == null || fragment.getParentActivity() == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getParentActivity());
        builder.setTitle(LocaleController.getString(R.string.voiceSpeed));

        LinearLayout linearLayoutTypeContainer = new LinearLayout(fragment.getParentActivity());
        linearLayoutTypeContainer.setOrientation(LinearLayout.VERTICAL);
        final float[] selectedVoiceSpeed = {bellaFen.getVoiceSpeed()};

        // Twenty choices from 1.1 to 3.0 in steps of 0.1: cell a holds 1.1 + a / 10, so a = 4
        // gives 1.5 and a = 19 gives 3.0. A cell starts checked only when the stored speed equals
        // its computed float exactly.
        final RadioCell[] cells = new RadioCell[20];
        for (int a = 0; a < 20; a++) {
            float value = 1.1f + ((float) a) / 10f;
            cells[a] = new RadioCell(fragment.getContext());
            cells[a].setText(df.format(value), selectedVoiceSpeed[0] == value, a != 19);
            cells[a].setTag(value);
            // A click stores the tag's float and rechecks every cell by comparing tags, so only
            // cells whose tag equals the clicked value stay checked.
            cells[a].setOnClickListener(v -> {
                Object tag = v.getTag();
                if (!(tag instanceof Number)) return;
                selectedVoiceSpeed[0] = ((Number) tag).floatValue();
                for (int a1 = 0; a1 < cells.length; a1++) {
                    Object t = cells[a1].getTag();
                    cells[a1].setChecked(t instanceof Number && selectedVoiceSpeed[0] == ((Number) t).floatValue(), true);
                }
            });
            linearLayoutTypeContainer.addView(cells[a]);
        }
        builder.setView(linearLayoutTypeContainer);
        // Done saves the speed first and then passes it to the callback, which may be null;
        // dismissing the dialog otherwise saves nothing.
        builder.setNegativeButton(LocaleController.getString("Done", R.string.Done), (dialog, which) -> {
            bellaFen.setVoiceSpeed(selectedVoiceSpeed[0]);
            if (changed != null) changed.onVoiceChanged(selectedVoiceSpeed[0]);
        });
        fragment.showDialog(builder.create());
    }
}
