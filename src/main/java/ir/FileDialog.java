package ir;

import android.app.Activity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.AlertDialog;

/**
 * Folder and file chooser on the host AlertDialog. It lists the current folder's subfolders and,
 * when an extension filter is set, its matching files, folders first and each sorted by name, after
 * a ".." entry for the parent folder. Tapping a folder opens it in a new dialog; tapping a file
 * chooses it. With the select-directory option a positive button chooses the current folder.
 */
public class FileDialog {

    private static final String PARENT_DIR = "..";

    public interface DirectoryListener {
        void directorySelected(File directory);
    }

    public interface FileListener {
        void fileSelected(File file);
    }

    private final Activity activity;
    // Lowercase, or null to list folders only.
    private final String fileEndsWith;
    private final ArrayList<DirectoryListener> directoryListeners = new ArrayList<>();
    private final ArrayList<FileListener> fileListeners = new ArrayList<>();
    private boolean selectDirectoryOption;
    private File currentPath;
    private String[] fileList;

    public FileDialog(Activity activity, File path) {
        this(activity, path, null);
    }

    public FileDialog(Activity activity, File path, String fileEndsWith) {
        this.activity = activity;
        // Matched case-insensitively, as bellaFenBackup matches backup names.
        this.fileEndsWith = fileEndsWith != null ? fileEndsWith.toLowerCase(Locale.US) : null;
        loadFileList(path);
    }

    public void addDirectoryListener(DirectoryListener listener) {
        directoryListeners.add(listener);
    }

    public void addFileListener(FileListener listener) {
        fileListeners.add(listener);
    }

    public void setSelectDirectoryOption(boolean selectDirectoryOption) {
        this.selectDirectoryOption = selectDirectoryOption;
    }

    public void showDialog() {
        if (activity == null || activity.isFinishing()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(currentPath.getPath());
        builder.setItems(fileList, false, (dialog, which) -> {
            File chosen = getChosenFile(fileList[which]);
            dialog.dismiss();
            if (chosen.isDirectory()) {
                loadFileList(chosen);
                showDialog();
            } else {
                for (FileListener listener : new ArrayList<>(fileListeners)) {
                    listener.fileSelected(chosen);
                }
            }
        });
        if (selectDirectoryOption) {
            builder.setPositiveButton(LocaleController.getString(R.string.OK), (dialog, which) -> {
                for (DirectoryListener listener : new ArrayList<>(directoryListeners)) {
                    listener.directorySelected(currentPath);
                }
            });
        }
        builder.setNegativeButton(LocaleController.getString(R.string.Cancel), null);
        builder.show();
    }

    private void loadFileList(File path) {
        currentPath = path;
        ArrayList<String> dirs = new ArrayList<>();
        ArrayList<String> files = new ArrayList<>();
        // listFiles gives null for a folder that is missing or cannot be read; it is shown empty.
        File[] entries = path.listFiles();
        if (entries != null) {
            for (File entry : entries) {
                String name = entry.getName();
                if (entry.isDirectory()) {
                    dirs.add(name);
                } else if (fileEndsWith != null && name.toLowerCase(Locale.US).endsWith(fileEndsWith)) {
                    files.add(name);
                }
            }
        }
        Collections.sort(dirs, String.CASE_INSENSITIVE_ORDER);
        Collections.sort(files, String.CASE_INSENSITIVE_ORDER);
        ArrayList<String> list = new ArrayList<>();
        if (path.getParentFile() != null) list.add(PARENT_DIR);
        list.addAll(dirs);
        list.addAll(files);
        fileList = list.toArray(new String[0]);
    }

    private File getChosenFile(String name) {
        if (PARENT_DIR.equals(name)) return currentPath.getParentFile();
        return new File(currentPath, name);
    }
}
