/*
 * Host stand-in: the messaging app's LaunchActivity. It holds the fragment stack, shows the chat
 * list first, forwards back and activity results to the top fragment, and hands tg: links to
 * this add-on's app actions. Plain, written from this project's callers.
 */
package org.telegram.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import ir.selsaria.BellaFenAppActions;

import org.telegram.ui.ActionBar.ActionBarLayout;
import org.telegram.ui.ActionBar.BaseFragment;

public class LaunchActivity extends Activity {

    private static LaunchActivity instance;

    private ActionBarLayout actionBarLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        actionBarLayout = new ActionBarLayout(this);
        setContentView(actionBarLayout);
        actionBarLayout.presentFragment(new DialogsActivity(null), false);
        BellaFenAppActions.publishFeatureShortcuts(this);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            BellaFenAppActions.handle(intent.getData().toString());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        actionBarLayout.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        actionBarLayout.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
    }

    public boolean presentFragment(BaseFragment fragment, boolean removeLast, boolean forceWithoutAnimation) {
        // forceWithoutAnimation is ignored, and only removeLast is passed on. The real activity
        // uses it to skip the transition.
        return actionBarLayout.presentFragment(fragment, removeLast);
    }

    public ActionBarLayout getActionBarLayout() {
        return actionBarLayout;
    }

    public static BaseFragment getLastFragment() {
        return instance != null ? instance.actionBarLayout.getLastFragment() : null;
    }

    public static BaseFragment getLastFragmentIncludeMainTabs() {
        return getLastFragment();
    }

    @Override
    public void onBackPressed() {
        if (!actionBarLayout.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        BaseFragment fragment = getLastFragment();
        if (fragment != null) {
            fragment.onActivityResultFragment(requestCode, resultCode, data);
        }
    }
}
