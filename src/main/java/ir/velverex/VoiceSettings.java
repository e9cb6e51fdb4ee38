/*
 * Builds a settings screen for voice message, music and video player options, whose rows read and
 * write fields of bellaFen and, for one row, SharedConfig. createView puts a fixed list of header,
 * toggle and value rows into an adapter shown in a RecyclerListView. Value rows with ids 0 to 3
 * pass this fragment as their click listener, and onClick opens the dialog for that setting. Each
 * dialog keeps its pending choice in local state and writes it to bellaFen only when OK or Done is
 * pressed, then refreshes the row's displayed text. changeVoiceSpeed is static and takes any
 * BaseFragment, and it reports the chosen speed through OnVoiceChanged.
 */
package ir.velverex;

import android.content.Context;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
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

import java.text.DecimalFormat;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MediaController;
import org.telegram.messenger.R;
import org.telegram.messenger.SharedConfig;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Cells.RadioCell;
import org.telegram.ui.Components.EditTextBoldCursor;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.RecyclerListView;

public class VoiceSettings extends BaseFragment implements BellaFenListItem.OnClickListener{
    private RecyclerListView listView;
    private BellaFenListAdapter listAdapter;
    /**
     * Formats with exactly one decimal digit, for example 1.5f becomes "1.5" and 2f becomes "2.0".
     * The speed row and every option in the speed dialog use it, so their labels match.
     */
    private static final DecimalFormat df = new DecimalFormat("0.0");
    /**
     * Parallel to sampleRatesNames: index i of one array belongs with index i of the other. Both
     * arrays must keep the same length and order, because getSampleRateTitle and the sample rate
     * dialog pair them by index.
     */
    private static final int[] sampleRates = new int[]{8000, 12000, 16000, 24000, 48000};
    private static final int[] sampleRatesNames = new int[]{R.string.sampleRate1, R.string.sampleRate2, R.string.sampleRate3, R.string.sampleRate4, R.string.sampleRate5};

    /**
     * Linear search for the stored rate. If the stored value is not in sampleRates, for example
     * 44100, the label falls back to the first name even though bellaFen holds a different rate.
     */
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
        actionBar.setTitle(LocaleController.getString(R.string.bellaFen_VoiceSettings));
        if (AndroidUtilities.isTablet()) {
            actionBar.setOccupyStatusBar(false);
        }
        actionBar.setAllowOverlayTitle(true);
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                if (id == -1) {
                    finishFragment();
                }
            }
        });
        // Array order is display order. Only the TextSettingsListItem rows get this fragment as
        // listener, and their ids 0 to 3 are what onClick dispatches on. The toggle rows take
        // their state from the bellaFen field passed in.
        listAdapter = new BellaFenListAdapter(context, new BellaFenListItem[]{
                new HeaderListItem(LocaleController.getString("General", R.string.General)),
                new TextCheckListItem(bellaFen.deleteFromGallery, LocaleController.getString(R.string.deleteFromGallery)),
                new TextSettingsListItem(1, LocaleController.getString(R.string.voiceSpeed), df.format(bellaFen.getVoiceSpeed()), this),
                new TextSettingsListItem(2, LocaleController.getString(R.string.seekPercent), String.valueOf(bellaFen.getSeekPercent()) + "%", this),
                new TextSettingsListItem(3, LocaleController.getString(R.string.seekSecond), LocaleController.formatPluralString("Seconds", bellaFen.getSeekSecond()), this),
                new TextCheckListItem(bellaFen.seekBySecond, LocaleController.getString(R.string.seekBySecond)),
                new HeaderListItem(LocaleController.getString("SharedVoiceTab2", R.string.SharedVoiceTab2)),
                new TextCheckListItem(bellaFen.deviceSoundInVoiceRecorder, LocaleController.getString(R.string.deviceSoundInVoiceRecorder), LocaleController.getString(R.string.deviceSoundInVoiceRecorderdec)),
                new TextSettingsListItem(0, LocaleController.getString(R.string.sampleRate), LocaleController.getString(getSampleRateTitle()), this),
                new TextCheckListItem(bellaFen.soundInVoiceRecorder, LocaleController.getString(R.string.soundInVoiceRecorder)),
                new TextCheckListItem(bellaFen.vibrateInVoiceRecorder, LocaleController.getString(R.string.vibrateInVoiceRecorder)),
                new TextCheckListItem(bellaFen.vibrateInVoiceRecorder2, LocaleController.getString(R.string.vibrateInVoiceRecorder2)),
                new TextCheckListItem(bellaFen.voiceLockVibrate, LocaleController.getString(R.string.voiceLockVibrate)),
                new TextCheckListItem(bellaFen.askBeforeSendVoice, LocaleController.getString(R.string.askBeforeSendVoice)),
                new TextCheckListItem(bellaFen.resumeVoice, LocaleController.getString(R.string.resumeVoice)),
                new TextCheckListItem(bellaFen.voiceFrontSpeaker, LocaleController.getString(R.string.voiceFrontSpeaker)),
                new TextCheckListItem(bellaFen.autoDownloadPlayNextVoice, LocaleController.getString(R.string.autoDownloadPlayNextVoice)),
                new TextCheckListItem(Integer.MAX_VALUE, LocaleController.getString("DebugMenuEnablePauseMusic", R.string.DebugMenuEnablePauseMusic), null, false) {
                    // This entry reads and toggles SharedConfig.pauseMusicOnRecord rather than a
                    // bellaFen field, so the switch reflects the shared setting.
                    @Override
                    public boolean getValue() {
                        return SharedConfig.pauseMusicOnRecord;
                    }

                    @Override
                    public boolean toggleValue() {
                        // Toggles the shared flag and then reads it back, so the row receives the
                        // new state.
                        SharedConfig.togglePauseMusicOnRecord();
                        return SharedConfig.pauseMusicOnRecord;
                    }

                },

                new HeaderListItem(LocaleController.getString("SharedMusicTab2", R.string.SharedMusicTab2)),
                new TextCheckListItem(bellaFen.resumeMusic, LocaleController.getString(R.string.resumeMusic)),
                new TextCheckListItem(bellaFen.musicFrontSpeaker, LocaleController.getString(R.string.musicFrontSpeaker)),
                new TextCheckListItem(bellaFen.autoDownloadPlayNextMusic, LocaleController.getString(R.string.autoDownloadPlayNextMusic)),

                new HeaderListItem( LocaleController.getString("AttachVideo", R.string.AttachVideo)),
                new TextCheckListItem(bellaFen.seekBarAccessibility2, LocaleController.getString(R.string.seekBarAccessibility2)),
                new TextCheckListItem(bellaFen.playerControllerInTop, LocaleController.getString(R.string.playerControllerInTop)) {
                    @Override
                    public boolean toggleValue() {
                        // Asks parentLayout to rebuild its fragments, then lets super flip the
                        // stored option and return its new value. The next two rows do the same.
                        VoiceSettings.this.parentLayout.rebuildFragments(0);
                        return super.toggleValue();
                    }
                },
                new TextCheckListItem(bellaFen.nextPreviousBtn, LocaleController.getString(R.string.nextPreviousBtn)) {
                    @Override
                    public boolean toggleValue() {
                        VoiceSettings.this.parentLayout.rebuildFragments(0);
                        return super.toggleValue();
                    }
                },
                new TextCheckListItem(bellaFen.lowOpacity, LocaleController.getString(R.string.lowOpacity)) {
                    @Override
                    public boolean toggleValue() {
                        VoiceSettings.this.parentLayout.rebuildFragments(0);
                        return super.toggleValue();
                    }
                },
        });

        // The root is a FrameLayout. The list fills it and the action bar is added last, so the
        // bar draws above the list.
        fragmentView = new FrameLayout(context);
        fragmentView.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray));
        FrameLayout frameLayout = (FrameLayout) fragmentView;

        listView = new RecyclerListView(context);
        listView.setVerticalScrollBarEnabled(false);
        // A vertical layout that is not reversed, so rows appear in array order from the top.
        listView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        frameLayout.addView(listView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.TOP | Gravity.LEFT));

        listView.setAdapter(listAdapter);

        frameLayout.addView(actionBar);
        return fragmentView;
    }

    @Override
    public void onClick (BellaFenListItem item) {
        // Dispatches by row id: 1 is voice speed, 2 is seek percent, 3 is seek seconds and 0 is
        // sample rate. Other ids do nothing.
        if (item.getId() == 1) {
            // The callback rewrites the row with the same one-decimal format used when the list is
            // built.
            changeVoiceSpeed(VoiceSettings.this, new OnVoiceChanged() {
                @Override
                public void onVoiceChanged(float speed) {
                    ((TextSettingsListItem)item).setValue(df.format(speed));
                }
            });
        } else if (item.getId() == 2 || item.getId() == 3){
            AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
            builder.setTitle(LocaleController.getString(item.getId() == 2 ? R.string.seekPercent : R.string.seekSecond));
            EditTextBoldCursor editText = new EditTextBoldCursor(getParentActivity()) {
                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    // Ignores the height spec from the parent and measures the field exactly 64dp
                    // tall.
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(64), MeasureSpec.EXACTLY));
                }
            };
            editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            editText.setText(String.valueOf(item.getId() == 2 ? bellaFen.getSeekPercent() : bellaFen.getSeekSecond()));
            editText.setTextColor(Theme.getColor(Theme.key_dialogTextBlack));
            editText.setHintText(item.getId() == 2 ? "%" : "s");
            editText.setHeaderHintColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlueHeader));
            editText.setSingleLine(true);
            editText.setFocusable(true);
            // Limits the keyboard to digits. An empty field or a number too large for an int still
            // reaches parseInt, which throws, and that case is handled by the catch below.
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            editText.setTransformHintToHeader(true);
            editText.setLineColors(Theme.getColor(Theme.key_windowBackgroundWhiteInputField), Theme.getColor(Theme.key_windowBackgroundWhiteInputFieldActivated), Theme.getColor(Theme.key_windowBackgroundWhiteRedText3));
            editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            editText.setBackgroundDrawable(null);
            editText.requestFocus();
            editText.setPadding(0, 0, 0, 0);
            builder.setView(editText);

            builder.setPositiveButton(LocaleController.getString("OK", R.string.OK), (dialog, which) -> {
                try {
                    int value = Integer.parseInt(editText.getText().toString());
                    // Both bounds are exclusive: percent accepts 1 to 99 and seconds accepts 1 to
                    // 7199. For example, 0, 100 for percent or 7200 for seconds shows the toast.
                    // On success the row text is rebuilt from the getter, so it shows what
                    // bellaFen stored.
                    if (value > 0 && value < (item.getId()== 2 ? 100 : 7200)) {
                        if (item.getId()== 2) {
                            bellaFen.setSeekPercent(value);
                        } else {
                            bellaFen.setSeekSecond(value);
                        }
                        ((TextSettingsListItem)item).setValue(item.getId()== 2 ? (String.valueOf(bellaFen.getSeekPercent()) + "%") : LocaleController.formatPluralString("Seconds", bellaFen.getSeekSecond()));
                    } else {
                        Toast.makeText(getContext(), "Incorrect Value", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    // Reached when parseInt fails, for example on empty text, and reports it the
                    // same way as an out-of-range value.
                    Toast.makeText(getContext(), "Incorrect Value", Toast.LENGTH_SHORT).show();
                }
            });
            builder.setNegativeButton(LocaleController.getString("Cancel", R.string.Cancel), null);
            // builder.show() returns a dialog that is already displayed. Focus and the keyboard
            // are then requested from the show listener.
            AlertDialog dialog = builder.show();
            dialog.setOnShowListener(dialog1 -> {
                editText.requestFocus();
                AndroidUtilities.showKeyboard(editText);
            });
            // Layout params exist only after the field is attached to the dialog, which is why
            // this code runs after show. If they are null, the margins and centering are skipped.
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) editText.getLayoutParams();
            if (layoutParams != null) {
                if (layoutParams instanceof FrameLayout.LayoutParams) {
                    ((FrameLayout.LayoutParams) layoutParams).gravity = Gravity.CENTER_HORIZONTAL;
                }
                layoutParams.rightMargin = layoutParams.leftMargin = AndroidUtilities.dp(24);
                layoutParams.height = AndroidUtilities.dp(36);
                editText.setLayoutParams(layoutParams);
            }
            editText.setSelection(0, editText.getText().length());

        } else if (item.getId() == 0) {
            // Without an attached activity no dialog can be built, so the click is ignored.
            if (getParentActivity() == null) {
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
            builder.setTitle(LocaleController.getString(R.string.sampleRate));
            LinearLayout linearLayout = new LinearLayout(getParentActivity());
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            // A one-element array lets the click lambdas change the pending rate. Nothing is
            // stored until Done is pressed, so closing the dialog any other way discards the
            // choice.
            final int[] sampleRate = {bellaFen.getSampleRate()};
            RadioCell[] cells = new RadioCell[sampleRates.length];
            for (int i = 0; i < sampleRates.length; i++) {
                cells[i] = new RadioCell(getContext());
                // A cell starts checked only if it matches the stored rate, so a rate outside the
                // list leaves none checked. The third argument is false only for the last cell.
                cells[i].setText(LocaleController.getString(sampleRatesNames[i]), sampleRate[0] == sampleRates[i], i != sampleRates.length - 1);
                // The tag holds the rate boxed as an Integer. The click handler unboxes it, so the
                // handler does not depend on the loop index.
                cells[i].setTag(sampleRates[i]);
                cells[i].setOnClickListener(v -> {
                    sampleRate[0] = (Integer) v.getTag();
                    for (int a1 = 0; a1 < cells.length; a1++) {
                        // Rechecks every cell against the new choice, so only the clicked rate
                        // stays checked.
                        cells[a1].setChecked(sampleRate[0] == sampleRates[a1], true);
                    }
                });
                linearLayout.addView(cells[i]);
            }
            builder.setView(linearLayout);
            // Done is wired as the negative button and is the only place the choice is committed.
            builder.setNegativeButton(LocaleController.getString("Done", R.string.Done), (dialog, which) -> {
                bellaFen.setSampleRate(sampleRate[0]);
                // Called after setSampleRate, so it runs once the new rate is stored. The row
                // label is then recomputed through getSampleRateTitle.
                MediaController.getInstance().initSampleRate();
                ((TextSettingsListItem) item).setValue(LocaleController.getString(getSampleRateTitle()));
            });
            showDialog(builder.create());
        }
    }

    /**
     * Receives the chosen speed after it has been stored in bellaFen.
     */
    public interface OnVoiceChanged {
        void onVoiceChanged(float voiceSpeed);
    }

    /**
     * Returns without showing anything when the fragment has no activity.
     */
    public static void changeVoiceSpeed(BaseFragment fragment, OnVoiceChanged onVoiceChanged) {
        if (fragment.getParentActivity() == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getParentActivity());
        builder.setTitle(LocaleController.getString(R.string.voiceSpeed));
        LinearLayout linearLayout = new LinearLayout(fragment.getParentActivity());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        final float[] selectedVoiceSpeed = {bellaFen.getVoiceSpeed()};
        // Offers 20 speeds from 1.1 to 3.0 in steps of 0.1: a=0 gives 1.1 and a=19 gives 1.1 plus
        // 1.9, which is 3.0.
        final RadioCell[] cells = new RadioCell[20];
        for (int a = 0; a < 20; a++) {
            float value = 1.1f + (float) a / 10;
            cells[a] = new RadioCell(fragment.getContext());
            // Uses exact float equality, so a cell is checked only when the stored speed equals
            // its computed value. A stored speed outside the range, such as 1.0, leaves none
            // checked.
            cells[a].setText(df.format(value), selectedVoiceSpeed[0] == value, a != 19);
            cells[a].setTag(value);
            cells[a].setOnClickListener(v -> {
                selectedVoiceSpeed[0] = (Float) v.getTag();
                for (int i = 0; i < cells.length; i++) {
                    // The cast unboxes the Float tag, and the comparison uses the same exact
                    // equality as the initial check.
                    cells[i].setChecked(selectedVoiceSpeed[0] == (float)cells[i].getTag(), true);
                }
            });
            linearLayout.addView(cells[a]);
        }
        builder.setView(linearLayout);
        // Stores the pending speed first and then passes it to the callback. The callback may be
        // null, in which case only the store happens.
        builder.setNegativeButton(LocaleController.getString("Done", R.string.Done), (dialog, which) -> {
            bellaFen.setVoiceSpeed(selectedVoiceSpeed[0]);
            if (onVoiceChanged != null) {
                onVoiceChanged.onVoiceChanged(selectedVoiceSpeed[0]);
            }
        });

        fragment.showDialog(builder.create());
    }

}
