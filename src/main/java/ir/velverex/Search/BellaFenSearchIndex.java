/*
 * Builds the searchable entry lists for the BellaFen settings screens, with one static builder per
 * screen, and each builder returns a new mutable list of BellaFenSearchItem. An entry holds a
 * localized title, an optional description, a breadcrumb path made by appendPath and an icon. It
 * also holds either an option key, a custom getter and toggle pair, a screen factory, or an action
 * that receives the fragment the search runs from. When the caller's fragment is not the screen an
 * entry lives on, the builder passes its list through wrapWithNavigation, so each copy also names
 * that screen. getBellaFenHubSettingsItems is the top of the tree: it lists the screens themselves
 * and, when asked, appends every builder's entries under its own title, while the messages and
 * assistant builders go one level deeper.
 */
package ir.velverex.Search;

import android.content.Context;

import ir.tordabex.AssistantBridge;
import ir.bellaFen;
import ir.bellaFenEmoji;
import ir.bellaFenUpdates;
import ir.velverex.AssistantAiConfigSettings;
import ir.velverex.AssistantConversationsSettings;
import ir.velverex.AssistantImageSettings;
import ir.velverex.AssistantSettings;
import ir.velverex.AssistantVoiceSettings;
import ir.velverex.BellaFenArea;
import ir.velverex.BellaFenListItems.TextSettingsListItem;
import ir.velverex.ChatsSettings;
import ir.velverex.GeneralSettings;
import ir.velverex.MediaSettings;
import ir.velverex.MenuSettings;
import ir.velverex.MessageElementsSettings;
import ir.velverex.MessagesSettings;
import ir.velverex.RichElementsSettings;

import java.util.ArrayList;
import java.util.List;

import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.SharedConfig;
import org.telegram.ui.ActionBar.BaseFragment;

/**
 * This class is abstract and holds only static members, so it is used through its builders and is
 * never instantiated. A description that shows a current value is read once, when the builder
 * runs. This covers the emoji language, seek step, AI provider and model, voice and OCR languages,
 * and speech model. A list built before a change keeps the old text until it is built again.
 */
public abstract class BellaFenSearchIndex {
    /**
     * Reads a string through LocaleController. The builders mix this helper with
     * getBellaFenString, and the same id can go through either one. For example,
     * R.string.VoiceHeader is read here for the media voice header but through getBellaFenString
     * for the assistant voice group.
     */
    private static String getString(int resId) {
        return LocaleController.getString(resId);
    }

    /**
     * Reads a string through bellaFen's own lookup instead of LocaleController. It supplies the
     * group titles of the general, messages, chats, media, menu, assistant and hub lists, and
     * every assistant label.
     */
    private static String getBellaFenString(int resId) {
        return bellaFen.getString(resId);
    }

    /**
     * Builds one entry's breadcrumb by putting prefix in front of the suffix segments. Example:
     * appendPath("Root", "General", "Display") gives {"Root", "General", "Display"}, and
     * appendPath(null, "General") gives {"General"}. The prefix always stays a single element,
     * even when it is a joined string such as "Root > Messages".
     */
    private static String[] appendPath(String prefix, String... suffix) {
        // A null or empty prefix adds no segment, and the varargs array is returned as is. Java
        // builds a new varargs array for each call, so no two entries share one.
        if (prefix == null || prefix.isEmpty()) {
            return suffix;
        }
        // The array is one slot longer than suffix, so the prefix sits at index 0 and the suffix
        // keeps its order from index 1. With two suffix segments the result has length 3.
        String[] out = new String[suffix.length + 1];
        out[0] = prefix;
        System.arraycopy(suffix, 0, out, 1, suffix.length);
        return out;
    }

    /**
     * Builds the GeneralSettings entries under five headers below the General group. The emoji
     * language entry is an action; every other entry is an option check.
     */
    public static List<BellaFenSearchItem> getGeneralSettingsItems(Context context, BaseFragment fragment, String rootPath) {
        List<BellaFenSearchItem> items = new ArrayList<>();
        // The group title and headers are looked up once and reused, so all entries under one
        // header share the same second and third path segments when a rootPath is given.
        String pathGroup = getBellaFenString(R.string.bellaFenGeneral);
        String header = getString(R.string.bgHeaderAccessibility);
        String headerDisplay = getString(R.string.bgHeaderDisplay);
        String headerEmoji = getString(R.string.Emoji);
        String headerPrivacy = getString(R.string.PrivacyTitle);
        String headerAdvanced = getString(R.string.bgHeaderAdvanced);
        // Each ofCheck call takes the title, the description, the path, the icon and then the
        // bellaFen option key the entry is bound to. Entries given null instead of a description
        // carry only their title.
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.bellaFenAccessibility), getString(R.string.bellaFenAccessibilityInfo), appendPath(rootPath, pathGroup, header), R.drawable.msg_settings, bellaFen.bellaFenAccessibility));
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.editTextAccessibility), getString(R.string.editTextAccessibilityInfo), appendPath(rootPath, pathGroup, header), R.drawable.msg_settings, bellaFen.editTextAccessibility));
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.selectedCount), null, appendPath(rootPath, pathGroup, header), R.drawable.msg_settings, bellaFen.selectedCount));
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.voipJoined), null, appendPath(rootPath, pathGroup, header), R.drawable.msg_settings, bellaFen.voipJoined));
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.vibrateCheckBox), null, appendPath(rootPath, pathGroup, header), R.drawable.msg_settings, bellaFen.vibrateCheckBox));
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.forceChangeLanguage), getString(R.string.forceChangeLanguageInfo), appendPath(rootPath, pathGroup, header), R.drawable.msg_settings, bellaFen.forceChangeLanguage));
        // From here the third segment switches to the display header. Entries are grouped by the
        // header variable passed to appendPath, not by their position in the list.
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.disableRender), getString(R.string.disableRenderInfo), appendPath(rootPath, pathGroup, headerDisplay), R.drawable.msg_settings, bellaFen.disableRender));
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.disableRender2), getString(R.string.disableRender2Info), appendPath(rootPath, pathGroup, headerDisplay), R.drawable.msg_settings, bellaFen.disableRender2));
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.exactCount), getString(R.string.exactCountInfo), appendPath(rootPath, pathGroup, headerDisplay), R.drawable.msg_settings, bellaFen.exactCount));
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.shamsiCalender), getString(R.string.shamsiCalenderInfo), appendPath(rootPath, pathGroup, headerDisplay), R.drawable.msg_settings, bellaFen.shamsiCalender));
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.hideGiftButton), getString(R.string.hideGiftButtonInfo), appendPath(rootPath, pathGroup, headerDisplay), R.drawable.msg_settings, bellaFen.hideGiftButton));
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.hideChannelSearchButton), getString(R.string.hideChannelSearchButtonInfo), appendPath(rootPath, pathGroup, headerDisplay), R.drawable.msg_settings, bellaFen.hideChannelSearchButton));
        // The description is the display name of the emoji language that is current at build time,
        // looked up through bellaFenEmoji.languageName.
        items.add(BellaFenSearchItem.ofAction(getString(R.string.emojiLang), bellaFenEmoji.languageName(bellaFenEmoji.emojiLang), appendPath(rootPath, pathGroup, headerEmoji), R.drawable.msg_settings, target -> {
            // Action entries receive the fragment they are run from. On GeneralSettings the
            // language dialog opens in place; from any other fragment GeneralSettings is pushed;
            // and a null target does nothing. The action entries below follow this same three-way
            // pattern.
            if (target instanceof GeneralSettings) {
                ((GeneralSettings) target).showEmojiLanguageDialog();
            } else if (target != null) {
                // This branch only opens the screen. It does not call showEmojiLanguageDialog on
                // the new fragment.
                target.presentFragment(new GeneralSettings());
            }
        }));
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.emoji), getString(R.string.emojiInfo), appendPath(rootPath, pathGroup, headerEmoji), R.drawable.msg_settings, bellaFen.emoji));
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.disableEmoji), getString(R.string.disableEmojiInfo), appendPath(rootPath, pathGroup, headerEmoji), R.drawable.msg_settings, bellaFen.disableEmoji));
        // The title comes from EnableGhostMode and the description from ghostModeInfo, while the
        // bound key is bellaFen.ghostMode.
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.EnableGhostMode), getString(R.string.ghostModeInfo), appendPath(rootPath, pathGroup, headerPrivacy), R.drawable.msg_settings, bellaFen.ghostMode));
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.blockLink), getString(R.string.blockLinkInfo), appendPath(rootPath, pathGroup, headerPrivacy), R.drawable.msg_settings, bellaFen.blockLink));
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.blockLink2), getString(R.string.blockLink2Info), appendPath(rootPath, pathGroup, headerPrivacy), R.drawable.msg_settings, bellaFen.blockLink2));
        // The advanced header groups the last three checks.
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.hideProxySponsor), getString(R.string.hideProxySponsorInfo), appendPath(rootPath, pathGroup, headerAdvanced), R.drawable.msg_settings, bellaFen.hideProxySponsor));
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.disableAds), getString(R.string.disableAdsInfo), appendPath(rootPath, pathGroup, headerAdvanced), R.drawable.msg_settings, bellaFen.disableAds));
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.cloudflareCDN), getString(R.string.cloudflareCDNInfo), appendPath(rootPath, pathGroup, headerAdvanced), R.drawable.msg_settings, bellaFen.cloudflareCDN));
        // With no fragment, or when the search runs inside GeneralSettings itself, the items are
        // returned as built. From any other fragment each item is copied with GeneralSettings::new
        // as its target screen.
        return fragment == null || fragment instanceof GeneralSettings ? items : wrapWithNavigation(items, GeneralSettings::new);
    }

    /**
     * Builds the MessagesSettings entries under the General and message info headers. When
     * includeSubSettings is true, it also appends the message-elements and rich-elements entries
     * under the Messages group.
     */
    public static List<BellaFenSearchItem> getMessagesSettingsItems(Context context, BaseFragment fragment, String rootPath, boolean includeSubSettings) {
        List<BellaFenSearchItem> items = new ArrayList<>();
        String pathGroup = getBellaFenString(R.string.bellaFenMessages);
        // The first header reuses the shared General string, the same one the media builder uses
        // for its first header. The group segment in front of it is what tells the two apart.
        String header = getString(R.string.General);
        String headerMessageInfo = getString(R.string.bgHeaderMessageInfo);
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.dontFocusMessage), getString(R.string.dontFocusMessageInfo), appendPath(rootPath, pathGroup, header), R.drawable.settings_chat, bellaFen.dontFocusMessage));
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.loudSoundIn), null, appendPath(rootPath, pathGroup, header), R.drawable.settings_chat, bellaFen.loudSoundIn));
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.loudSoundOut), null, appendPath(rootPath, pathGroup, header), R.drawable.settings_chat, bellaFen.loudSoundOut));
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.toastTyping), getString(R.string.toastTypingInfo), appendPath(rootPath, pathGroup, header), R.drawable.settings_chat, bellaFen.toastTyping));
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.briefing), getString(R.string.briefingInfo), appendPath(rootPath, pathGroup, header), R.drawable.settings_chat, bellaFen.briefing));
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.defaultDelete), getString(R.string.defaultDeleteInfo), appendPath(rootPath, pathGroup, header), R.drawable.settings_chat, bellaFen.defaultDelete));
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.markInAllAccounts), getString(R.string.markInAllAccountsInfo), appendPath(rootPath, pathGroup, header), R.drawable.settings_chat, bellaFen.markInAllAccounts));
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.quietUnreadCount), getString(R.string.quietUnreadCountInfo), appendPath(rootPath, pathGroup, header), R.drawable.settings_chat, bellaFen.quietUnreadCount));
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.searchNavigationAtBottom), getString(R.string.searchNavigationAtBottomInfo), appendPath(rootPath, pathGroup, header), R.drawable.settings_chat, bellaFen.searchNavigationAtBottom));
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.messageType), getString(R.string.messageTypeInfo), appendPath(rootPath, pathGroup, headerMessageInfo), R.drawable.settings_chat, bellaFen.messageType));
        // The title id is messageGroupSettingTitle and the description id is messageGroupInfo,
        // while the key is bellaFen.messageGroup. The three ids do not share one name.
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.messageGroupSettingTitle), getString(R.string.messageGroupInfo), appendPath(rootPath, pathGroup, headerMessageInfo), R.drawable.settings_chat, bellaFen.messageGroup));
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.channelSign), getString(R.string.channelSignInfo), appendPath(rootPath, pathGroup, headerMessageInfo), R.drawable.settings_chat, bellaFen.channelSign));
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.importedMessageSettingTitle), getString(R.string.importedMessageInfo), appendPath(rootPath, pathGroup, headerMessageInfo), R.drawable.settings_chat, bellaFen.importedMessage));
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.adminLabel), getString(R.string.adminLabelInfo), appendPath(rootPath, pathGroup, headerMessageInfo), R.drawable.settings_chat, bellaFen.adminLabel));
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.downloadedForMyMessage), getString(R.string.downloadedForMyMessageInfo), appendPath(rootPath, pathGroup, headerMessageInfo), R.drawable.settings_chat, bellaFen.downloadedForMyMessage));
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.replySenderAtFirst), null, appendPath(rootPath, pathGroup, headerMessageInfo), R.drawable.settings_chat, bellaFen.replySenderAtFirst));
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.justTime), null, appendPath(rootPath, pathGroup, headerMessageInfo), R.drawable.settings_chat, bellaFen.justTime));
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.commentsCount), null, appendPath(rootPath, pathGroup, headerMessageInfo), R.drawable.settings_chat, bellaFen.commentsCount));
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.repliesCount), null, appendPath(rootPath, pathGroup, headerMessageInfo), R.drawable.settings_chat, bellaFen.repliesCount));
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.votesCount), null, appendPath(rootPath, pathGroup, headerMessageInfo), R.drawable.settings_chat, bellaFen.votesCount));
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.reactionCount), null, appendPath(rootPath, pathGroup, headerMessageInfo), R.drawable.settings_chat, bellaFen.reactionCount));
        // Wrapping runs before the nested lists are added, so only this screen's own entries get
        // MessagesSettings as their target; the nested builders wrap their entries with their own
        // screens. wrapWithNavigation returns a new ArrayList, so the later addAll calls still
        // work on the reassigned list.
        if (fragment != null && !(fragment instanceof MessagesSettings)) {
            items = wrapWithNavigation(items, MessagesSettings::new);
        }
        if (includeSubSettings) {
            // Joins the parent path into one string for the nested builders. Example: rootPath
            // "Root" and pathGroup "Messages" give "Root > Messages", which appendPath then uses
            // as the single first segment of each nested path. With a null or empty rootPath the
            // prefix is just "Messages".
            String parentPath = rootPath == null || rootPath.isEmpty() ? pathGroup : rootPath + " > " + pathGroup;
            // The same fragment is passed down, so a nested entry is left unwrapped only when the
            // fragment is null or is that nested screen.
            items.addAll(getMessageElementsItems(context, fragment, parentPath));
            items.addAll(getRichElementsItems(context, fragment, parentPath));
        }
        return items;
    }

    /**
     * Builds the message-elements entries: option checks without descriptions, placed directly
     * under the group title with no header segment. When called from getMessagesSettingsItems,
     * rootPath is a joined string that already contains the messages group.
     */
    public static List<BellaFenSearchItem> getMessageElementsItems(Context context, BaseFragment fragment, String rootPath) {
        List<BellaFenSearchItem> items = new ArrayList<>();
        String pathGroup = getString(R.string.bgMessageElements);
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.subLinks), null, appendPath(rootPath, pathGroup), R.drawable.settings_chat, bellaFen.subLinks));
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.subBotButtons), null, appendPath(rootPath, pathGroup), R.drawable.settings_chat, bellaFen.subBotButtons));
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.subPollHints), null, appendPath(rootPath, pathGroup), R.drawable.settings_chat, bellaFen.subPollHints));
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.subPollButtons), null, appendPath(rootPath, pathGroup), R.drawable.settings_chat, bellaFen.subPollButtons));
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.subInstantView), null, appendPath(rootPath, pathGroup), R.drawable.settings_chat, bellaFen.subInstantView));
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.subShareButton), null, appendPath(rootPath, pathGroup), R.drawable.settings_chat, bellaFen.subShareButton));
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.subReply), null, appendPath(rootPath, pathGroup), R.drawable.settings_chat, bellaFen.subReply));
        // The title reads the shared Comment string, while the bound key is bellaFen.subComment.
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.Comment), null, appendPath(rootPath, pathGroup), R.drawable.settings_chat, bellaFen.subComment));
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.subProfile), null, appendPath(rootPath, pathGroup), R.drawable.settings_chat, bellaFen.subProfile));
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.subForward), null, appendPath(rootPath, pathGroup), R.drawable.settings_chat, bellaFen.subForward));
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.subTranscribeButton), null, appendPath(rootPath, pathGroup), R.drawable.settings_chat, bellaFen.subTranscribeButton));
        // Wrapped with MessageElementsSettings unless the fragment is null or already that screen.
        // When this list is reached through the messages builder, its own target screen is used
        // here, not MessagesSettings.
        return fragment == null || fragment instanceof MessageElementsSettings ? items : wrapWithNavigation(items, MessageElementsSettings::new);
    }

    /**
     * Builds the rich-elements entries the same way: option checks under one group segment, with a
     * description only on the first.
     */
    public static List<BellaFenSearchItem> getRichElementsItems(Context context, BaseFragment fragment, String rootPath) {
        List<BellaFenSearchItem> items = new ArrayList<>();
        String pathGroup = getString(R.string.bgRichElements);
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.richSlideshow), getString(R.string.richSlideshowInfo), appendPath(rootPath, pathGroup), R.drawable.settings_chat, bellaFen.richSlideshow));
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.richMedia), null, appendPath(rootPath, pathGroup), R.drawable.settings_chat, bellaFen.richMedia));
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.richCollage), null, appendPath(rootPath, pathGroup), R.drawable.settings_chat, bellaFen.richCollage));
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.richAudio), null, appendPath(rootPath, pathGroup), R.drawable.settings_chat, bellaFen.richAudio));
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.richMap), null, appendPath(rootPath, pathGroup), R.drawable.settings_chat, bellaFen.richMap));
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.richTable), null, appendPath(rootPath, pathGroup), R.drawable.settings_chat, bellaFen.richTable));
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.richCode), null, appendPath(rootPath, pathGroup), R.drawable.settings_chat, bellaFen.richCode));
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.richMath), null, appendPath(rootPath, pathGroup), R.drawable.settings_chat, bellaFen.richMath));
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.richThinking), null, appendPath(rootPath, pathGroup), R.drawable.settings_chat, bellaFen.richThinking));
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.richDetails), null, appendPath(rootPath, pathGroup), R.drawable.settings_chat, bellaFen.richDetails));
        // Wrapped with RichElementsSettings under the same rule as the other builders.
        return fragment == null || fragment instanceof RichElementsSettings ? items : wrapWithNavigation(items, RichElementsSettings::new);
    }

    /**
     * Builds the ChatsSettings entries under the Filters, chat list and open chat headers. One
     * action sits among the option checks.
     */
    public static List<BellaFenSearchItem> getChatsSettingsItems(Context context, BaseFragment fragment, String rootPath) {
        List<BellaFenSearchItem> items = new ArrayList<>();
        String pathGroup = getBellaFenString(R.string.bellaFenChats);
        String header = getString(R.string.Filters);
        String headerList = getString(R.string.bgHeaderChatList);
        String headerOpen = getString(R.string.bgHeaderOpenChat);
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.tabsSettingTitle), getString(R.string.tabsInfo), appendPath(rootPath, pathGroup, header), R.drawable.settings_folders, bellaFen.tabs));
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.backToDefaultTab), getString(R.string.backToDefaultTabInfo), appendPath(rootPath, pathGroup, header), R.drawable.settings_folders, bellaFen.backToDefaultTab));
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.showTabsInShare), null, appendPath(rootPath, pathGroup, header), R.drawable.settings_folders, bellaFen.showTabsInShare));
        // This action has no description. On ChatsSettings it opens the default folders dialog;
        // from elsewhere it pushes ChatsSettings.
        items.add(BellaFenSearchItem.ofAction(getString(R.string.createDefaultFolders), null, appendPath(rootPath, pathGroup, header), R.drawable.settings_folders, target -> {
            if (target instanceof ChatsSettings) {
                ((ChatsSettings) target).showCreateDefaultFoldersDialog();
            } else if (target != null) {
                target.presentFragment(new ChatsSettings());
            }
        }));
        // The chat list header begins here. Its four checks share the headerList segment.
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.searchButton), null, appendPath(rootPath, pathGroup, headerList), R.drawable.settings_folders, bellaFen.searchButton));
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.showAccountSwitch), null, appendPath(rootPath, pathGroup, headerList), R.drawable.settings_folders, bellaFen.showAccountSwitch));
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.hideStories), getString(R.string.hideStoriesInfo), appendPath(rootPath, pathGroup, headerList), R.drawable.settings_folders, bellaFen.hideStories));
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.fullMessage), getString(R.string.fullMessageInfo), appendPath(rootPath, pathGroup, headerList), R.drawable.settings_folders, bellaFen.fullMessage));
        // The open chat header starts with two preview checks, each with its own description.
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.showPreview), getString(R.string.showPreviewInfo), appendPath(rootPath, pathGroup, headerOpen), R.drawable.settings_folders, bellaFen.showPreview));
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.showPreview2), getString(R.string.showPreview2Info), appendPath(rootPath, pathGroup, headerOpen), R.drawable.settings_folders, bellaFen.showPreview2));
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.searchInActionBar), null, appendPath(rootPath, pathGroup, headerOpen), R.drawable.settings_folders, bellaFen.searchInActionBar));
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.callTypeMenu), getString(R.string.callTypeMenuInfo), appendPath(rootPath, pathGroup, headerOpen), R.drawable.settings_folders, bellaFen.callTypeMenu));
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.pullUp), null, appendPath(rootPath, pathGroup, headerOpen), R.drawable.settings_folders, bellaFen.pullUp));
        // A null fragment or ChatsSettings keeps the items as built; any other fragment gets
        // copies that target ChatsSettings.
        return fragment == null || fragment instanceof ChatsSettings ? items : wrapWithNavigation(items, ChatsSettings::new);
    }

    /**
     * Entries for MediaSettings, spread over seven headers. Two entries read SharedConfig instead
     * of a bellaFen option key.
     */
    public static List<BellaFenSearchItem> getMediaSettingsItems(Context context, BaseFragment fragment, String rootPath) {
        List<BellaFenSearchItem> items = new ArrayList<>();
        String pathGroup = getBellaFenString(R.string.bellaFenMedia);
        String header = getString(R.string.General);
        String headerTransfers = getString(R.string.bgHeaderTransfers);
        String headerSeek = getString(R.string.bgHeaderSeek);
        String headerAttach = getString(R.string.bgHeaderAttachments);
        String headerVoice = getString(R.string.VoiceHeader);
        String headerMusic = getString(R.string.SharedMusicTab2);
        String headerVideo = getString(R.string.AttachVideo);
        // The first three entries sit under the shared General header of the media group.
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.deleteFromGallery), getString(R.string.deleteFromGalleryInfo), appendPath(rootPath, pathGroup, header), R.drawable.msg_media, bellaFen.deleteFromGallery));
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.saveDownloadedFilesWithOriginalName), getString(R.string.saveDownloadedFilesWithOriginalNameInfo), appendPath(rootPath, pathGroup, header), R.drawable.msg_media, bellaFen.saveDownloadedFilesWithOriginalName));
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.disableVoiceNotification), getString(R.string.disableVoiceNotificationInfo), appendPath(rootPath, pathGroup, header), R.drawable.msg_media, bellaFen.disableVoiceNotification));
        // The download path entry shows no description. On MediaSettings it opens the path picker;
        // from elsewhere it pushes MediaSettings.
        items.add(BellaFenSearchItem.ofAction(getString(R.string.downloadPath), null, appendPath(rootPath, pathGroup, headerTransfers), R.drawable.msg_media, target -> {
            if (target instanceof MediaSettings) {
                ((MediaSettings) target).showDownloadPathPicker();
            } else if (target != null) {
                target.presentFragment(new MediaSettings());
            }
        }));
        // The remaining transfer entries are option checks that share the headerTransfers segment.
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.autodownloadSmallAttachments), getString(R.string.autodownloadSmallAttachmentsInfo), appendPath(rootPath, pathGroup, headerTransfers), R.drawable.msg_media, bellaFen.autodownloadSmallAttachments));
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.downloadCompleted), null, appendPath(rootPath, pathGroup, headerTransfers), R.drawable.msg_media, bellaFen.downloadCompleted));
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.fastTransferPercentAnnouncements), getString(R.string.fastTransferPercentAnnouncementsInfo), appendPath(rootPath, pathGroup, headerTransfers), R.drawable.msg_media, bellaFen.fastTransferPercentAnnouncements));
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.justPercent), getString(R.string.justPercentInfo), appendPath(rootPath, pathGroup, headerTransfers), R.drawable.msg_media, bellaFen.justPercent));
        // The description is the current seek percent followed by "%". If getSeekPercent() returns
        // 10, it reads "10%". Both seek entries call the same showSeekDialog method and differ
        // only in the argument passed, 2 here and 3 below.
        items.add(BellaFenSearchItem.ofAction(getString(R.string.seekPercent), bellaFen.getSeekPercent() + "%", appendPath(rootPath, pathGroup, headerSeek), R.drawable.msg_media, target -> {
            if (target instanceof MediaSettings) {
                ((MediaSettings) target).showSeekDialog(2);
            } else if (target != null) {
                target.presentFragment(new MediaSettings());
            }
        }));
        // formatPluralString picks the plural form of "Seconds" for the current value, so the
        // count and unit agree in the active language.
        items.add(BellaFenSearchItem.ofAction(getString(R.string.seekSecond), LocaleController.formatPluralString("Seconds", bellaFen.getSeekSecond()), appendPath(rootPath, pathGroup, headerSeek), R.drawable.msg_media, target -> {
            if (target instanceof MediaSettings) {
                ((MediaSettings) target).showSeekDialog(3);
            } else if (target != null) {
                target.presentFragment(new MediaSettings());
            }
        }));
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.seekBySecond), getString(R.string.seekBySecondInfo), appendPath(rootPath, pathGroup, headerSeek), R.drawable.msg_media, bellaFen.seekBySecond));
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.seekBarAccessibility), getString(R.string.seekBarAccessibilityInfo), appendPath(rootPath, pathGroup, headerSeek), R.drawable.msg_media, bellaFen.seekBarAccessibility));
        // The attachments header mixes two bellaFen checks with one SharedConfig flag.
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.openFullScreenAttachMenu), getString(R.string.openFullScreenAttachMenuInfo), appendPath(rootPath, pathGroup, headerAttach), R.drawable.msg_media, bellaFen.openFullScreenAttachMenu));
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.attachAccessibility), getString(R.string.attachAccessibilityInfo), appendPath(rootPath, pathGroup, headerAttach), R.drawable.msg_media, bellaFen.attachAccessibility));
        // The getter reads SharedConfig.inappCamera each time it is called, so this entry shows
        // the live flag instead of a build-time snapshot.
        items.add(BellaFenSearchItem.ofCustomCheck(getString(R.string.DebugMenuEnableCamera), null, appendPath(rootPath, pathGroup, headerAttach), R.drawable.msg_media, () -> SharedConfig.inappCamera, () -> {
            // The toggle must run before the field is read on the next line; reading it first
            // would return the old value.
            SharedConfig.toggleInappCamera();
            return SharedConfig.inappCamera;
        }));
        // The description id ends in "dec" instead of "Info", unlike the other entries in this
        // list.
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.deviceSoundInVoiceRecorder), getString(R.string.deviceSoundInVoiceRecorderdec), appendPath(rootPath, pathGroup, headerVoice), R.drawable.msg_media, bellaFen.deviceSoundInVoiceRecorder));
        // The sample rate entry opens its picker on MediaSettings and shows no current value as
        // its description.
        items.add(BellaFenSearchItem.ofAction(getString(R.string.sampleRate), null, appendPath(rootPath, pathGroup, headerVoice), R.drawable.msg_media, target -> {
            if (target instanceof MediaSettings) {
                ((MediaSettings) target).showSampleRatePicker();
            } else if (target != null) {
                target.presentFragment(new MediaSettings());
            }
        }));
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.soundInVoiceRecorder), null, appendPath(rootPath, pathGroup, headerVoice), R.drawable.msg_media, bellaFen.soundInVoiceRecorder));
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.vibrateInVoiceRecorder), null, appendPath(rootPath, pathGroup, headerVoice), R.drawable.msg_media, bellaFen.vibrateInVoiceRecorder));
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.vibrateInVoiceRecorder2), null, appendPath(rootPath, pathGroup, headerVoice), R.drawable.msg_media, bellaFen.vibrateInVoiceRecorder2));
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.voiceLockVibrate), null, appendPath(rootPath, pathGroup, headerVoice), R.drawable.msg_media, bellaFen.voiceLockVibrate));
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.askBeforeSendVoice), getString(R.string.askBeforeSendVoiceInfo), appendPath(rootPath, pathGroup, headerVoice), R.drawable.msg_media, bellaFen.askBeforeSendVoice));
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.resumeVoice), null, appendPath(rootPath, pathGroup, headerVoice), R.drawable.msg_media, bellaFen.resumeVoice));
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.voiceFrontSpeaker), getString(R.string.voiceFrontSpeakerInfo), appendPath(rootPath, pathGroup, headerVoice), R.drawable.msg_media, bellaFen.voiceFrontSpeaker));
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.autoDownloadPlayNextVoice), getString(R.string.autoDownloadPlayNextVoiceInfo), appendPath(rootPath, pathGroup, headerVoice), R.drawable.msg_media, bellaFen.autoDownloadPlayNextVoice));
        // The same getter and toggle pattern as the camera entry, applied to
        // SharedConfig.pauseMusicOnRecord.
        items.add(BellaFenSearchItem.ofCustomCheck(getString(R.string.DebugMenuEnablePauseMusic), null, appendPath(rootPath, pathGroup, headerVoice), R.drawable.msg_media, () -> SharedConfig.pauseMusicOnRecord, () -> {
            // The flag is toggled first and then read, so the returned value is the state after
            // the change.
            SharedConfig.togglePauseMusicOnRecord();
            return SharedConfig.pauseMusicOnRecord;
        }));
        // The music and video headers follow, and every remaining entry is a plain option check.
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.resumeMusic), null, appendPath(rootPath, pathGroup, headerMusic), R.drawable.msg_media, bellaFen.resumeMusic));
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.musicFrontSpeaker), getString(R.string.musicFrontSpeakerInfo), appendPath(rootPath, pathGroup, headerMusic), R.drawable.msg_media, bellaFen.musicFrontSpeaker));
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.autoDownloadPlayNextMusic), null, appendPath(rootPath, pathGroup, headerMusic), R.drawable.msg_media, bellaFen.autoDownloadPlayNextMusic));
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.rememberVideoSpeed), null, appendPath(rootPath, pathGroup, headerVideo), R.drawable.msg_media, bellaFen.rememberVideoSpeed));
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.resumeVideo), null, appendPath(rootPath, pathGroup, headerVideo), R.drawable.msg_media, bellaFen.resumeVideo));
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.disableVideoPlaybackByVolumeButtons), getString(R.string.disableVideoPlaybackByVolumeButtonsInfo), appendPath(rootPath, pathGroup, headerVideo), R.drawable.msg_media, bellaFen.disableVideoPlaybackByVolumeButtons));
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.seekBarAccessibility2), null, appendPath(rootPath, pathGroup, headerVideo), R.drawable.msg_media, bellaFen.seekBarAccessibility2));
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.playerControllerInTop), getString(R.string.playerControllerInTopInfo), appendPath(rootPath, pathGroup, headerVideo), R.drawable.msg_media, bellaFen.playerControllerInTop));
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.nextPreviousBtn), getString(R.string.nextPreviousBtnInfo), appendPath(rootPath, pathGroup, headerVideo), R.drawable.msg_media, bellaFen.nextPreviousBtn));
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.nextPreviousBtnStory), null, appendPath(rootPath, pathGroup, headerVideo), R.drawable.msg_media, bellaFen.nextPreviousBtnStory));
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.lowOpacity), getString(R.string.lowOpacityInfo), appendPath(rootPath, pathGroup, headerVideo), R.drawable.msg_media, bellaFen.lowOpacity));
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.loopShortVideo), null, appendPath(rootPath, pathGroup, headerVideo), R.drawable.msg_media, bellaFen.loopShortVideo));
        // Wrapped with MediaSettings unless the fragment is null or already MediaSettings.
        return fragment == null || fragment instanceof MediaSettings ? items : wrapWithNavigation(items, MediaSettings::new);
    }

    /**
     * Builds the MenuSettings entries under the navigation and message menu headers. All of them
     * are option checks with descriptions.
     */
    public static List<BellaFenSearchItem> getMenuSettingsItems(Context context, BaseFragment fragment, String rootPath) {
        List<BellaFenSearchItem> items = new ArrayList<>();
        String pathGroup = getBellaFenString(R.string.bellaFenMenuLabel);
        String header = getString(R.string.bgHeaderNavigation);
        String headerMessage = getString(R.string.bgHeaderMessageMenu);
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.disableBottomBar), getString(R.string.disableBottomBarInfo), appendPath(rootPath, pathGroup, header), R.drawable.msg_customize, bellaFen.disableBottomBar));
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.mergeBottomBarMenuIntoMore), getString(R.string.mergeBottomBarMenuIntoMoreInfo), appendPath(rootPath, pathGroup, header), R.drawable.msg_customize, bellaFen.mergeBottomBarMenuIntoMore));
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.showGhostModeInMoreOptions), getString(R.string.showGhostModeInMoreOptionsInfo), appendPath(rootPath, pathGroup, header), R.drawable.msg_customize, bellaFen.showGhostModeInMoreOptions));
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.proxySettingsSettingTitle), getString(R.string.proxySettingsInfo), appendPath(rootPath, pathGroup, header), R.drawable.msg_customize, bellaFen.proxySettings));
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.proxyButton), getString(R.string.proxyButtonInfo), appendPath(rootPath, pathGroup, header), R.drawable.msg_customize, bellaFen.proxyButton));
        // The message menu header starts here and covers the last five entries.
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.enableMenuRow), getString(R.string.enableMenuRowInfo), appendPath(rootPath, pathGroup, headerMessage), R.drawable.msg_customize, bellaFen.enableMenuRow));
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.enableMenuRow2), getString(R.string.enableMenuRow2Info), appendPath(rootPath, pathGroup, headerMessage), R.drawable.msg_customize, bellaFen.enableMenuRow2));
        // The title id is ShowReactionsAsMenu and the description id is reactionMenuInfo, while
        // the key is bellaFen.reaction.
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.ShowReactionsAsMenu), getString(R.string.reactionMenuInfo), appendPath(rootPath, pathGroup, headerMessage), R.drawable.msg_customize, bellaFen.reaction));
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.HiddenNameSavedMessage), getString(R.string.hiddenNameSavedMessageInfo), appendPath(rootPath, pathGroup, headerMessage), R.drawable.msg_customize, bellaFen.HiddenNameSavedMessage));
        items.add(BellaFenSearchItem.ofCheck(getString(R.string.copyLinkSettingTitle), getString(R.string.copyLinkSettingInfo), appendPath(rootPath, pathGroup, headerMessage), R.drawable.msg_customize, bellaFen.CopyLink));
        // Wrapped with MenuSettings unless the fragment is null or already MenuSettings.
        return fragment == null || fragment instanceof MenuSettings ? items : wrapWithNavigation(items, MenuSettings::new);
    }

    /**
     * Builds the assistant entries, all directly under the assistants group. The content depends
     * on AssistantBridge.isInstalled(): without the assistant there is only an install action;
     * with it there are three sub-screen entries plus an update action.
     */
    public static List<BellaFenSearchItem> getAssistantSettingsItems(Context context, BaseFragment fragment, String rootPath, boolean includeSubSettings) {
        List<BellaFenSearchItem> items = new ArrayList<>();
        String pathGroup = getBellaFenString(R.string.bellaFenAssistants);
        if (!AssistantBridge.isInstalled()) {
            // On AssistantSettings the install action passes a list item with id -1001 to onClick,
            // so the screen's own click handling for that id runs. From elsewhere it only pushes
            // AssistantSettings.
            items.add(BellaFenSearchItem.ofAction(getBellaFenString(R.string.AssistantInstall), null, appendPath(rootPath, pathGroup), R.drawable.settings_ask, target -> {
                if (target instanceof AssistantSettings) {
                    ((AssistantSettings) target).onClick(new TextSettingsListItem(-1001, "", null));
                } else if (target != null) {
                    target.presentFragment(new AssistantSettings());
                }
            }));
        } else {
            // These entries are given only a factory for their sub-screen, with no option key and
            // no action lambda.
            items.add(BellaFenSearchItem.ofNavigation(getBellaFenString(R.string.AssistantImage), null, appendPath(rootPath, pathGroup), R.drawable.settings_ask, AssistantImageSettings::new));
            items.add(BellaFenSearchItem.ofNavigation(getBellaFenString(R.string.VoiceHeader), null, appendPath(rootPath, pathGroup), R.drawable.settings_ask, AssistantVoiceSettings::new));
            items.add(BellaFenSearchItem.ofNavigation(getBellaFenString(R.string.AssistantAi), null, appendPath(rootPath, pathGroup), R.drawable.settings_ask, AssistantAiConfigSettings::new));
            // The update action follows the install action's pattern, with id -1002 passed to
            // AssistantSettings.onClick.
            items.add(BellaFenSearchItem.ofAction(getBellaFenString(R.string.AssistantUpdate), null, appendPath(rootPath, pathGroup), R.drawable.settings_ask, target -> {
                if (target instanceof AssistantSettings) {
                    ((AssistantSettings) target).onClick(new TextSettingsListItem(-1002, "", null));
                } else if (target != null) {
                    target.presentFragment(new AssistantSettings());
                }
            }));
        }
        // As in the messages builder, wrapping comes before the nested lists are added, so only
        // these entries target AssistantSettings.
        if (fragment != null && !(fragment instanceof AssistantSettings)) {
            items = wrapWithNavigation(items, AssistantSettings::new);
        }

        // Nested entries are added only when requested and only when the assistant is installed.
        // isInstalled() is queried again here instead of reusing the result from above.
        if (!includeSubSettings || !AssistantBridge.isInstalled()) return items;
        // Same join as in the messages builder: "Root" and the assistants title become one "Root >
        // ..." string used as the first segment of each nested path.
        String parentPath = rootPath == null || rootPath.isEmpty() ? pathGroup : rootPath + " > " + pathGroup;
        // Image, voice and AI config entries are appended in that order, and each nested builder
        // wraps its entries with its own screen.
        items.addAll(getAssistantImageSettingsItems(context, fragment, parentPath));
        items.addAll(getAssistantVoiceSettingsItems(context, fragment, parentPath));
        items.addAll(getAssistantAiConfigSettingsItems(context, fragment, parentPath, true));
        return items;
    }

    /**
     * Builds the AI configuration entries. Conversations, provider, API key and model sit directly
     * under the AI group; the describe, voice summary, text summary and ask messages entries each
     * add a third path segment for their section.
     */
    public static List<BellaFenSearchItem> getAssistantAiConfigSettingsItems(Context context, BaseFragment fragment, String rootPath, boolean includeSubSettings) {
        List<BellaFenSearchItem> items = new ArrayList<>();
        String pathGroup = getBellaFenString(R.string.AssistantAi);
        // A navigation entry that leads to AssistantConversationsSettings. Because it already
        // names that screen, wrapWithNavigation keeps it pointing there.
        items.add(BellaFenSearchItem.ofNavigation(getBellaFenString(R.string.AssistantConversations), null, appendPath(rootPath, pathGroup), R.drawable.settings_ask, AssistantConversationsSettings::new));
        // The provider description is the name field of the provider AssistantBridge reports for
        // the SHARED scope when the list is built.
        items.add(BellaFenSearchItem.ofAction(getBellaFenString(R.string.AssistantProvider), AssistantBridge.currentProvider(AssistantBridge.AiScope.SHARED).name, appendPath(rootPath, pathGroup), R.drawable.settings_ask, target -> {
            if (target instanceof AssistantAiConfigSettings) {
                ((AssistantAiConfigSettings) target).showProviderPicker(AssistantBridge.AiScope.SHARED);
            } else if (target != null) {
                target.presentFragment(new AssistantAiConfigSettings());
            }
        }));
        // The API key entry's description is null, so the list holds no key text. On
        // AssistantAiConfigSettings it calls onAiServiceClick with 1002.
        items.add(BellaFenSearchItem.ofAction(getBellaFenString(R.string.AssistantApiKey), null, appendPath(rootPath, pathGroup), R.drawable.settings_ask, target -> {
            if (target instanceof AssistantAiConfigSettings) {
                ((AssistantAiConfigSettings) target).onAiServiceClick(1002);
            } else if (target != null) {
                target.presentFragment(new AssistantAiConfigSettings());
            }
        }));
        // The model description is the SHARED-scope model returned by AssistantBridge.getModel
        // when the list is built.
        items.add(BellaFenSearchItem.ofAction(getBellaFenString(R.string.AssistantModel), AssistantBridge.getModel(AssistantBridge.AiScope.SHARED), appendPath(rootPath, pathGroup), R.drawable.settings_ask, target -> {
            if (target instanceof AssistantAiConfigSettings) {
                ((AssistantAiConfigSettings) target).showModelPicker(AssistantBridge.AiScope.SHARED);
            } else if (target != null) {
                target.presentFragment(new AssistantAiConfigSettings());
            }
        }));
        // The getter is a method reference, so the checked state is read from AssistantBridge
        // whenever it is asked for.
        items.add(BellaFenSearchItem.ofCustomCheck(getBellaFenString(R.string.AssistantDescribeWithAi), getBellaFenString(R.string.AssistantDescribeWithAiInfo), appendPath(rootPath, pathGroup, getBellaFenString(R.string.AssistantDescribeImage)), R.drawable.settings_ask, AssistantBridge::isDescribeWithVlmEnabled, () -> {
            // The toggle reads the current state, negates it, stores the result and returns it. If
            // describing was enabled, value is false, setDescribeWithVlmEnabled(false) runs, and
            // false is returned as the new state.
            boolean value = !AssistantBridge.isDescribeWithVlmEnabled();
            AssistantBridge.setDescribeWithVlmEnabled(value);
            return value;
        }));
        // On AssistantAiConfigSettings the describe language action passes a list item with id 2
        // to onClick; from elsewhere it pushes that screen.
        items.add(BellaFenSearchItem.ofAction(getBellaFenString(R.string.AssistantDescribeLanguage), null, appendPath(rootPath, pathGroup, getBellaFenString(R.string.AssistantDescribeImage)), R.drawable.settings_ask, target -> {
            if (target instanceof AssistantAiConfigSettings) {
                ((AssistantAiConfigSettings) target).onClick(new TextSettingsListItem(2, "", null));
            } else if (target != null) {
                target.presentFragment(new AssistantAiConfigSettings());
            }
        }));
        // Same read, negate, store and return toggle as the describe entry, applied to voice
        // summaries.
        items.add(BellaFenSearchItem.ofCustomCheck(getBellaFenString(R.string.AssistantSummarizeWithAi), getBellaFenString(R.string.AssistantSummarizeWithAiInfo), appendPath(rootPath, pathGroup, getBellaFenString(R.string.AssistantVoiceSummary)), R.drawable.settings_ask, AssistantBridge::isSummarizeWithVlmEnabled, () -> {
            boolean value = !AssistantBridge.isSummarizeWithVlmEnabled();
            AssistantBridge.setSummarizeWithVlmEnabled(value);
            return value;
        }));
        // The speech model entry exists only while the provider for the VOICE scope supports
        // speech. A list built when it did not will lack the entry even if the provider changes
        // later.
        if (AssistantBridge.currentProvider(AssistantBridge.AiScope.VOICE).supportsSpeech()) {
            // The description is the speech model reported when the list is built. The action
            // calls onAiServiceClick with 1005 on the AI config screen.
            items.add(BellaFenSearchItem.ofAction(getBellaFenString(R.string.AssistantSpeechModel), AssistantBridge.getSpeechModel(), appendPath(rootPath, pathGroup, getBellaFenString(R.string.AssistantVoiceSummary)), R.drawable.settings_ask, target -> {
                if (target instanceof AssistantAiConfigSettings) {
                    ((AssistantAiConfigSettings) target).onAiServiceClick(1005);
                } else if (target != null) {
                    target.presentFragment(new AssistantAiConfigSettings());
                }
            }));
        }
        // The text summary toggle uses the same pattern under its own section segment.
        items.add(BellaFenSearchItem.ofCustomCheck(getBellaFenString(R.string.AssistantSummarizeTextWithAi), getBellaFenString(R.string.AssistantSummarizeTextWithAiInfo), appendPath(rootPath, pathGroup, getBellaFenString(R.string.AssistantTextSummary)), R.drawable.settings_ask, AssistantBridge::isSummarizeTextEnabled, () -> {
            boolean value = !AssistantBridge.isSummarizeTextEnabled();
            AssistantBridge.setSummarizeTextEnabled(value);
            return value;
        }));
        // On the AI config screen the summary language action passes a list item with id 10 to
        // onClick.
        items.add(BellaFenSearchItem.ofAction(getBellaFenString(R.string.AssistantSummaryLanguage), null, appendPath(rootPath, pathGroup, getBellaFenString(R.string.AssistantTextSummary)), R.drawable.settings_ask, target -> {
            if (target instanceof AssistantAiConfigSettings) {
                ((AssistantAiConfigSettings) target).onClick(new TextSettingsListItem(10, "", null));
            } else if (target != null) {
                target.presentFragment(new AssistantAiConfigSettings());
            }
        }));
        // The ask messages toggle is the last entry and uses the same read, negate, store and
        // return pattern.
        items.add(BellaFenSearchItem.ofCustomCheck(getBellaFenString(R.string.AssistantAskMessagesEnable), getBellaFenString(R.string.AssistantAskMessagesInfo), appendPath(rootPath, pathGroup, getBellaFenString(R.string.AssistantAskMessagesSection)), R.drawable.settings_ask, AssistantBridge::isAskMessagesEnabled, () -> {
            boolean value = !AssistantBridge.isAskMessagesEnabled();
            AssistantBridge.setAskMessagesEnabled(value);
            return value;
        }));
        // Wrapped with AssistantAiConfigSettings unless the fragment is null or already that
        // screen.
        return (fragment == null || fragment instanceof AssistantAiConfigSettings) ? items : wrapWithNavigation(items, AssistantAiConfigSettings::new);
    }

    /**
     * Builds the assistant voice entries: a language action and a model download action, both
     * directly under the voice group.
     */
    public static List<BellaFenSearchItem> getAssistantVoiceSettingsItems(Context context, BaseFragment fragment, String rootPath) {
        List<BellaFenSearchItem> items = new ArrayList<>();
        String pathGroup = getBellaFenString(R.string.VoiceHeader);
        // The description is the current voice language converted by
        // AssistantBridge.displayLanguage when the list is built. On AssistantVoiceSettings this
        // action passes id 1 to onClick.
        items.add(BellaFenSearchItem.ofAction(getBellaFenString(R.string.AssistantVoiceLanguage), AssistantBridge.displayLanguage(AssistantBridge.getVoiceLanguage()), appendPath(rootPath, pathGroup), R.drawable.settings_ask, target -> {
            if (target instanceof AssistantVoiceSettings) {
                ((AssistantVoiceSettings) target).onClick(new TextSettingsListItem(1, "", null));
            } else if (target != null) {
                target.presentFragment(new AssistantVoiceSettings());
            }
        }));
        // The download action passes id 2 to AssistantVoiceSettings.onClick and shows no
        // description.
        items.add(BellaFenSearchItem.ofAction(getBellaFenString(R.string.AssistantDownloadVoiceModel), null, appendPath(rootPath, pathGroup), R.drawable.settings_ask, target -> {
            if (target instanceof AssistantVoiceSettings) {
                ((AssistantVoiceSettings) target).onClick(new TextSettingsListItem(2, "", null));
            } else if (target != null) {
                target.presentFragment(new AssistantVoiceSettings());
            }
        }));
        // Wrapped with AssistantVoiceSettings unless the fragment is null or already that screen.
        return (fragment == null || fragment instanceof AssistantVoiceSettings) ? items : wrapWithNavigation(items, AssistantVoiceSettings::new);
    }

    /**
     * Builds the assistant image entries: an OCR language action and a language download action
     * under the image group.
     */
    public static List<BellaFenSearchItem> getAssistantImageSettingsItems(Context context, BaseFragment fragment, String rootPath) {
        List<BellaFenSearchItem> items = new ArrayList<>();
        String pathGroup = getBellaFenString(R.string.AssistantImage);
        // The description is whatever AssistantBridge.getLanguages() returns when the list is
        // built. On AssistantImageSettings this action passes id 1 to onClick.
        items.add(BellaFenSearchItem.ofAction(getBellaFenString(R.string.AssistantOcrLanguage), AssistantBridge.getLanguages(), appendPath(rootPath, pathGroup), R.drawable.settings_ask, target -> {
            if (target instanceof AssistantImageSettings) {
                ((AssistantImageSettings) target).onClick(new TextSettingsListItem(1, "", null));
            } else if (target != null) {
                target.presentFragment(new AssistantImageSettings());
            }
        }));
        // The download action passes id 2 to AssistantImageSettings.onClick and has no
        // description.
        items.add(BellaFenSearchItem.ofAction(getBellaFenString(R.string.AssistantDownloadLanguageTitle), null, appendPath(rootPath, pathGroup), R.drawable.settings_ask, target -> {
            if (target instanceof AssistantImageSettings) {
                ((AssistantImageSettings) target).onClick(new TextSettingsListItem(2, "", null));
            } else if (target != null) {
                target.presentFragment(new AssistantImageSettings());
            }
        }));
        // Wrapped with AssistantImageSettings unless the fragment is null or already that screen.
        return (fragment == null || fragment instanceof AssistantImageSettings) ? items : wrapWithNavigation(items, AssistantImageSettings::new);
    }

    /**
     * Builds the hub: one entry per screen, then backup, restore and update actions under the
     * backup and restore header. The hub entries use a null prefix, so their path starts at the
     * hub title. They are never passed through wrapWithNavigation, whatever fragment is given.
     */
    public static List<BellaFenSearchItem> getBellaFenHubSettingsItems(Context context, BaseFragment fragment, boolean includeSubSettings) {
        List<BellaFenSearchItem> items = new ArrayList<>();
        String pathGroup = getBellaFenString(R.string.bellaFenSettings);
        // The assistants entry here and the assistant subtree below both depend on the
        // bellaFenAccessibility option, which is read separately for each check.
        if (bellaFen.getOption(bellaFen.bellaFenAccessibility)) {
            items.add(BellaFenSearchItem.ofNavigation(getBellaFenString(R.string.bellaFenAssistants), null, appendPath(null, pathGroup), R.drawable.settings_ask, AssistantSettings::new));
        }
        // The screen entries always appear, in a fixed order after the optional assistants entry,
        // each with the same icon its screen's own entries use.
        items.add(BellaFenSearchItem.ofNavigation(getBellaFenString(R.string.bellaFenGeneral), null, appendPath(null, pathGroup), R.drawable.msg_settings, GeneralSettings::new));
        items.add(BellaFenSearchItem.ofNavigation(getBellaFenString(R.string.bellaFenMessages), null, appendPath(null, pathGroup), R.drawable.settings_chat, MessagesSettings::new));
        items.add(BellaFenSearchItem.ofNavigation(getBellaFenString(R.string.bellaFenChats), null, appendPath(null, pathGroup), R.drawable.settings_folders, ChatsSettings::new));
        items.add(BellaFenSearchItem.ofNavigation(getBellaFenString(R.string.bellaFenMedia), null, appendPath(null, pathGroup), R.drawable.msg_media, MediaSettings::new));
        items.add(BellaFenSearchItem.ofNavigation(getBellaFenString(R.string.bellaFenMenuLabel), null, appendPath(null, pathGroup), R.drawable.msg_customize, MenuSettings::new));
        // Backup and restore both open BellaFenArea. Nothing happens without a target or while it
        // has no parent activity.
        items.add(BellaFenSearchItem.ofAction(getBellaFenString(R.string.backup), null, appendPath(null, pathGroup, getBellaFenString(R.string.backup_restore)), R.drawable.msg_archive, target -> {
            if (target != null && target.getParentActivity() != null) {
                target.presentFragment(new BellaFenArea());
            }
        }));
        // Restore opens the same BellaFenArea screen as backup; the two entries differ only in
        // title and icon.
        items.add(BellaFenSearchItem.ofAction(getBellaFenString(R.string.restore), null, appendPath(null, pathGroup, getBellaFenString(R.string.backup_restore)), R.drawable.msg_download, target -> {
            if (target != null && target.getParentActivity() != null) {
                target.presentFragment(new BellaFenArea());
            }
        }));
        // The update check also needs a parent activity. It passes that activity and the
        // fragment's resource provider to bellaFenUpdates.show.
        items.add(BellaFenSearchItem.ofAction(getBellaFenString(R.string.bellaFenCheckUpdate), null, appendPath(null, pathGroup, getBellaFenString(R.string.backup_restore)), R.drawable.msg_retry, target -> {
            if (target != null && target.getParentActivity() != null) {
                bellaFenUpdates.show(target.getParentActivity(), target.getResourceProvider(), false, null);
            }
        }));
        // The hub title becomes rootPath for every nested builder, so nested paths start with it.
        // The messages and assistant builders are called with includeSubSettings set to true,
        // which pulls in their nested screens as well.
        if (includeSubSettings) {
            items.addAll(getGeneralSettingsItems(context, fragment, pathGroup));
            items.addAll(getMessagesSettingsItems(context, fragment, pathGroup, true));
            items.addAll(getChatsSettingsItems(context, fragment, pathGroup));
            items.addAll(getMediaSettingsItems(context, fragment, pathGroup));
            items.addAll(getMenuSettingsItems(context, fragment, pathGroup));
            // The assistant subtree is added only when bellaFenAccessibility is on. Its own
            // isInstalled() check still applies inside.
            if (bellaFen.getOption(bellaFen.bellaFenAccessibility)) {
                items.addAll(getAssistantSettingsItems(context, fragment, pathGroup, true));
            }
        }
        // The nested entries follow the hub's own entries in the order the builders are called.
        return items;
    }

    /**
     * Returns a copy of items in which each entry keeps its title, description, path, icon, option
     * key and check flag, and gets factory as its target screen unless it already has one. The
     * copy's checked state and toggle go through method references to the original entry, so
     * custom getters such as the SharedConfig ones keep working.
     */
    private static List<BellaFenSearchItem> wrapWithNavigation(List<BellaFenSearchItem> items, BellaFenSearchItem.FragmentFactory factory) {
        // The list is sized to items.size() because exactly one copy is made per entry; an empty
        // input gives an empty list.
        List<BellaFenSearchItem> wrapped = new ArrayList<>(items.size());
        for (BellaFenSearchItem item : items) {
            // An existing targetFragmentFactory wins over factory. Wrapping a list twice, or
            // wrapping an entry that already names its screen, never replaces that screen with the
            // one passed in.
            wrapped.add(new BellaFenSearchItem(item.title, item.description, item.path, item.iconResId, item.optionId, item.isCheck, item.targetFragmentFactory != null ? item.targetFragmentFactory : factory, null, item::isChecked, item::toggle));
        }
        return wrapped;
    }
}
