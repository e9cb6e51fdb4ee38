/*
 * Host stand-in: the messaging app's BaseFragment (one screen on the navigation stack that
 * LaunchActivity holds). Plain, written from this project's callers.
 */
package org.telegram.ui.ActionBar;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import org.telegram.messenger.MessagesController;
import org.telegram.messenger.MessagesStorage;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.ConnectionsManager;

/**
 * A plain screen base that numbers each instance from a static counter, builds its view once
 * through ensureView and forwards navigation to ActionBarLayout.
 */
public abstract class BaseFragment {

    private static int lastClassGuid;

    protected View fragmentView;
    protected ActionBar actionBar;
    protected ActionBarLayout parentLayout;
    protected Bundle arguments;
    protected int classGuid;
    protected int currentAccount = UserConfig.selectedAccount;
    protected boolean isFinished;
    protected Dialog visibleDialog;

    public BaseFragment() {
        classGuid = ++lastClassGuid;
    }

    public BaseFragment(Bundle args) {
        this();
        arguments = args;
    }

    public boolean onFragmentCreate() {
        return true;
    }

    /**
     * This stub only marks the fragment finished and dismisses its dialog, while the host also
     * cancels the requests and storage tasks tied to classGuid here.
     */
    public void onFragmentDestroy() {
        isFinished = true;
        if (visibleDialog != null && visibleDialog.isShowing()) {
            visibleDialog.dismiss();
        }
    }

    public View createView(Context context) {
        return null;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public boolean onBackPressed(boolean invoked) {
        return true;
    }

    public void onActivityResultFragment(int requestCode, int resultCode, Intent data) {
    }

    public View getFragmentView() {
        return fragmentView;
    }

    public ActionBar getActionBar() {
        return actionBar;
    }

    /** Builds the bar and the view the first time the fragment is shown. */
    View ensureView(Context context) {
        if (fragmentView == null) {
            actionBar = new ActionBar(context);
            fragmentView = createView(context);
        }
        return fragmentView;
    }

    void clearViews() {
        fragmentView = null;
        actionBar = null;
    }

    void setParentLayout(ActionBarLayout layout) {
        parentLayout = layout;
    }

    public Activity getParentActivity() {
        return parentLayout != null ? parentLayout.getParentActivity() : null;
    }

    public boolean isFinishing() {
        return isFinished || getParentActivity() == null || getParentActivity().isFinishing();
    }

    public Context getContext() {
        return getParentActivity();
    }

    public Theme.ResourcesProvider getResourceProvider() {
        return null;
    }

    public int getThemedColor(int key) {
        return Theme.getColor(key, getResourceProvider());
    }

    public boolean presentFragment(BaseFragment fragment) {
        return parentLayout != null && parentLayout.presentFragment(fragment, false);
    }

    public boolean presentFragment(BaseFragment fragment, boolean removeLast) {
        return parentLayout != null && parentLayout.presentFragment(fragment, removeLast);
    }

    public void finishFragment() {
        if (parentLayout != null) {
            parentLayout.closeFragment(this);
        }
    }

    public void removeSelfFromStack() {
        if (parentLayout != null) {
            parentLayout.removeFragmentFromStack(this);
        }
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        Activity activity = getParentActivity();
        if (activity != null) {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    public Dialog showDialog(Dialog dialog) {
        if (dialog == null || getParentActivity() == null) {
            return null;
        }
        if (visibleDialog != null && visibleDialog.isShowing()) {
            visibleDialog.dismiss();
        }
        // No dismiss listener is set here, unlike the host, so visibleDialog keeps pointing at a
        // dialog the user has already closed.
        visibleDialog = dialog;
        dialog.show();
        return dialog;
    }

    public int getCurrentAccount() {
        return currentAccount;
    }

    public MessagesController getMessagesController() {
        return MessagesController.getInstance(currentAccount);
    }

    public UserConfig getUserConfig() {
        return UserConfig.getInstance(currentAccount);
    }

    public NotificationCenter getNotificationCenter() {
        return NotificationCenter.getInstance(currentAccount);
    }

    public MessagesStorage getMessagesStorage() {
        return MessagesStorage.getInstance(currentAccount);
    }

    public ConnectionsManager getConnectionsManager() {
        return ConnectionsManager.getInstance(currentAccount);
    }
}
