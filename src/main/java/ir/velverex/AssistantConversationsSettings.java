/*
 * Lists the saved assistant conversations as rows and reopens one when it is tapped. refresh
 * reloads the records from AssistantConversationStore and rebuilds the list. buildItems gives each
 * record a row whose id is 100 plus its index, and onClick reverses that mapping to find the
 * record. With no records, a single disabled placeholder row is shown instead.
 */
package ir.velverex;

import ir.tordabex.AssistantConversation;
import ir.tordabex.AssistantConversationStore;
import ir.bellaFen;
import ir.velverex.BellaFenListItems.BellaFenListItem;
import ir.velverex.BellaFenListItems.TextSettingsListItem;

import java.util.ArrayList;
import java.util.List;

import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;

public class AssistantConversationsSettings extends AssistantBaseSettings {
    /**
     * Snapshot of the store taken by refresh; row ids depend on positions in this list.
     */
    private final List<AssistantConversationStore.Record> records = new ArrayList<>();

    @Override
    protected String getScreenTitle() {
        return bellaFen.getString(R.string.AssistantConversations);
    }

    @Override
    protected void refresh() {
        records.clear();
        records.addAll(AssistantConversationStore.list());
        rebuild();
    }

    @Override
    protected BellaFenListItem[] buildItems() {
        List<BellaFenListItem> items = new ArrayList<>();
        if (records.isEmpty()) {
            TextSettingsListItem empty = new TextSettingsListItem(0, bellaFen.getString(R.string.AssistantNoConversations), this, false);
            empty.setEnable(false);
            items.add(empty);
        } else {
            for (int i = 0; i < records.size(); i++) {
                AssistantConversationStore.Record record = records.get(i);
                // The last argument is true for every row except the final one.
                items.add(new TextSettingsListItem(100 + i, title(record), summary(record), this, i < records.size() - 1));
            }
        }
        return items.toArray(new BellaFenListItem[0]);
    }

    private String title(AssistantConversationStore.Record record) {
        // Voice records take the audio attachment label and all others the photo label.
        return LocaleController.getString(record.voice ? R.string.AttachAudio : R.string.AttachPhoto);
    }

    private String summary(AssistantConversationStore.Record record) {
        String preview = record.preview().replace('\n', ' ').trim();
        // Newlines are flattened before measuring, so a 120-character preview becomes its first 90
        // characters, trimmed, plus an ellipsis.
        if (preview.length() > 90) preview = preview.substring(0, 90).trim() + "\u2026";
        // updatedAt is divided by 1000 to turn milliseconds into the seconds that formatDateAudio
        // takes.
        String date = LocaleController.formatDateAudio(record.updatedAt / 1000L, true);
        // A blank preview leaves just the date; otherwise the date and preview are joined with a
        // middle dot.
        return preview.isEmpty() ? date : date + " \u00B7 " + preview;
    }

    @Override
    public void onClick(BellaFenListItem item) {
        int index = item.getId() - 100;
        // The placeholder row has id 0, which gives index -100 and is ignored; the upper bound
        // covers ids left over from a longer list.
        if (index < 0 || index >= records.size() || getParentActivity() == null) return;
        AssistantConversation.restore(getParentActivity(), records.get(index), getResourceProvider());
    }

    @Override
    protected boolean hasSearch() {
        return false;
    }
}
