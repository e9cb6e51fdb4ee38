/*
 * Settings screen that lists the sub-setting pages plus backup and restore entries, and reacts to
 * taps on them. createView builds the action bar and a RecyclerListView fed by a
 * BellaFenListAdapter. Each text item carries one of the id constants and this fragment as its
 * listener, so every tap comes back to onClick. onClick then opens the matching settings fragment,
 * or opens a FileDialog that writes the string from bellaFen.backup() to a file or passes a chosen
 * file's text to bellaFen.restore().
 */
package ir.velverex;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;

import ir.FileDialog;
import ir.bellaFen;
import ir.velverex.Adapter.BellaFenListAdapter;
import ir.velverex.BellaFenListItems.BellaFenListItem;
import ir.velverex.BellaFenListItems.HeaderListItem;
import ir.velverex.BellaFenListItems.TextSettingsListItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.RecyclerListView;

/**
 * Serves as its own item click listener, so the list items and the onClick switch must use the
 * same id constants.
 */
public class BellaFenSettings extends BaseFragment implements BellaFenListItem.OnClickListener {

    // List item ids
    private static final int GENERAL = 0;
    /**
     * Ids are matched by value in onClick, so each constant must stay distinct from the others.
     */
    private static final int MESSAGES = 1;
    private static final int CHATS = 2;
    private static final int VOICE = 3;
    private static final int MENU = 4;
    private static final int BACKUP = 5;
    private static final int RESTORE = 6;

    private BellaFenListAdapter listAdapter;
    private RecyclerListView listView;

    @Override
    public boolean onFragmentCreate() {
        super.onFragmentCreate();
        return true;
    }

    @Override
    public View createView(Context context) {
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setTitle(bellaFen.getString(R.string.bellaFenSettings));
        if (AndroidUtilities.isTablet()) {
            actionBar.setOccupyStatusBar(false);
        }
        actionBar.setAllowOverlayTitle(true);
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                // Only id -1 is handled here, and it closes this fragment.
                if (id == -1) {
                    finishFragment();
                }
            }
        });
        // Order of this array is the on-screen order. The header is built with no id or listener,
        // while each text item passes this fragment as its listener.
        listAdapter = new BellaFenListAdapter(context, new BellaFenListItem[] {
                new TextSettingsListItem(GENERAL, bellaFen.getString(R.string.bellaFen_GeneralSettings)
                        , this),
                new TextSettingsListItem(MESSAGES, bellaFen.getString(R.string.bellaFen_MessagesSettings),
                        this),
                new TextSettingsListItem(CHATS, bellaFen.getString(R.string.bellaFen_ChatsSettings),
                        this),
                new TextSettingsListItem(VOICE, bellaFen.getString(R.string.bellaFen_VoiceSettings),
                        this),
                new TextSettingsListItem(MENU, bellaFen.getString(R.string.bellaFen_MenuSettings),
                        this),
                new HeaderListItem(bellaFen.getString(R.string.backup_restore)),
                new TextSettingsListItem(BACKUP, bellaFen.getString(R.string.backup),
                        this),
                new TextSettingsListItem(RESTORE, bellaFen.getString(R.string.restore),
                        this, false)
        });

        fragmentView = new FrameLayout(context);
        fragmentView.setBackgroundColor(Theme.getColor("windowBackgroundGray"));
        FrameLayout frameLayout = (FrameLayout) fragmentView;

        listView = new RecyclerListView(context);
        listView.setVerticalScrollBarEnabled(false);
        listView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        frameLayout.addView(listView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.TOP | Gravity.LEFT));

        listView.setAdapter(listAdapter);

        // The action bar is added after the list, so the FrameLayout draws it on top of the list.
        frameLayout.addView(actionBar);
        return fragmentView;
    }

    @Override
    public void onClick(BellaFenListItem item) {
        // Ids not listed here fall through the switch and do nothing.
        switch (item.getId()) {
            case GENERAL: presentFragment(new GeneralSettings()); break;
            case MESSAGES: presentFragment(new MessagesSettings()); break;
            case CHATS: presentFragment(new ChatsSettings()); break;
            case VOICE: presentFragment(new VoiceSettings()); break;
            case MENU: presentFragment(new MenuSettings()); break;
            case BACKUP: {
                // Backup and restore both open their dialog in the same folder, a
                // version-type-specific subfolder of the public Downloads directory, so restore
                // starts where backup writes by default.
                File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "bellaFen" + bellaFen.getVersionType());
                if(!folder.exists()) folder.mkdir();
                FileDialog dialog = new FileDialog(getParentActivity(), folder);
                // Write the settings backup into the chosen directory
                dialog.addDirectoryListener(directory -> {
                    // The fields run from year down to second, so backup names sort in time order.
                    // Two backups in the same second get the same name, and the second one
                    // overwrites the first because FileOutputStream truncates an existing file.
                    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                    File file = new File(directory, timeStamp + ".bellaFenSetting");
                    try (FileOutputStream fos = new FileOutputStream(file)) {
                        // The backup string is encoded with the platform default charset. Restore
                        // decodes with the same default through new String(bytes).
                        fos.write(bellaFen.backup().getBytes());
                        Toast.makeText(getContext(), "Backup saved", Toast.LENGTH_SHORT).show();
                    }catch (Exception e) {
                        e.printStackTrace();
                        Log.e("backup: ", file.getPath(), e);
                    }
                });
                // Directory mode, so the directory listener above receives the folder the user
                // picks.
                dialog.setSelectDirectoryOption(true);
                dialog.showDialog();
                break;
            }
            case RESTORE: {
                File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "bellaFen" + bellaFen.getVersionType());
                if(!folder.exists()) folder.mkdir();
                // Only files ending in the same suffix that backup writes are offered for restore.
                FileDialog dialog = new FileDialog(getParentActivity(), folder, ".bellaFenSetting");
                // Read the chosen backup file and restore settings from it
                dialog.addFileListener(file -> {
                    try (FileInputStream fis = new FileInputStream(file)) {
                        // The buffer is sized by available() and filled by a single read. The
                        // whole text is then handed to bellaFen.restore.
                        byte[] b = new byte[fis.available()];
                        fis.read(b);
                        bellaFen.restore(new String(b));
                    }catch (Exception e) {
                        e.printStackTrace();
                        // Failures are logged with the file path under the same tag used for
                        // backup.
                        Log.e("backup: ", file.getPath(), e);
                    }
                });
                // File mode, so the file listener above receives the chosen backup file.
                dialog.setSelectDirectoryOption(false);
                dialog.showDialog();
                break;
            }
        }
    }

}
