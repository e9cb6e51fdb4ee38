/*
 * Host stand-in: the messaging app's photo viewer, opened for one image; it shows the image in a
 * full-screen dialog. Plain, written from this project's callers.
 */
package org.telegram.ui;

import android.app.Dialog;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;

import org.telegram.messenger.MediaController;
import org.telegram.ui.ActionBar.BaseFragment;

/**
 * Keeps one lazily created shared viewer; setParentActivity must run before openPhotoForSelect,
 * which returns false without a parent activity or with an index outside the list, and each open
 * dismisses the previous dialog first.
 */
public class PhotoViewer {

    public interface PhotoViewerProvider {
    }

    public static class EmptyPhotoViewerProvider implements PhotoViewerProvider {
    }

    private static PhotoViewer instance;

    private BaseFragment parentFragment;
    private Dialog dialog;

    public static boolean hasInstance() {
        return instance != null;
    }

    public static PhotoViewer getInstance() {
        if (instance == null) {
            instance = new PhotoViewer();
        }
        return instance;
    }

    public void setParentActivity(BaseFragment fragment) {
        parentFragment = fragment;
    }

    public boolean isVisible() {
        return dialog != null && dialog.isShowing();
    }

    public boolean openPhotoForSelect(ArrayList<Object> photos, int index, int type, boolean documentsPicker, PhotoViewerProvider provider, ChatActivity chatActivity) {
        if (parentFragment == null || parentFragment.getParentActivity() == null || index < 0 || index >= photos.size()) {
            return false;
        }
        MediaController.PhotoEntry entry = (MediaController.PhotoEntry) photos.get(index);
        ImageView imageView = new ImageView(parentFragment.getParentActivity());
        imageView.setImageBitmap(BitmapFactory.decodeFile(entry.path));
        imageView.setContentDescription(new File(entry.path).getName());
        closePhoto(false, false);
        dialog = new Dialog(parentFragment.getParentActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(imageView);
        dialog.show();
        return true;
    }

    public void closePhoto(boolean animated, boolean fromEditMode) {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
