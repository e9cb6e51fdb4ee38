/*
 * Describes one searchable setting and scores it against a query. The factories build four kinds
 * of item: a bellaFen option switch, a switch backed by custom callables, a plain action, or a
 * navigation entry that opens another fragment. matches normalizes the query and the item's title,
 * description and path, scores every token, and on success stores matchScore and a highlighted
 * title, which BellaFenSearchAdapter uses to sort and display results. performClick chooses what
 * to do by kind: navigation comes before the action, and the action comes before toggling.
 */
package ir.velverex.Search;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import ir.bellaFen;

import java.util.concurrent.Callable;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.BaseFragment;

public class BellaFenSearchItem {
    public final String title;
    public final String description;
    public final String[] path;
    public final int iconResId;
    public final int optionId;
    public final boolean isCheck;
    public final FragmentFactory targetFragmentFactory;
    public final ItemAction clickAction;

    /**
     * Optional callables for custom switches; a result counts as true only when it equals
     * Boolean.TRUE.
     */
    private final Callable customCheckedSupplier;
    private final Callable customToggleSupplier;
    /**
     * Set only by a successful matches call; a failed match leaves the values from an earlier
     * query in place.
     */
    public int matchScore;
    public CharSequence highlightedTitle;

    public interface FragmentFactory { BaseFragment create(); }
    public interface ItemAction { void run(BaseFragment fragment); }

    public BellaFenSearchItem(String title, String description, String[] path, int iconResId, int optionId, boolean isCheck, FragmentFactory factory, ItemAction action, Callable checkedSupplier, Callable toggleSupplier) {
        this.title = title == null ? "" : title;
        this.description = description == null ? "" : description;
        this.path = path == null ? new String[0] : path;
        this.iconResId = iconResId;
        this.optionId = optionId;
        this.isCheck = isCheck;
        this.targetFragmentFactory = factory;
        this.clickAction = action;
        this.customCheckedSupplier = checkedSupplier;
        this.customToggleSupplier = toggleSupplier;
    }

    public static BellaFenSearchItem ofCheck(String title, String description, String[] path, int iconResId, int optionId) {
        return new BellaFenSearchItem(title, description, path, iconResId, optionId, true, null, null, null, null);
    }

    public static BellaFenSearchItem ofCustomCheck(String title, String description, String[] path, int iconResId, Callable checkedSupplier, Callable toggleSupplier) {
        // Factories other than ofCheck use option id -1, so the option fallback in isChecked and
        // toggle yields false for those items.
        return new BellaFenSearchItem(title, description, path, iconResId, -1, true, null, null, checkedSupplier, toggleSupplier);
    }

    public static BellaFenSearchItem ofAction(String title, String description, String[] path, int iconResId, ItemAction clickAction) {
        return new BellaFenSearchItem(title, description, path, iconResId, -1, false, null, clickAction, null, null);
    }

    public static BellaFenSearchItem ofNavigation(String title, String description, String[] path, int iconResId, FragmentFactory targetFragmentFactory) {
        return new BellaFenSearchItem(title, description, path, iconResId, -1, false, targetFragmentFactory, null, null, null);
    }

    public boolean isChecked() {
        // A supplier that throws is ignored and the option fallback is used instead, which gives
        // false for id -1.
        if (customCheckedSupplier != null) {
            try { return Boolean.TRUE.equals(customCheckedSupplier.call()); } catch (Exception ignored) {}
        }
        return optionId >= 0 && bellaFen.getOption(optionId);
    }

    public boolean toggle() {
        if (customToggleSupplier != null) {
            try { return Boolean.TRUE.equals(customToggleSupplier.call()); } catch (Exception ignored) {}
        }
        // Returns whatever bellaFen.toggleOption returns; negative ids skip the call and return
        // false.
        return optionId >= 0 && bellaFen.toggleOption(optionId);
    }

    public boolean isChildItem() {
        return targetFragmentFactory != null;
    }

    /**
     * Navigation targets get this item as their initial focus before they are presented, and a
     * null fragment only stops the presenting step. Switch items toggle and then announce the
     * title followed by the checked or not-checked string.
     */
    public void performClick(BaseFragment fragment) {
        if (targetFragmentFactory != null) {
            BaseFragment target = targetFragmentFactory.create();
            if (target != null) {
                // Support nested search target logic
                if (target instanceof BellaFenSearchTarget) {
                    ((BellaFenSearchTarget) target).setInitialFocusItem(this);
                }
                if (fragment != null) fragment.presentFragment(target);
            }
        } else if (clickAction != null) {
            clickAction.run(fragment);
        } else if (isCheck) {
            boolean state = toggle();
            String announcement = LocaleController.getString(state ? R.string.bellaFen_Checked : R.string.bellaFen_NotChecked);
            bellaFen.makeAccessibilityAnnouncement(title + ": " + announcement);
        }
    }

    public boolean matches(String query, int highlightColor) {
        // Empty queries, and queries that normalize to nothing, match nothing.
        if (TextUtils.isEmpty(query)) return false;
        String normalizedQuery = normalize(query);
        if (normalizedQuery.isEmpty()) return false;

        String normTitle = normalize(title);
        String normDesc = normalize(description);

        StringBuilder pathBuilder = new StringBuilder();
        for (String s : path) pathBuilder.append(s).append(" ");
        String normPath = normalize(pathBuilder.toString());

        int localScore = 0;
        String[] tokens = normalizedQuery.split("\\s+");
        boolean allMatched = true;

        // Each token must occur in the title, description or path, or the item fails. A token
        // scores once, in the first field that contains it: 50 at the start of the title, 30
        // elsewhere in the title, 15 in the description and 10 in the path. For normalized title
        // 'dark theme' and description 'night mode', the query 'dark mode' scores 50 + 15 = 65.
        for (String token : tokens) {
            if (token.isEmpty()) continue;
            boolean foundToken = false;

            if (normTitle.contains(token)) { foundToken = true; localScore += normTitle.startsWith(token) ? 50 : 30; }
            else if (normDesc.contains(token)) { foundToken = true; localScore += 15; }
            else if (normPath.contains(token)) { foundToken = true; localScore += 10; }

            if (!foundToken) { allMatched = false; break; }
        }

        if (!allMatched) return false;

        this.matchScore = localScore;
        this.highlightedTitle = buildHighlightedTitle(tokens, highlightColor);
        return true;
    }

    private CharSequence buildHighlightedTitle(String[] tokens, int highlightColor) {
        if (title == null || title.isEmpty() || tokens == null || tokens.length == 0) return title;
        SpannableStringBuilder ssb = new SpannableStringBuilder(title);
        String normTitle = normalize(title);

        for (String token : tokens) {
            if (token.isEmpty()) continue;
            int searchStart = 0;
            while (searchStart < normTitle.length()) {
                int idx = normTitle.indexOf(token, searchStart);
                if (idx < 0) break;
                // Token positions come from the normalized title and are applied to the original
                // title; the end is clamped to the title length so setSpan stays in range.
                int endIdx = Math.min(idx + token.length(), ssb.length());
                if (idx < endIdx) ssb.setSpan(new ForegroundColorSpan(highlightColor), idx, endIdx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Searching resumes after each hit, so every non-overlapping occurrence gets
                // colored.
                searchStart = idx + token.length();
            }
        }
        return ssb;
    }

    public static String normalize(String input) {
        if (input == null) return "";
        // Folds Arabic letter variants to their Persian forms, turns the zero-width non-joiner
        // into a space and Persian digits into ASCII digits, before transliteration and
        // lowercasing.
        String normalized = input.trim()
                .replace('ي', 'ی').replace('ك', 'ک')
                .replace('أ', 'ا').replace('إ', 'ا').replace('آ', 'ا')
                .replace('\u200C', ' ')
                .replace('۰', '0').replace('۱', '1').replace('۲', '2').replace('۳', '3').replace('۴', '4')
                .replace('۵', '5').replace('۶', '6').replace('۷', '7').replace('۸', '8').replace('۹', '9');
        return AndroidUtilities.translitSafe(normalized).toLowerCase();
    }

    public String getAccessibilityDescription() {
        // Builds 'title, state, path segments joined by " > ", description', leaving out the state
        // for non-switch items, and leaving out an empty path or an empty description.
        StringBuilder sb = new StringBuilder(title);
        if (isCheck) {
            sb.append(", ");
            sb.append(LocaleController.getString(isChecked() ? R.string.bellaFen_Checked : R.string.bellaFen_NotChecked));
        }
        if (path != null && path.length > 0) {
            sb.append(", ");
            for (int i = 0; i < path.length; i++) {
                if (i > 0) sb.append(" > ");
                sb.append(path[i]);
            }
        }
        if (!TextUtils.isEmpty(description)) {
            sb.append(", ");
            sb.append(description);
        }
        return sb.toString();
    }
}
