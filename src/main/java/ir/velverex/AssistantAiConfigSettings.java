/*
 * Builds the Assistant AI settings screen from flags held in AssistantBridge: shared provider
 * rows, then four features (photo describe, voice summary, text summary, ask about messages), each
 * with an on/off row. Turning a feature off takes effect at once, but turning it on goes through a
 * consent dialog that shows the base URL of that feature's AiScope, and only its positive button
 * sets the flag. Every change ends in rebuild(), which calls buildItems again, so rows that depend
 * on a feature appear only while its flag is on. Clicks on plain rows are routed by numeric id in
 * onClick to sub-screens or language pickers.
 */
package ir.velverex;

import android.text.TextUtils;

import ir.tordabex.AssistantBridge;
import ir.bellaFen;
import ir.velverex.BellaFenListItems.BellaFenListItem;
import ir.velverex.BellaFenListItems.HeaderListItem;
import ir.velverex.BellaFenListItems.SpacerListItem;
import ir.velverex.BellaFenListItems.TextCheckListItem;
import ir.velverex.BellaFenListItems.TextSettingsListItem;
import ir.velverex.Search.BellaFenSearchIndex;

import java.util.ArrayList;
import java.util.List;

import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.AlertDialog;

/**
 * Assistant → AI configuration.
 *
 * <p>Shared provider/model rows plus consent-gated "Describe this photo (AI)"
 * with its target language, voice summary, text summary with its language,
 * and "Enable Ask about messages". Each feature may use its own provider.</p>
 */
public class AssistantAiConfigSettings extends AssistantAiSettings {

    @Override
    protected String getScreenTitle() {
        return bellaFen.getString(R.string.AssistantAi);
    }

    /**
     * The whole list is recreated from current bridge state on each rebuild. The numeric ids
     * passed here are what onClick and the own-provider toggles dispatch on, so they need to stay
     * distinct from each other and from ids onAiServiceClick handles.
     */
    @Override
    protected BellaFenListItem[] buildItems() {
        List<BellaFenListItem> list = new ArrayList<>();

        // Id 8 is the row onClick sends to AssistantConversationsSettings.
        list.add(new TextSettingsListItem(8, bellaFen.getString(R.string.AssistantConversations), this, false));
        list.add(new SpacerListItem());
        addAiServiceRows(list, AssistantBridge.AiScope.SHARED, false);

        // Describe (VLM)
        list.add(new HeaderListItem(bellaFen.getString(R.string.AssistantDescribeImage)));
        list.add(new TextCheckListItem(1, bellaFen.getString(R.string.AssistantDescribeWithAi),
                bellaFen.getString(R.string.AssistantDescribeWithAiInfo),
                AssistantBridge.isDescribeWithVlmEnabled()) {
            // Reads the bridge on each call, so the row follows the stored flag rather than the
            // value captured when the row was built.
            @Override
            public boolean getValue() {
                return AssistantBridge.isDescribeWithVlmEnabled();
            }

            @Override
            public boolean toggleValue() {
                // Disabling needs no consent: the flag is cleared and the list rebuilt. Enabling
                // only opens the consent dialog. In both branches the returned false is not the
                // new state; the flag changes solely through the bridge calls.
                if (AssistantBridge.isDescribeWithVlmEnabled()) {
                    AssistantBridge.setDescribeWithVlmEnabled(false);
                    rebuild();
                    return false;
                }
                confirmEnableDescribe();
                return false;
            }
        });
        // Language row (id 2) and own-provider toggle (id 5) exist only while describing is on, so
        // they vanish on the rebuild that follows disabling.
        if (AssistantBridge.isDescribeWithVlmEnabled()) {
            list.add(new TextSettingsListItem(2, bellaFen.getString(R.string.AssistantDescribeLanguage),
                    describeLanguageValue(), this, true));
            addOwnProviderRows(list, AssistantBridge.AiScope.DESCRIBE, 5);
        }

        // Voice summary
        list.add(new HeaderListItem(bellaFen.getString(R.string.AssistantVoiceSummary)));
        // Same off-at-once, on-after-consent pattern as the describe row, with consent through
        // confirmEnableSummary.
        list.add(new TextCheckListItem(3, bellaFen.getString(R.string.AssistantSummarizeWithAi),
                bellaFen.getString(R.string.AssistantSummarizeWithAiInfo),
                AssistantBridge.isSummarizeWithVlmEnabled()) {
            @Override
            public boolean getValue() {
                return AssistantBridge.isSummarizeWithVlmEnabled();
            }

            @Override
            public boolean toggleValue() {
                if (AssistantBridge.isSummarizeWithVlmEnabled()) {
                    AssistantBridge.setSummarizeWithVlmEnabled(false);
                    rebuild();
                    return false;
                }
                confirmEnableSummary();
                return false;
            }
        });
        // While voice summary is on, a speech model row and the VOICE own-provider toggle (id 6)
        // are added.
        if (AssistantBridge.isSummarizeWithVlmEnabled()) {
            addAiSpeechModelRow(list, true);
            addOwnProviderRows(list, AssistantBridge.AiScope.VOICE, 6);
        }

        // Text summary
        list.add(new HeaderListItem(bellaFen.getString(R.string.AssistantTextSummary)));
        // Same toggle pattern again; consent goes through confirmEnableSummarizeText.
        list.add(new TextCheckListItem(9, bellaFen.getString(R.string.AssistantSummarizeTextWithAi),
                bellaFen.getString(R.string.AssistantSummarizeTextWithAiInfo),
                AssistantBridge.isSummarizeTextEnabled()) {
            @Override
            public boolean getValue() {
                return AssistantBridge.isSummarizeTextEnabled();
            }

            @Override
            public boolean toggleValue() {
                if (AssistantBridge.isSummarizeTextEnabled()) {
                    AssistantBridge.setSummarizeTextEnabled(false);
                    rebuild();
                    return false;
                }
                confirmEnableSummarizeText();
                return false;
            }
        });
        // Summary language row (id 10) and the TEXT own-provider toggle (id 11) appear only while
        // text summary is on.
        if (AssistantBridge.isSummarizeTextEnabled()) {
            list.add(new TextSettingsListItem(10, bellaFen.getString(R.string.AssistantSummaryLanguage),
                    summaryLanguageValue(), this, true));
            addOwnProviderRows(list, AssistantBridge.AiScope.TEXT, 11);
        }

        // Ask about messages
        list.add(new HeaderListItem(bellaFen.getString(R.string.AssistantAskMessagesSection)));
        // Same toggle pattern; consent goes through confirmEnableAskMessages.
        list.add(new TextCheckListItem(4, bellaFen.getString(R.string.AssistantAskMessagesEnable),
                bellaFen.getString(R.string.AssistantAskMessagesInfo),
                AssistantBridge.isAskMessagesEnabled()) {
            @Override
            public boolean getValue() {
                return AssistantBridge.isAskMessagesEnabled();
            }

            @Override
            public boolean toggleValue() {
                if (AssistantBridge.isAskMessagesEnabled()) {
                    AssistantBridge.setAskMessagesEnabled(false);
                    rebuild();
                    return false;
                }
                confirmEnableAskMessages();
                return false;
            }
        });
        // Ask has no language row, only its own-provider toggle (id 7).
        if (AssistantBridge.isAskMessagesEnabled()) {
            addOwnProviderRows(list, AssistantBridge.AiScope.ASK, 7);
        }

        return list.toArray(new BellaFenListItem[0]);
    }

    @Override
    protected List getSearchItems() {
        return BellaFenSearchIndex.getAssistantAiConfigSettingsItems(context, this, null, true);
    }

    /** Per-feature "Use own provider" toggle plus its service rows when enabled. */
    private void addOwnProviderRows(List<BellaFenListItem> list,
                                    AssistantBridge.AiScope scope, int toggleId) {
        // Unlike the feature rows, this toggle flips immediately with no consent dialog and
        // returns the new state.
        list.add(new TextCheckListItem(toggleId, bellaFen.getString(R.string.AssistantOwnProvider),
                bellaFen.getString(R.string.AssistantOwnProviderInfo),
                AssistantBridge.usesOwnProvider(scope)) {
            @Override
            public boolean getValue() {
                return AssistantBridge.usesOwnProvider(scope);
            }

            @Override
            public boolean toggleValue() {
                // on is the state before the flip. Example: on=false gives enable=true, the flag
                // is stored, the list rebuilt, and the provider picker opened for this scope;
                // on=true just clears the flag and opens nothing.
                boolean on = AssistantBridge.usesOwnProvider(scope);
                boolean enable = !on;
                AssistantBridge.setUsesOwnProvider(scope, enable);
                rebuild();
                // Directly configure a dedicated provider once enabled.
                if (!on) showProviderPicker(scope);
                return enable;
            }
        });
        // Provider rows for this scope are listed only while the scope uses its own provider.
        if (AssistantBridge.usesOwnProvider(scope)) {
            addAiServiceRows(list, scope, false);
        }
    }

    @Override
    public void onClick(BellaFenListItem item) {
        int id = item.getId();
        // onAiServiceClick is tried first, so any id it claims wins over the branches below. Ids
        // with no branch here, such as the toggle rows, get no action in this method.
        if (onAiServiceClick(id)) {
            // handled
        } else if (id == 8) {
            presentFragment(new AssistantConversationsSettings());
        } else if (id == 2) {
            showDescribeLanguagePicker();
        } else if (id == 10) {
            showSummaryLanguagePicker();
        }
    }

    /**
     * An empty stored code means "default". The row then shows the default label plus the language
     * describeLanguage() resolves to, e.g. "<Default>, <name>"; a stored code such as "de" shows
     * only displayName("de").
     */
    private String describeLanguageValue() {
        String code = AssistantBridge.getDescribeLanguage();
        if (!TextUtils.isEmpty(code)) return displayName(code);
        return bellaFen.getString(R.string.AssistantDescribeLanguageDefault) + ", "
                + displayName(AssistantBridge.describeLanguage());
    }

    private void showDescribeLanguagePicker() {
        // A detached fragment has no activity to host the dialog, so nothing is shown.
        if (getParentActivity() == null) return;
        String current = AssistantBridge.getDescribeLanguage();
        String[] codes = AssistantBridge.DESCRIBE_LANGUAGES;
        // One extra slot: index 0 is the default entry and index i+1 maps to codes[i]. The checked
        // marker is appended to the entry matching the stored code, or to the default entry when
        // nothing is stored.
        CharSequence[] items = new CharSequence[codes.length + 1];
        items[0] = bellaFen.getString(R.string.AssistantDescribeLanguageDefault)
                + (TextUtils.isEmpty(current) ? " " + bellaFen.getString(R.string.bellaFen_Checked) : "");
        for (int i = 0; i < codes.length; i++) {
            items[i + 1] = displayName(codes[i])
                    + (codes[i].equals(current) ? " " + bellaFen.getString(R.string.bellaFen_Checked) : "");
        }
        new AlertDialog.Builder(getParentActivity())
                .setTitle(bellaFen.getString(R.string.AssistantDescribeLanguage))
                .setItems(items, (d, which) -> {
                    // Example: with three codes, which=0 stores "" (default), which=2 stores
                    // codes[1], and any index outside 0..3 returns without rebuilding.
                    if (which == 0) {
                        AssistantBridge.setDescribeLanguage("");
                    } else if (which > 0 && which <= codes.length) {
                        AssistantBridge.setDescribeLanguage(codes[which - 1]);
                    } else {
                        return;
                    }
                    rebuild();
                })
                .setNegativeButton(bellaFen.getString(R.string.Cancel), null)
                .show();
    }

    private String summaryLanguageValue() {
        String code = AssistantBridge.getSummaryLanguage();
        // Unlike the describe row, the default case shows only the default label, with no resolved
        // language added.
        if (TextUtils.isEmpty(code)) return bellaFen.getString(R.string.AssistantSummaryLanguageDefault);
        return displayName(code);
    }

    private void showSummaryLanguagePicker() {
        if (getParentActivity() == null) return;
        String current = AssistantBridge.getSummaryLanguage();
        // The summary picker offers the same DESCRIBE_LANGUAGES list and uses the same index
        // mapping as the describe picker, storing the choice through setSummaryLanguage instead.
        String[] codes = AssistantBridge.DESCRIBE_LANGUAGES;
        CharSequence[] items = new CharSequence[codes.length + 1];
        items[0] = bellaFen.getString(R.string.AssistantSummaryLanguageDefault)
                + (TextUtils.isEmpty(current) ? " " + bellaFen.getString(R.string.bellaFen_Checked) : "");
        for (int i = 0; i < codes.length; i++) {
            items[i + 1] = displayName(codes[i])
                    + (codes[i].equals(current) ? " " + bellaFen.getString(R.string.bellaFen_Checked) : "");
        }
        new AlertDialog.Builder(getParentActivity())
                .setTitle(bellaFen.getString(R.string.AssistantSummaryLanguage))
                .setItems(items, (d, which) -> {
                    if (which == 0) {
                        // The empty string is how "default" is stored, matching the
                        // TextUtils.isEmpty check in summaryLanguageValue.
                        AssistantBridge.setSummaryLanguage("");
                    } else if (which > 0 && which <= codes.length) {
                        AssistantBridge.setSummaryLanguage(codes[which - 1]);
                    } else {
                        return;
                    }
                    rebuild();
                })
                .setNegativeButton(bellaFen.getString(R.string.Cancel), null)
                .show();
    }

    /**
     * The message is formatted with the base URL configured for the TEXT scope. Only the positive
     * button sets the flag; cancel also calls rebuild, so the row re-reads the unchanged flag from
     * the bridge.
     */
    private void confirmEnableSummarizeText() {
        if (getParentActivity() == null) return;
        new AlertDialog.Builder(getParentActivity())
                .setTitle(bellaFen.getString(R.string.AssistantSummarizeTextWithAi))
                .setMessage(LocaleController.formatString(R.string.AssistantSummarizeTextConsent,
                        AssistantBridge.getBaseUrl(AssistantBridge.AiScope.TEXT)))
                .setPositiveButton(LocaleController.getString(R.string.Enable), (d, w) -> {
                    AssistantBridge.setSummarizeTextEnabled(true);
                    rebuild();
                })
                .setNegativeButton(bellaFen.getString(R.string.Cancel), (d, w) -> rebuild())
                .show();
    }

    /**
     * Consent for describing photos, using the DESCRIBE scope's base URL; confirm sets the flag
     * and rebuilds, cancel only rebuilds.
     */
    private void confirmEnableDescribe() {
        if (getParentActivity() == null) return;
        new AlertDialog.Builder(getParentActivity())
                .setTitle(bellaFen.getString(R.string.AssistantDescribeWithAi))
                .setMessage(LocaleController.formatString(R.string.AssistantDescribeConsent,
                        AssistantBridge.getBaseUrl(AssistantBridge.AiScope.DESCRIBE)))
                .setPositiveButton(LocaleController.getString(R.string.Enable), (d, w) -> {
                    AssistantBridge.setDescribeWithVlmEnabled(true);
                    rebuild();
                })
                .setNegativeButton(bellaFen.getString(R.string.Cancel), (d, w) -> rebuild())
                .show();
    }

    /**
     * Consent for asking about messages, using the ASK scope's base URL; same confirm and cancel
     * behaviour as the other consent dialogs.
     */
    private void confirmEnableAskMessages() {
        if (getParentActivity() == null) return;
        new AlertDialog.Builder(getParentActivity())
                .setTitle(bellaFen.getString(R.string.AssistantAskMessagesEnable))
                .setMessage(LocaleController.formatString(R.string.AssistantAskMessagesConsent,
                        AssistantBridge.getBaseUrl(AssistantBridge.AiScope.ASK)))
                .setPositiveButton(LocaleController.getString(R.string.Enable), (d, w) -> {
                    AssistantBridge.setAskMessagesEnabled(true);
                    rebuild();
                })
                .setNegativeButton(bellaFen.getString(R.string.Cancel), (d, w) -> rebuild())
                .show();
    }

    /**
     * Consent for voice summaries, using the VOICE scope's base URL. Confirming also makes the
     * speech model and own-provider rows appear on the rebuild.
     */
    private void confirmEnableSummary() {
        if (getParentActivity() == null) return;
        new AlertDialog.Builder(getParentActivity())
                .setTitle(bellaFen.getString(R.string.AssistantSummarizeWithAi))
                .setMessage(LocaleController.formatString(R.string.AssistantSummaryConsent,
                        AssistantBridge.getBaseUrl(AssistantBridge.AiScope.VOICE)))
                .setPositiveButton(LocaleController.getString(R.string.Enable), (d, w) -> {
                    AssistantBridge.setSummarizeWithVlmEnabled(true);
                    rebuild();
                })
                .setNegativeButton(bellaFen.getString(R.string.Cancel), (d, w) -> rebuild())
                .show();
    }
}
