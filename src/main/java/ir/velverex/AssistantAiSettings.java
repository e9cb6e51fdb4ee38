/*
 * Builds the provider, API-key, endpoint, model and speech-model rows for each AI scope and
 * handles taps on them through dialogs. Row ids pack the scope and a slot number, and
 * onAiServiceClick unpacks them to choose a provider picker, a text editor or a model picker. Each
 * accepted edit writes through AssistantBridge and then calls rebuild(), so the rows show the
 * stored value. Loading a remote model list uses the inherited busy flag and progress dialog, and
 * the result opens a filterable list dialog.
 */
package ir.velverex;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.app.Activity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.tordabex.AssistantBridge;
import ir.bellaFen;
import ir.velverex.BellaFenListItems.BellaFenListItem;
import ir.velverex.BellaFenListItems.TextSettingsListItem;

import java.util.ArrayList;
import java.util.List;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.Utilities;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Cells.TextSettingsCell;
import org.telegram.ui.Components.EditTextBoldCursor;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.RecyclerListView;

/**
 * Shared provider / API-key / endpoint / model rows, one set per {@link AssistantBridge.AiScope}.
 */
public abstract class AssistantAiSettings extends AssistantBaseSettings {

    // Row ids encode the scope as (ordinal + 1) * 1000 plus a slot number.
    private static AssistantBridge.AiScope scopeOf(int id) {
        // The scope index comes from the thousands part of the id. For example, id 2004 gives
        // index 1, the second scope, and slot 4, the model row. Any id below 1000 or past the last
        // scope yields null.
        int index = id / 1000 - 1;
        AssistantBridge.AiScope[] all = AssistantBridge.AiScope.values();
        if (id < 1000 || index < 0 || index >= all.length) return null;
        return all[index];
    }

    private static int rowId(AssistantBridge.AiScope scope, int slot) {
        // For example, the scope with ordinal 0 and slot 3 gives 1003. Slots must stay below 1000
        // or they would spill into the next scope's range.
        return (scope.ordinal() + 1) * 1000 + slot;
    }

    /**
     * Adds provider, API key, optional endpoint and model rows for one scope. The model row draws
     * a divider only when modelDivider is true.
     */
    protected final void addAiServiceRows(List<BellaFenListItem> items, AssistantBridge.AiScope scope, boolean modelDivider) {
        AssistantBridge.Provider provider = AssistantBridge.currentProvider(scope);
        items.add(new TextSettingsListItem(rowId(scope, 1), bellaFen.getString(R.string.AssistantProvider), provider.name, this, true));
        items.add(new TextSettingsListItem(rowId(scope, 2), bellaFen.getString(R.string.AssistantApiKey), TextUtils.isEmpty(AssistantBridge.getApiKey(scope)) ? bellaFen.getString(R.string.AssistantNotInstalled) : bellaFen.getString(R.string.AssistantApiKeySet), this, true));
        // A provider with an empty model array counts as a custom endpoint, so only then is the
        // endpoint row (slot 3) shown. The model row follows in every case.
        boolean customEndpoint = provider.models.length == 0;
        if (customEndpoint) {
            items.add(new TextSettingsListItem(rowId(scope, 3), bellaFen.getString(R.string.AssistantEndpoint), AssistantBridge.getBaseUrl(scope), this, true));
        }
        items.add(new TextSettingsListItem(rowId(scope, 4), bellaFen.getString(R.string.AssistantModel), AssistantBridge.getModel(scope), this, modelDivider));
    }

    /** Adds a Speech model row under the Voice scope. No-op when the provider doesn't support speech. */
    protected final void addAiSpeechModelRow(List<BellaFenListItem> items, boolean divider) {
        AssistantBridge.AiScope scope = AssistantBridge.AiScope.VOICE;
        // The speech row always belongs to the VOICE scope, whatever scope the other rows use.
        if (!AssistantBridge.currentProvider(scope).supportsSpeech()) return;
        items.add(new TextSettingsListItem(rowId(scope, 5), bellaFen.getString(R.string.AssistantSpeechModel), AssistantBridge.getSpeechModel(), this, divider));
    }

    public final boolean onAiServiceClick(int id) {
        AssistantBridge.AiScope scope = scopeOf(id);
        if (scope == null) return false;
        // The slot is the remainder after the scope part. For example, 2002 gives slot 2, the API
        // key, which is edited in password mode. Returning false for unknown ids or slots lets the
        // caller handle the click another way.
        switch (id % 1000) {
            case 1: showProviderPicker(scope); return true;
            case 2: editValue(R.string.AssistantApiKey, AssistantBridge.getApiKey(scope), true, value -> { AssistantBridge.setApiKey(scope, value); rebuild(); }); return true;
            case 3: editAddress(scope); return true;
            case 4: showModelPicker(scope); return true;
            case 5:
                // The click is still reported as handled when speech is unsupported, but nothing
                // opens.
                if (!AssistantBridge.currentProvider(scope).supportsSpeech()) return true;
                editValue(R.string.AssistantSpeechModel, AssistantBridge.getSpeechModel(), false, value -> { AssistantBridge.setSpeechModel(value); rebuild(); });
                return true;
            default: return false;
        }
    }

    private void editAddress(AssistantBridge.AiScope scope) {
        editValue(R.string.AssistantEndpoint, AssistantBridge.getBaseUrl(scope), false, value -> { AssistantBridge.setBaseUrl(scope, value); rebuild(); });
    }

    public final void showProviderPicker(AssistantBridge.AiScope scope) {
        if (getParentActivity() == null) return;
        AssistantBridge.Provider current = AssistantBridge.currentProvider(scope);
        CharSequence[] names = new CharSequence[AssistantBridge.PROVIDERS.length];
        for (int i = 0; i < names.length; i++) {
            AssistantBridge.Provider provider = AssistantBridge.PROVIDERS[i];
            // The current provider is found by reference equality, and that entry gets the checked
            // suffix.
            names[i] = provider == current ? provider.name + " " + bellaFen.getString(R.string.bellaFen_Checked) : provider.name;
        }
        new AlertDialog.Builder(getParentActivity()).setTitle(bellaFen.getString(R.string.AssistantProvider)).setItems(names, (dialog, which) -> {
            if (which < 0 || which >= AssistantBridge.PROVIDERS.length) return;
            AssistantBridge.Provider chosen = AssistantBridge.PROVIDERS[which];
            AssistantBridge.setProvider(scope, chosen);
            rebuild();
            // The list is rebuilt first so the endpoint row exists. A provider with no predefined
            // models then goes straight into the endpoint editor, because it has nothing usable
            // until an address is set.
            if (chosen.models.length == 0) editAddress(scope);
        }).setNegativeButton(bellaFen.getString(R.string.Cancel), null).show();
    }

    public final void showModelPicker(AssistantBridge.AiScope scope) {
        if (getParentActivity() == null) return;
        AssistantBridge.Provider provider = AssistantBridge.currentProvider(scope);
        String current = AssistantBridge.getModel(scope);
        int count = provider.models.length;
        // Two fixed entries follow the models: "custom" at index count and "load" at count + 1.
        // With 3 models, indices 0–2 are models, 3 is custom and 4 is load. With none, custom is 0
        // and load is 1.
        CharSequence[] names = new CharSequence[count + 2];
        for (int i = 0; i < count; i++) {
            names[i] = provider.models[i].equals(current) ? provider.models[i] + " " + bellaFen.getString(R.string.bellaFen_Checked) : provider.models[i];
        }
        names[count] = bellaFen.getString(R.string.AssistantModelCustom);
        names[count + 1] = bellaFen.getString(R.string.AssistantLoadModels);
        new AlertDialog.Builder(getParentActivity()).setTitle(bellaFen.getString(R.string.AssistantModel)).setItems(names, (dialog, which) -> {
            if (which == count) {
                // The custom editor starts with the model that was current when the picker opened.
                editValue(R.string.AssistantModel, current, false, value -> { AssistantBridge.setModel(scope, value); rebuild(); });
                return;
            }
            if (which == count + 1) {
                loadModels(scope);
                return;
            }
            // After the two extra entries are handled, only indices inside the model array are
            // stored.
            if (which < 0 || which >= count) return;
            AssistantBridge.setModel(scope, provider.models[which]);
            rebuild();
        }).setNegativeButton(bellaFen.getString(R.string.Cancel), null).show();
    }

    private void loadModels(AssistantBridge.AiScope scope) {
        // The busy flag stops a second fetch while one is running. Both callbacks clear it.
        if (busy || getParentActivity() == null) return;
        busy = true;
        showProgress(bellaFen.getString(R.string.AssistantLoadModels));
        // The Describe scope is flagged separately for the lookup.
        boolean describeScope = scope == AssistantBridge.AiScope.DESCRIBE;
        AssistantBridge.fetchModels(scope, describeScope, new AssistantBridge.ModelsCallback() {
            @Override public void onModels(List models) {
                // Busy and the progress dialog are reset before the liveness check, so a closed
                // screen does not leave the flag stuck.
                busy = false; dismissProgress();
                if (isDead() || getParentActivity() == null) return;
                // An empty result shows a notice instead of an empty picker.
                if (models.isEmpty()) { announceAndToast(bellaFen.getString(R.string.AssistantNoModels)); return; }
                showLoadedModels(scope, models);
            }

            @Override public void onError(String message) {
                busy = false; dismissProgress();
                if (isDead()) return;
                // A null or empty error message falls back to a generic string, so the user always
                // gets some feedback.
                announceAndToast(TextUtils.isEmpty(message) ? bellaFen.getString(R.string.AssistantSummaryNotConfigured) : message);
            }
        });
    }

    private void showLoadedModels(final AssistantBridge.AiScope scope, final java.util.List<String> models) {
        final Activity activity = getParentActivity();
        if (activity == null) return;
        final String current = AssistantBridge.getModel(scope);
        // The field models keeps the full list for filtering, and shown is the mutable copy that
        // the adapter displays.
        final java.util.List<String> shown = new ArrayList<>(models);

        final EditTextBoldCursor searchBox = new EditTextBoldCursor(activity);
        searchBox.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f);
        searchBox.setTextColor(Theme.getColor(Theme.key_dialogTextBlack, getResourceProvider()));
        searchBox.setHintTextColor(Theme.getColor(Theme.key_dialogTextHint, getResourceProvider()));
        searchBox.setHintText(LocaleController.getString(R.string.Search));
        searchBox.setSingleLine(true);
        searchBox.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        bellaFen.setDescription(searchBox, LocaleController.getString(R.string.Search));

        RecyclerListView list = new RecyclerListView(activity, getResourceProvider());
        list.setLayoutManager(new LinearLayoutManager(activity));
        RecyclerListView.SelectionAdapter adapter = new RecyclerListView.SelectionAdapter() {
            @Override public int getItemCount() { return shown.size(); }

            @Override public boolean isEnabled(RecyclerView.ViewHolder holder) { return true; }

            @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                TextSettingsCell cell = new TextSettingsCell(activity, getResourceProvider());
                cell.setBackgroundColor(Theme.getColor(Theme.key_dialogBackground, getResourceProvider()));
                return new RecyclerListView.Holder(cell);
            }

            @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                String model = shown.get(position);
                // The current model gets the checked suffix. Every cell except the last draws a
                // divider.
                String text = model.equals(current) ? model + " " + bellaFen.getString(R.string.bellaFen_Checked) : model;
                ((TextSettingsCell) holder.itemView).setText(text, position < shown.size() - 1);
            }
        };
        list.setAdapter(adapter);
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                // Matching is a case-insensitive substring test done with Locale.US. For example,
                // the query " GPT " becomes "gpt" and matches "gpt-4o". An empty query restores
                // every model.
                String query = s == null ? "" : s.toString().trim().toLowerCase(java.util.Locale.US);
                shown.clear();
                for (String m : models) if (query.isEmpty() || m.toLowerCase(java.util.Locale.US).contains(query)) shown.add(m);
                adapter.notifyDataSetChanged();
            }
        });

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(searchBox, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 22, 0, 22, 8));
        // The list height in dp is half the screen height in dp, capped at 320. For example, 2400
        // px at density 3 gives 400, so 320 is used.
        layout.addView(list, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, Math.min(320, (int) (AndroidUtilities.displaySize.y / 2 / AndroidUtilities.density))));

        // The dialog is made with create() rather than show() so the item click listener can
        // dismiss it by reference.
        final AlertDialog dialog = new AlertDialog.Builder(activity, getResourceProvider()).setTitle(bellaFen.getString(R.string.AssistantModel)).setView(layout)
                .setNegativeButton(bellaFen.getString(R.string.Cancel), null).create();
        // Positions index the filtered list, so a tap during a search picks the model that is
        // shown there.
        list.setOnItemClickListener((view, position) -> {
            if (position < 0 || position >= shown.size()) return;
            AssistantBridge.setModel(scope, shown.get(position));
            try { dialog.dismiss(); } catch (Exception ignore) {}
            rebuild();
        });
        dialog.show();
    }

    /**
     * The consumer runs only on Save. It receives the raw, untrimmed text, which may be empty. A
     * null starting value is shown as empty text, and secret mode masks the input as a password.
     */
    protected final void editValue(int titleRes, String value, boolean secret, Utilities.Callback<String> consumer) {
        if (getParentActivity() == null) return;
        EditTextBoldCursor input = new EditTextBoldCursor(getParentActivity());
        input.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f);
        input.setTextColor(Theme.getColor(Theme.key_dialogTextBlack, getResourceProvider()));
        input.setHintTextColor(Theme.getColor(Theme.key_dialogTextHint, getResourceProvider()));
        input.setSingleLine(true);
        input.setText(value == null ? "" : value);
        if (secret) input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        bellaFen.setDescription(input, bellaFen.getString(titleRes));
        LinearLayout layout = new LinearLayout(getParentActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dp(22), 0, dp(22), 0);
        layout.addView(input, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        new AlertDialog.Builder(getParentActivity()).setTitle(bellaFen.getString(titleRes)).setView(layout)
                .setPositiveButton(LocaleController.getString(R.string.Save), (dialog, which) -> consumer.run(input.getText().toString()))
                .setNegativeButton(bellaFen.getString(R.string.Cancel), null).show();
    }
}
