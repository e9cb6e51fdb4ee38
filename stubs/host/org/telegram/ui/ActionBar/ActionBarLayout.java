/*
 * Host stand-in: the messaging app's navigation layout. It holds the fragment stack of
 * LaunchActivity and shows the top fragment with its action bar. Plain, written from this
 * project's callers.
 */
package org.telegram.ui.ActionBar;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

public class ActionBarLayout extends FrameLayout {

    private static final WeakHashMap<View, Boolean> offsetViews = new WeakHashMap<>();

    private final Activity parentActivity;
    private final ArrayList<BaseFragment> fragmentsStack = new ArrayList<>();

    public ActionBarLayout(Activity activity) {
        super(activity);
        parentActivity = activity;
    }

    public Activity getParentActivity() {
        return parentActivity;
    }

    public List<BaseFragment> getFragmentStack() {
        return fragmentsStack;
    }

    public BaseFragment getLastFragment() {
        return fragmentsStack.isEmpty() ? null : fragmentsStack.get(fragmentsStack.size() - 1);
    }

    /** The activity resumed or paused: so is the top fragment. */
    public void onResume() {
        BaseFragment last = getLastFragment();
        if (last != null) {
            last.onResume();
        }
    }

    public void onPause() {
        BaseFragment last = getLastFragment();
        if (last != null) {
            last.onPause();
        }
    }

    /**
     * The new fragment replaces the old one at once, without the slide animation the host layout
     * plays.
     */
    public boolean presentFragment(BaseFragment fragment, boolean removeLast) {
        if (fragment == null) {
            return false;
        }
        fragment.setParentLayout(this);
        if (!fragment.onFragmentCreate()) {
            fragment.setParentLayout(null);
            return false;
        }
        BaseFragment last = getLastFragment();
        if (last != null) {
            last.onPause();
        }
        fragmentsStack.add(fragment);
        showLastFragment();
        if (removeLast && last != null) {
            removeFragmentFromStack(last);
        }
        return true;
    }

    /** Back on the top fragment: closes it unless it keeps itself open. Answers whether back was handled. */
    public boolean onBackPressed() {
        BaseFragment last = getLastFragment();
        if (last == null) {
            return false;
        }
        if (last.getActionBar() != null && last.getActionBar().isSearchFieldVisible()) {
            last.getActionBar().closeSearchField();
            return true;
        }
        if (last.onBackPressed(true)) {
            if (fragmentsStack.size() <= 1) {
                return false;
            }
            closeFragment(last);
        }
        return true;
    }

    void closeFragment(BaseFragment fragment) {
        if (fragment == getLastFragment() && fragmentsStack.size() <= 1) {
            parentActivity.finish();
            return;
        }
        removeFragmentFromStack(fragment);
    }

    void removeFragmentFromStack(BaseFragment fragment) {
        boolean wasLast = fragment == getLastFragment();
        if (!fragmentsStack.remove(fragment)) {
            return;
        }
        fragment.onPause();
        fragment.onFragmentDestroy();
        fragment.setParentLayout(null);
        if (wasLast && !fragmentsStack.isEmpty()) {
            showLastFragment();
        }
    }

    /** Rebuilds the views of every fragment below the top one, so they show changed settings when uncovered. */
    public void rebuildFragments(int flags) {
        for (int i = 0; i < fragmentsStack.size() - 1; i++) {
            fragmentsStack.get(i).clearViews();
        }
    }

    private void showLastFragment() {
        BaseFragment fragment = getLastFragment();
        View view = fragment.ensureView(parentActivity);
        ActionBar actionBar = fragment.getActionBar();
        removeAllViews();
        View content = view;
        if (actionBar != null && actionBar.getParent() instanceof View && ((View) actionBar.getParent()).getTag() == ActionBarLayout.class) {
            detach(actionBar);
        }
        if (actionBar != null && actionBar.getParent() == null) {
            LinearLayout column = new LinearLayout(parentActivity);
            column.setTag(ActionBarLayout.class);
            column.setOrientation(LinearLayout.VERTICAL);
            column.addView(actionBar, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ActionBar.getCurrentActionBarHeight()));
            if (view != null) {
                detach(view);
                column.addView(view, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
            }
            content = column;
        } else if (view != null) {
            detach(view);
            if (actionBar != null && actionBar.getParent() instanceof ViewGroup) {
                placeBelowActionBar((ViewGroup) actionBar.getParent(), actionBar);
            }
        }
        if (content != null) {
            addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        fragment.onResume();
    }

    /** A fragment that adds its bar over its own content gets the content laid out below the bar, as the host's container does. */
    private static void placeBelowActionBar(ViewGroup parent, ActionBar actionBar) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child != actionBar && child.getLayoutParams() instanceof MarginLayoutParams && !offsetViews.containsKey(child)) {
                ((MarginLayoutParams) child.getLayoutParams()).topMargin += ActionBar.getCurrentActionBarHeight();
                offsetViews.put(child, Boolean.TRUE);
            }
        }
    }

    private static void detach(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
