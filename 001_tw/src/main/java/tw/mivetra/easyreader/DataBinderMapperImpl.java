/*
 * Maps layout resource ids and root-view tags to the binding objects for this app's layouts, and
 * maps bindable property ids back to their names. A layout id is first turned into a dense
 * internal number from 1 to 113 by INTERNAL_LAYOUT_ID_LOOKUP. getDataBinder then picks one of
 * three switch methods by blocks of 50, and that method checks the root view's tag before building
 * the binding, either directly or by reflection through newBinding. getLayoutId and
 * convertBrIdToString read two nested lookup tables that are filled once during class
 * initialization and are only read afterwards.
 */
package tw.mivetra.easyreader;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import java.lang.Integer;
import java.lang.Object;
import java.lang.Override;
import java.lang.RuntimeException;
import java.lang.String;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import tw.mivetra.easyreader.databinding.ActBasicBindingImpl;
import tw.mivetra.easyreader.databinding.ActBasicWAdBindingImpl;
import tw.mivetra.easyreader.databinding.ActDlchaptersBindingImpl;
import tw.mivetra.easyreader.databinding.ActFavsBindingImpl;
import tw.mivetra.easyreader.databinding.ActSiteBindingImpl;
import tw.mivetra.easyreader.databinding.ActivityDeeplinkBindingImpl;
import tw.mivetra.easyreader.databinding.ActivityEpubNovelBindingImpl;
import tw.mivetra.easyreader.databinding.ActivityFavsBindingImpl;
import tw.mivetra.easyreader.databinding.ActivityLoginBindingImpl;
import tw.mivetra.easyreader.databinding.ActivityNewsBindingImpl;
import tw.mivetra.easyreader.databinding.ActivityNovelsitesearchBindingImpl;
import tw.mivetra.easyreader.databinding.ActivityPagedTextNovelBindingImpl;
import tw.mivetra.easyreader.databinding.ActivityPluginsupdateBindingImpl;
import tw.mivetra.easyreader.databinding.ActivityRestoreBindingImpl;
import tw.mivetra.easyreader.databinding.ActivitySettingsBindingImpl;
import tw.mivetra.easyreader.databinding.ActivitySiteBindingImpl;
import tw.mivetra.easyreader.databinding.ActivityTextNovelBindingImpl;
import tw.mivetra.easyreader.databinding.ActivityWebNovelBindingImpl;
import tw.mivetra.easyreader.databinding.BsGeneralBindingImpl;
import tw.mivetra.easyreader.databinding.BsItemBindingImpl;
import tw.mivetra.easyreader.databinding.BsMainBindingImpl;
import tw.mivetra.easyreader.databinding.DialogBookmarkEditBindingImpl;
import tw.mivetra.easyreader.databinding.DialogBrightnessBindingImpl;
import tw.mivetra.easyreader.databinding.DialogChangelogBindingImpl;
import tw.mivetra.easyreader.databinding.DialogContentJumptoBindingImpl;
import tw.mivetra.easyreader.databinding.DialogEditBindingImpl;
import tw.mivetra.easyreader.databinding.DialogEditorBindingImpl;
import tw.mivetra.easyreader.databinding.DialogEditorOldBindingImpl;
import tw.mivetra.easyreader.databinding.DialogFavcatsNewBindingImpl;
import tw.mivetra.easyreader.databinding.DialogGoogleConsentBindingImpl;
import tw.mivetra.easyreader.databinding.DialogIconselectorBindingImpl;
import tw.mivetra.easyreader.databinding.DialogItemFavCatBindingImpl;
import tw.mivetra.easyreader.databinding.DialogNewsBindingImpl;
import tw.mivetra.easyreader.databinding.DialogNumberPickerBindingImpl;
import tw.mivetra.easyreader.databinding.DialogPermissionExplainBindingImpl;
import tw.mivetra.easyreader.databinding.DialogReadNotiBindingImpl;
import tw.mivetra.easyreader.databinding.DialogReadNotificationBindingImpl;
import tw.mivetra.easyreader.databinding.DialogReminderBindingImpl;
import tw.mivetra.easyreader.databinding.DialogTimePickerBindingImpl;
import tw.mivetra.easyreader.databinding.DialogTtsTimePickerBindingImpl;
import tw.mivetra.easyreader.databinding.FavoriteBindingImpl;
import tw.mivetra.easyreader.databinding.FragCategoriesBindingImpl;
import tw.mivetra.easyreader.databinding.FragDlmgrBindingImpl;
import tw.mivetra.easyreader.databinding.FragEmptyBindingImpl;
import tw.mivetra.easyreader.databinding.FragFavsBindingImpl;
import tw.mivetra.easyreader.databinding.FragMigrateBindingImpl;
import tw.mivetra.easyreader.databinding.FragMynovelsBindingImpl;
import tw.mivetra.easyreader.databinding.FragNewsBindingImpl;
import tw.mivetra.easyreader.databinding.FragNovelContentBindingImpl;
import tw.mivetra.easyreader.databinding.FragNovelListBindingImpl;
import tw.mivetra.easyreader.databinding.FragRecentBindingImpl;
import tw.mivetra.easyreader.databinding.FragRecentReadingBindingImpl;
import tw.mivetra.easyreader.databinding.FragSearchNovelsBindingImpl;
import tw.mivetra.easyreader.databinding.FragWebContentBindingImpl;
import tw.mivetra.easyreader.databinding.FragmentChaptersBindingImpl;
import tw.mivetra.easyreader.databinding.FragmentListNotesBindingImpl;
import tw.mivetra.easyreader.databinding.FragmentLoginBindingImpl;
import tw.mivetra.easyreader.databinding.FragmentPluginsupdateBindingImpl;
import tw.mivetra.easyreader.databinding.IncludeAdsBindingImpl;
import tw.mivetra.easyreader.databinding.IncludeFavoriteBindingImpl;
import tw.mivetra.easyreader.databinding.IncludeNovelNavHelpBindingImpl;
import tw.mivetra.easyreader.databinding.IncludeNovelOpPanelBindingImpl;
import tw.mivetra.easyreader.databinding.IncludeProgressLoadingBindingImpl;
import tw.mivetra.easyreader.databinding.ItemCategoryBindingImpl;
import tw.mivetra.easyreader.databinding.ItemFavBindingImpl;
import tw.mivetra.easyreader.databinding.ItemFavCatBindingImpl;
import tw.mivetra.easyreader.databinding.ItemFooterBindingImpl;
import tw.mivetra.easyreader.databinding.ItemNonNovelBindingImpl;
import tw.mivetra.easyreader.databinding.ItemNoteBindingImpl;
import tw.mivetra.easyreader.databinding.ItemNovelBindingImpl;
import tw.mivetra.easyreader.databinding.ItemRecentReadingBindingImpl;
import tw.mivetra.easyreader.databinding.ListItemChapterBindingImpl;
import tw.mivetra.easyreader.databinding.ListItemChapterSepBindingImpl;
import tw.mivetra.easyreader.databinding.ListItemChapterVipBindingImpl;
import tw.mivetra.easyreader.databinding.ListItemDlQueueBindingImpl;
import tw.mivetra.easyreader.databinding.ListItemFilemanagerBindingImpl;
import tw.mivetra.easyreader.databinding.ListItemLauncherIconBindingImpl;
import tw.mivetra.easyreader.databinding.ListItemNewsBindingImpl;
import tw.mivetra.easyreader.databinding.NotiDialogBindingImpl;
import tw.mivetra.easyreader.databinding.RecyclerFooterViewBindingImpl;
import tw.mivetra.easyreader.databinding.SearchSuggestionBindingImpl;

/**
 * Acts as the app-level mapper that the androidx subclass of MergedDataBinderMapper registers; an
 * answer of null or 0 means the layout or tag is not one of these 113. The int constants, the
 * layout table, the three switch methods and the tag table must agree: a layout added to only some
 * of them either returns null or never reaches its case.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Internal numbers run densely from 1 to 113 in the same order as the switch cases. 0 stays
   * unused because SparseIntArray.get returns 0 for an unknown key, which getDataBinder reads as
   * not found. The number also picks the switch method through (n - 1) / 50: 1 to 50 go to method
   * 0, 51 to 100 to method 1, and 101 to 113 to method 2. Renumbering a layout can therefore move
   * its case to another method.
   */
  private static final int LAYOUT_ACTBASIC = 1;
  private static final int LAYOUT_ACTBASICWAD = 2;
  private static final int LAYOUT_ACTDLCHAPTERS = 3;
  private static final int LAYOUT_ACTFAVS = 4;
  /**
   * act_site (5) and activity_site (18) are separate layouts with separate numbers, tags and
   * binding classes.
   */
  private static final int LAYOUT_ACTSITE = 5;
  /**
   * Bound by class name through newBinding, like 31 other layouts here; the remaining 81 use an
   * imported BindingImpl constructor.
   */
  private static final int LAYOUT_ACTIVITYBOOKMARKS = 6;
  private static final int LAYOUT_ACTIVITYDEEPLINK = 7;
  private static final int LAYOUT_ACTIVITYEPUBNOVEL = 8;
  private static final int LAYOUT_ACTIVITYFAVS = 9;
  private static final int LAYOUT_ACTIVITYLOGIN = 10;
  private static final int LAYOUT_ACTIVITYMAIN = 11;
  private static final int LAYOUT_ACTIVITYNEWS = 12;
  private static final int LAYOUT_ACTIVITYNOVELSITESEARCH = 13;
  private static final int LAYOUT_ACTIVITYPAGEDTEXTNOVEL = 14;
  private static final int LAYOUT_ACTIVITYPLUGINSUPDATE = 15;
  private static final int LAYOUT_ACTIVITYRESTORE = 16;
  private static final int LAYOUT_ACTIVITYSETTINGS = 17;
  private static final int LAYOUT_ACTIVITYSITE = 18;
  private static final int LAYOUT_ACTIVITYSPLASH = 19;
  private static final int LAYOUT_ACTIVITYTEXTNOVEL = 20;
  private static final int LAYOUT_ACTIVITYWEBNOVEL = 21;
  private static final int LAYOUT_BSGENERAL = 22;
  private static final int LAYOUT_BSITEM = 23;
  private static final int LAYOUT_BSMAIN = 24;
  private static final int LAYOUT_DIALOGBOOKMARKEDIT = 25;
  private static final int LAYOUT_DIALOGBRIGHTNESS = 26;
  private static final int LAYOUT_DIALOGCHANGELOG = 27;
  private static final int LAYOUT_DIALOGCONTENTJUMPTO = 28;
  private static final int LAYOUT_DIALOGEDIT = 29;
  private static final int LAYOUT_DIALOGEDITOR = 30;
  private static final int LAYOUT_DIALOGEDITOROLD = 31;
  private static final int LAYOUT_DIALOGFAVCATSNEW = 32;
  private static final int LAYOUT_DIALOGGOOGLECONSENT = 33;
  private static final int LAYOUT_DIALOGICONSELECTOR = 34;
  private static final int LAYOUT_DIALOGITEMFAVCAT = 35;
  private static final int LAYOUT_DIALOGNEWS = 36;
  private static final int LAYOUT_DIALOGNUMBERPICKER = 37;
  private static final int LAYOUT_DIALOGPERMISSIONEXPLAIN = 38;
  private static final int LAYOUT_DIALOGREADNOTI = 39;
  private static final int LAYOUT_DIALOGREADNOTIFICATION = 40;
  private static final int LAYOUT_DIALOGREMINDER = 41;
  private static final int LAYOUT_DIALOGTIMEPICKER = 42;
  private static final int LAYOUT_DIALOGTTSTIMEPICKER = 43;
  private static final int LAYOUT_FAVORITE = 44;
  private static final int LAYOUT_FRAGBOOKMARK = 45;
  private static final int LAYOUT_FRAGBOOKSHELF = 46;
  private static final int LAYOUT_FRAGCATEGORIES = 47;
  private static final int LAYOUT_FRAGDLMGR = 48;
  private static final int LAYOUT_FRAGEMPTY = 49;
  /**
   * Number 50 is the last one handled by internalGetViewDataBinder0, since (50 - 1) / 50 = 0.
   */
  private static final int LAYOUT_FRAGFAVSITES = 50;
  /**
   * Number 51 starts internalGetViewDataBinder1, since (51 - 1) / 50 = 1.
   */
  private static final int LAYOUT_FRAGFAVS = 51;
  private static final int LAYOUT_FRAGMIGRATE = 52;
  private static final int LAYOUT_FRAGMYDOWNLOAD = 53;
  private static final int LAYOUT_FRAGMYNOVELS = 54;
  private static final int LAYOUT_FRAGNEWS = 55;
  private static final int LAYOUT_FRAGNOVELCONTENT = 56;
  private static final int LAYOUT_FRAGNOVELLIST = 57;
  private static final int LAYOUT_FRAGONLINESEARCHSITES = 58;
  private static final int LAYOUT_FRAGONLINESITES = 59;
  private static final int LAYOUT_FRAGRECENT = 60;
  private static final int LAYOUT_FRAGRECENTREADING = 61;
  private static final int LAYOUT_FRAGSEARCHNOVELS = 62;
  private static final int LAYOUT_FRAGSITES = 63;
  private static final int LAYOUT_FRAGWEBCONTENT = 64;
  private static final int LAYOUT_FRAGMENTBOOKMARKS = 65;
  private static final int LAYOUT_FRAGMENTCHAPTERS = 66;
  private static final int LAYOUT_FRAGMENTEDITNOTE = 67;
  private static final int LAYOUT_FRAGMENTLISTNOTES = 68;
  private static final int LAYOUT_FRAGMENTLOGIN = 69;
  private static final int LAYOUT_FRAGMENTPLUGINSUPDATE = 70;
  private static final int LAYOUT_INCLUDEADS = 71;
  private static final int LAYOUT_INCLUDEFAVORITE = 72;
  private static final int LAYOUT_INCLUDENOVELNAVHELP = 73;
  private static final int LAYOUT_INCLUDENOVELOPPANEL = 74;
  private static final int LAYOUT_INCLUDEPROGRESSLOADING = 75;
  private static final int LAYOUT_ITEMBOOKMARK = 76;
  private static final int LAYOUT_ITEMBOOKMARKCHAPTER = 77;
  private static final int LAYOUT_ITEMBOOKMARKNOVEL = 78;
  private static final int LAYOUT_ITEMCATEGORY = 79;
  private static final int LAYOUT_ITEMFAV = 80;
  private static final int LAYOUT_ITEMFAVCAT = 81;
  private static final int LAYOUT_ITEMFAVSITE = 82;
  private static final int LAYOUT_ITEMFOOTER = 83;
  private static final int LAYOUT_ITEMMYDOWNLOAD = 84;
  private static final int LAYOUT_ITEMNONNOVEL = 85;
  private static final int LAYOUT_ITEMNOTE = 86;
  private static final int LAYOUT_ITEMNOVEL = 87;
  private static final int LAYOUT_ITEMONLINESITEFAV = 88;
  private static final int LAYOUT_ITEMRECENTREADING = 89;
  private static final int LAYOUT_LISTITEMBOOKMARK = 90;
  private static final int LAYOUT_LISTITEMBOOKSHELF = 91;
  private static final int LAYOUT_LISTITEMCATEGORY = 92;
  private static final int LAYOUT_LISTITEMCHAPTER = 93;
  private static final int LAYOUT_LISTITEMCHAPTERSEP = 94;
  private static final int LAYOUT_LISTITEMCHAPTERVIP = 95;
  private static final int LAYOUT_LISTITEMDLQUEUE = 96;
  private static final int LAYOUT_LISTITEMEPUBCHAPTER = 97;
  private static final int LAYOUT_LISTITEMFAV = 98;
  private static final int LAYOUT_LISTITEMFAVCAT = 99;
  /**
   * Number 100 is the last in method 1, since (100 - 1) / 50 = 1.
   */
  private static final int LAYOUT_LISTITEMFAVSITE = 100;
  /**
   * Number 101 starts method 2, since (101 - 1) / 50 = 2.
   */
  private static final int LAYOUT_LISTITEMFILEMANAGER = 101;
  private static final int LAYOUT_LISTITEMLAUNCHERICON = 102;
  private static final int LAYOUT_LISTITEMMYDOWNLOAD = 103;
  private static final int LAYOUT_LISTITEMNEWS = 104;
  private static final int LAYOUT_LISTITEMNOVEL = 105;
  private static final int LAYOUT_LISTITEMNOVELTEXT = 106;
  private static final int LAYOUT_LISTITEMONLINESITEFAV = 107;
  private static final int LAYOUT_LISTITEMRECENTREADING = 108;
  private static final int LAYOUT_LISTITEMSITE = 109;
  private static final int LAYOUT_LISTITEMTXTCHAPTER = 110;
  private static final int LAYOUT_NOTIDIALOG = 111;
  private static final int LAYOUT_RECYCLERFOOTERVIEW = 112;
  /**
   * This is the highest number, 113, which equals the initial capacity given to both layout
   * tables. (113 - 1) / 50 = 2 keeps it within the three switch methods. A layout numbered 151
   * would give index 3, which no case in getDataBinder handles, so that layout would get null.
   */
  private static final int LAYOUT_SEARCHSUGGESTION = 113;

  /**
   * Keys are R.layout resource ids and values are the internal numbers above; 113 is only a
   * starting size. An id absent from the table reads back as 0, the default of SparseIntArray.get,
   * and that is how getDataBinder rejects layouts it does not know.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(113);

  static {
    // Runs once when the class is initialized, before any method can read the table. Each R.layout
    // field must be paired with its own constant. Pairing act_favs with LAYOUT_ACTSITE, for
    // example, would send act_favs views to the act_site case, whose tag check would then throw
    // IllegalArgumentException.
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.act_basic, LAYOUT_ACTBASIC);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.act_basic_wad, LAYOUT_ACTBASICWAD);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.act_dlchapters, LAYOUT_ACTDLCHAPTERS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.act_favs, LAYOUT_ACTFAVS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.act_site, LAYOUT_ACTSITE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.activity_bookmarks, LAYOUT_ACTIVITYBOOKMARKS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.activity_deeplink, LAYOUT_ACTIVITYDEEPLINK);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.activity_epub_novel, LAYOUT_ACTIVITYEPUBNOVEL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.activity_favs, LAYOUT_ACTIVITYFAVS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.activity_login, LAYOUT_ACTIVITYLOGIN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.activity_main, LAYOUT_ACTIVITYMAIN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.activity_news, LAYOUT_ACTIVITYNEWS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.activity_novelsitesearch, LAYOUT_ACTIVITYNOVELSITESEARCH);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.activity_paged_text_novel, LAYOUT_ACTIVITYPAGEDTEXTNOVEL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.activity_pluginsupdate, LAYOUT_ACTIVITYPLUGINSUPDATE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.activity_restore, LAYOUT_ACTIVITYRESTORE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.activity_settings, LAYOUT_ACTIVITYSETTINGS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.activity_site, LAYOUT_ACTIVITYSITE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.activity_splash, LAYOUT_ACTIVITYSPLASH);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.activity_text_novel, LAYOUT_ACTIVITYTEXTNOVEL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.activity_web_novel, LAYOUT_ACTIVITYWEBNOVEL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.bs_general, LAYOUT_BSGENERAL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.bs_item, LAYOUT_BSITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.bs_main, LAYOUT_BSMAIN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.dialog_bookmark_edit, LAYOUT_DIALOGBOOKMARKEDIT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.dialog_brightness, LAYOUT_DIALOGBRIGHTNESS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.dialog_changelog, LAYOUT_DIALOGCHANGELOG);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.dialog_content_jumpto, LAYOUT_DIALOGCONTENTJUMPTO);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.dialog_edit, LAYOUT_DIALOGEDIT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.dialog_editor, LAYOUT_DIALOGEDITOR);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.dialog_editor_old, LAYOUT_DIALOGEDITOROLD);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.dialog_favcats_new, LAYOUT_DIALOGFAVCATSNEW);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.dialog_google_consent, LAYOUT_DIALOGGOOGLECONSENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.dialog_iconselector, LAYOUT_DIALOGICONSELECTOR);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.dialog_item_fav_cat, LAYOUT_DIALOGITEMFAVCAT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.dialog_news, LAYOUT_DIALOGNEWS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.dialog_number_picker, LAYOUT_DIALOGNUMBERPICKER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.dialog_permission_explain, LAYOUT_DIALOGPERMISSIONEXPLAIN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.dialog_read_noti, LAYOUT_DIALOGREADNOTI);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.dialog_read_notification, LAYOUT_DIALOGREADNOTIFICATION);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.dialog_reminder, LAYOUT_DIALOGREMINDER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.dialog_time_picker, LAYOUT_DIALOGTIMEPICKER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.dialog_tts_time_picker, LAYOUT_DIALOGTTSTIMEPICKER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.favorite, LAYOUT_FAVORITE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.frag_bookmark, LAYOUT_FRAGBOOKMARK);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.frag_bookshelf, LAYOUT_FRAGBOOKSHELF);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.frag_categories, LAYOUT_FRAGCATEGORIES);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.frag_dlmgr, LAYOUT_FRAGDLMGR);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.frag_empty, LAYOUT_FRAGEMPTY);
    // frag_fav_sites (50) and frag_favs (51) sit on either side of the split between method 0 and
    // method 1, so lookups for the two go to different switch methods.
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.frag_fav_sites, LAYOUT_FRAGFAVSITES);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.frag_favs, LAYOUT_FRAGFAVS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.frag_migrate, LAYOUT_FRAGMIGRATE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.frag_my_download, LAYOUT_FRAGMYDOWNLOAD);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.frag_mynovels, LAYOUT_FRAGMYNOVELS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.frag_news, LAYOUT_FRAGNEWS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.frag_novel_content, LAYOUT_FRAGNOVELCONTENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.frag_novel_list, LAYOUT_FRAGNOVELLIST);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.frag_online_searchsites, LAYOUT_FRAGONLINESEARCHSITES);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.frag_online_sites, LAYOUT_FRAGONLINESITES);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.frag_recent, LAYOUT_FRAGRECENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.frag_recent_reading, LAYOUT_FRAGRECENTREADING);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.frag_search_novels, LAYOUT_FRAGSEARCHNOVELS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.frag_sites, LAYOUT_FRAGSITES);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.frag_web_content, LAYOUT_FRAGWEBCONTENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.fragment_bookmarks, LAYOUT_FRAGMENTBOOKMARKS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.fragment_chapters, LAYOUT_FRAGMENTCHAPTERS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.fragment_edit_note, LAYOUT_FRAGMENTEDITNOTE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.fragment_list_notes, LAYOUT_FRAGMENTLISTNOTES);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.fragment_login, LAYOUT_FRAGMENTLOGIN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.fragment_pluginsupdate, LAYOUT_FRAGMENTPLUGINSUPDATE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.include_ads, LAYOUT_INCLUDEADS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.include_favorite, LAYOUT_INCLUDEFAVORITE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.include_novel_nav_help, LAYOUT_INCLUDENOVELNAVHELP);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.include_novel_op_panel, LAYOUT_INCLUDENOVELOPPANEL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.include_progress_loading, LAYOUT_INCLUDEPROGRESSLOADING);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.item_bookmark, LAYOUT_ITEMBOOKMARK);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.item_bookmark_chapter, LAYOUT_ITEMBOOKMARKCHAPTER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.item_bookmark_novel, LAYOUT_ITEMBOOKMARKNOVEL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.item_category, LAYOUT_ITEMCATEGORY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.item_fav, LAYOUT_ITEMFAV);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.item_fav_cat, LAYOUT_ITEMFAVCAT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.item_favsite, LAYOUT_ITEMFAVSITE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.item_footer, LAYOUT_ITEMFOOTER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.item_my_download, LAYOUT_ITEMMYDOWNLOAD);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.item_non_novel, LAYOUT_ITEMNONNOVEL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.item_note, LAYOUT_ITEMNOTE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.item_novel, LAYOUT_ITEMNOVEL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.item_onlinesitefav, LAYOUT_ITEMONLINESITEFAV);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.item_recent_reading, LAYOUT_ITEMRECENTREADING);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.list_item_bookmark, LAYOUT_LISTITEMBOOKMARK);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.list_item_bookshelf, LAYOUT_LISTITEMBOOKSHELF);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.list_item_category, LAYOUT_LISTITEMCATEGORY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.list_item_chapter, LAYOUT_LISTITEMCHAPTER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.list_item_chapter_sep, LAYOUT_LISTITEMCHAPTERSEP);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.list_item_chapter_vip, LAYOUT_LISTITEMCHAPTERVIP);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.list_item_dl_queue, LAYOUT_LISTITEMDLQUEUE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.list_item_epub_chapter, LAYOUT_LISTITEMEPUBCHAPTER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.list_item_fav, LAYOUT_LISTITEMFAV);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.list_item_fav_cat, LAYOUT_LISTITEMFAVCAT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.list_item_favsite, LAYOUT_LISTITEMFAVSITE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.list_item_filemanager, LAYOUT_LISTITEMFILEMANAGER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.list_item_launcher_icon, LAYOUT_LISTITEMLAUNCHERICON);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.list_item_mydownload, LAYOUT_LISTITEMMYDOWNLOAD);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.list_item_news, LAYOUT_LISTITEMNEWS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.list_item_novel, LAYOUT_LISTITEMNOVEL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.list_item_novel_text, LAYOUT_LISTITEMNOVELTEXT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.list_item_onlinesitefav, LAYOUT_LISTITEMONLINESITEFAV);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.list_item_recent_reading, LAYOUT_LISTITEMRECENTREADING);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.list_item_site, LAYOUT_LISTITEMSITE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.list_item_txt_chapter, LAYOUT_LISTITEMTXTCHAPTER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.noti_dialog, LAYOUT_NOTIDIALOG);
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.recycler_footer_view, LAYOUT_RECYCLERFOOTERVIEW);
    // Last entry; together with the 112 above it, the table holds one key for each LAYOUT_
    // constant.
    INTERNAL_LAYOUT_ID_LOOKUP.put(tw.mivetra.easyreader.R.layout.search_suggestion, LAYOUT_SEARCHSUGGESTION);
  }

  /**
   * Builds bindings for internal numbers 1 to 50. Each case accepts the view only when its tag
   * equals the expected string exactly. A null tag never gets here. A tag that is not a String, or
   * that names another layout, fails equals and throws IllegalArgumentException naming the
   * expected layout and the tag received. A number outside 1 to 50 matches no case and yields
   * null.
   */
  private final ViewDataBinding internalGetViewDataBinder0(DataBindingComponent component, View view, int internalId, Object tag) {
    switch(internalId) {
      // Example: a view inflated from act_basic with tag "layout/act_basic_0" arrives with
      // internal number 1 and gets an ActBasicBindingImpl built from the component and that view.
      // The same view tagged "layout/act_basic_wad_0" would throw here, because the number, not
      // the tag, chose this case.
      case  LAYOUT_ACTBASIC: {
        if ("layout/act_basic_0".equals(tag)) {
          return new ActBasicBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for act_basic is invalid. Received: " + tag);
      }
      // act_basic and act_basic_wad are separate layouts with separate binding classes. Their tag
      // strings share a prefix, but equals compares them in full, so neither is accepted for the
      // other.
      case  LAYOUT_ACTBASICWAD: {
        if ("layout/act_basic_wad_0".equals(tag)) {
          return new ActBasicWAdBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for act_basic_wad is invalid. Received: " + tag);
      }
      case  LAYOUT_ACTDLCHAPTERS: {
        if ("layout/act_dlchapters_0".equals(tag)) {
          return new ActDlchaptersBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for act_dlchapters is invalid. Received: " + tag);
      }
      case  LAYOUT_ACTFAVS: {
        if ("layout/act_favs_0".equals(tag)) {
          return new ActFavsBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for act_favs is invalid. Received: " + tag);
      }
      case  LAYOUT_ACTSITE: {
        if ("layout/act_site_0".equals(tag)) {
          return new ActSiteBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for act_site is invalid. Received: " + tag);
      }
      // This layout's binding class is loaded by name at call time through newBinding, so this
      // source compiles whether or not that class exists. If no class by that name can be loaded,
      // the failure shows only when a view of this layout is first bound.
      case  LAYOUT_ACTIVITYBOOKMARKS: {
        if ("layout/activity_bookmarks_0".equals(tag)) {
          return newBinding("tw.mivetra.easyreader.databinding.ActivityBookmarksBindingImpl", component, view);
        }
        throw new IllegalArgumentException("The tag for activity_bookmarks is invalid. Received: " + tag);
      }
      case  LAYOUT_ACTIVITYDEEPLINK: {
        if ("layout/activity_deeplink_0".equals(tag)) {
          return new ActivityDeeplinkBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for activity_deeplink is invalid. Received: " + tag);
      }
      case  LAYOUT_ACTIVITYEPUBNOVEL: {
        if ("layout/activity_epub_novel_0".equals(tag)) {
          return new ActivityEpubNovelBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for activity_epub_novel is invalid. Received: " + tag);
      }
      case  LAYOUT_ACTIVITYFAVS: {
        if ("layout/activity_favs_0".equals(tag)) {
          return new ActivityFavsBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for activity_favs is invalid. Received: " + tag);
      }
      case  LAYOUT_ACTIVITYLOGIN: {
        if ("layout/activity_login_0".equals(tag)) {
          return new ActivityLoginBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for activity_login is invalid. Received: " + tag);
      }
      // activity_main takes the same reflective path. A failure there reaches the caller as
      // IllegalStateException, while IllegalArgumentException here is used only for a wrong tag.
      case  LAYOUT_ACTIVITYMAIN: {
        if ("layout/activity_main_0".equals(tag)) {
          return newBinding("tw.mivetra.easyreader.databinding.ActivityMainBindingImpl", component, view);
        }
        throw new IllegalArgumentException("The tag for activity_main is invalid. Received: " + tag);
      }
      case  LAYOUT_ACTIVITYNEWS: {
        if ("layout/activity_news_0".equals(tag)) {
          return new ActivityNewsBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for activity_news is invalid. Received: " + tag);
      }
      case  LAYOUT_ACTIVITYNOVELSITESEARCH: {
        if ("layout/activity_novelsitesearch_0".equals(tag)) {
          return new ActivityNovelsitesearchBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for activity_novelsitesearch is invalid. Received: " + tag);
      }
      case  LAYOUT_ACTIVITYPAGEDTEXTNOVEL: {
        if ("layout/activity_paged_text_novel_0".equals(tag)) {
          return new ActivityPagedTextNovelBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for activity_paged_text_novel is invalid. Received: " + tag);
      }
      case  LAYOUT_ACTIVITYPLUGINSUPDATE: {
        if ("layout/activity_pluginsupdate_0".equals(tag)) {
          return new ActivityPluginsupdateBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for activity_pluginsupdate is invalid. Received: " + tag);
      }
      case  LAYOUT_ACTIVITYRESTORE: {
        if ("layout/activity_restore_0".equals(tag)) {
          return new ActivityRestoreBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for activity_restore is invalid. Received: " + tag);
      }
      case  LAYOUT_ACTIVITYSETTINGS: {
        if ("layout/activity_settings_0".equals(tag)) {
          return new ActivitySettingsBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for activity_settings is invalid. Received: " + tag);
      }
      case  LAYOUT_ACTIVITYSITE: {
        if ("layout/activity_site_0".equals(tag)) {
          return new ActivitySiteBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for activity_site is invalid. Received: " + tag);
      }
      // activity_splash is also built reflectively, but the tag is still checked first, so a wrong
      // tag throws IllegalArgumentException before any class lookup happens.
      case  LAYOUT_ACTIVITYSPLASH: {
        if ("layout/activity_splash_0".equals(tag)) {
          return newBinding("tw.mivetra.easyreader.databinding.ActivitySplashBindingImpl", component, view);
        }
        throw new IllegalArgumentException("The tag for activity_splash is invalid. Received: " + tag);
      }
      case  LAYOUT_ACTIVITYTEXTNOVEL: {
        if ("layout/activity_text_novel_0".equals(tag)) {
          return new ActivityTextNovelBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for activity_text_novel is invalid. Received: " + tag);
      }
      case  LAYOUT_ACTIVITYWEBNOVEL: {
        if ("layout/activity_web_novel_0".equals(tag)) {
          return new ActivityWebNovelBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for activity_web_novel is invalid. Received: " + tag);
      }
      // The three bs_ layouts use direct constructors imported at the top, so their classes are
      // resolved at compile time.
      case  LAYOUT_BSGENERAL: {
        if ("layout/bs_general_0".equals(tag)) {
          return new BsGeneralBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for bs_general is invalid. Received: " + tag);
      }
      case  LAYOUT_BSITEM: {
        if ("layout/bs_item_0".equals(tag)) {
          return new BsItemBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for bs_item is invalid. Received: " + tag);
      }
      case  LAYOUT_BSMAIN: {
        if ("layout/bs_main_0".equals(tag)) {
          return new BsMainBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for bs_main is invalid. Received: " + tag);
      }
      // The dialog_ cases, numbers 25 through 43, all construct their bindings directly.
      case  LAYOUT_DIALOGBOOKMARKEDIT: {
        if ("layout/dialog_bookmark_edit_0".equals(tag)) {
          return new DialogBookmarkEditBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for dialog_bookmark_edit is invalid. Received: " + tag);
      }
      case  LAYOUT_DIALOGBRIGHTNESS: {
        if ("layout/dialog_brightness_0".equals(tag)) {
          return new DialogBrightnessBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for dialog_brightness is invalid. Received: " + tag);
      }
      case  LAYOUT_DIALOGCHANGELOG: {
        if ("layout/dialog_changelog_0".equals(tag)) {
          return new DialogChangelogBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for dialog_changelog is invalid. Received: " + tag);
      }
      case  LAYOUT_DIALOGCONTENTJUMPTO: {
        if ("layout/dialog_content_jumpto_0".equals(tag)) {
          return new DialogContentJumptoBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for dialog_content_jumpto is invalid. Received: " + tag);
      }
      case  LAYOUT_DIALOGEDIT: {
        if ("layout/dialog_edit_0".equals(tag)) {
          return new DialogEditBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for dialog_edit is invalid. Received: " + tag);
      }
      case  LAYOUT_DIALOGEDITOR: {
        if ("layout/dialog_editor_0".equals(tag)) {
          return new DialogEditorBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for dialog_editor is invalid. Received: " + tag);
      }
      case  LAYOUT_DIALOGEDITOROLD: {
        if ("layout/dialog_editor_old_0".equals(tag)) {
          return new DialogEditorOldBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for dialog_editor_old is invalid. Received: " + tag);
      }
      case  LAYOUT_DIALOGFAVCATSNEW: {
        if ("layout/dialog_favcats_new_0".equals(tag)) {
          return new DialogFavcatsNewBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for dialog_favcats_new is invalid. Received: " + tag);
      }
      case  LAYOUT_DIALOGGOOGLECONSENT: {
        if ("layout/dialog_google_consent_0".equals(tag)) {
          return new DialogGoogleConsentBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for dialog_google_consent is invalid. Received: " + tag);
      }
      case  LAYOUT_DIALOGICONSELECTOR: {
        if ("layout/dialog_iconselector_0".equals(tag)) {
          return new DialogIconselectorBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for dialog_iconselector is invalid. Received: " + tag);
      }
      // dialog_item_fav_cat is a different layout from item_fav_cat and list_item_fav_cat. Each
      // has its own tag string and its own case, and a view is accepted only by the case its
      // layout id selects.
      case  LAYOUT_DIALOGITEMFAVCAT: {
        if ("layout/dialog_item_fav_cat_0".equals(tag)) {
          return new DialogItemFavCatBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for dialog_item_fav_cat is invalid. Received: " + tag);
      }
      case  LAYOUT_DIALOGNEWS: {
        if ("layout/dialog_news_0".equals(tag)) {
          return new DialogNewsBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for dialog_news is invalid. Received: " + tag);
      }
      case  LAYOUT_DIALOGNUMBERPICKER: {
        if ("layout/dialog_number_picker_0".equals(tag)) {
          return new DialogNumberPickerBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for dialog_number_picker is invalid. Received: " + tag);
      }
      case  LAYOUT_DIALOGPERMISSIONEXPLAIN: {
        if ("layout/dialog_permission_explain_0".equals(tag)) {
          return new DialogPermissionExplainBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for dialog_permission_explain is invalid. Received: " + tag);
      }
      case  LAYOUT_DIALOGREADNOTI: {
        if ("layout/dialog_read_noti_0".equals(tag)) {
          return new DialogReadNotiBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for dialog_read_noti is invalid. Received: " + tag);
      }
      case  LAYOUT_DIALOGREADNOTIFICATION: {
        if ("layout/dialog_read_notification_0".equals(tag)) {
          return new DialogReadNotificationBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for dialog_read_notification is invalid. Received: " + tag);
      }
      case  LAYOUT_DIALOGREMINDER: {
        if ("layout/dialog_reminder_0".equals(tag)) {
          return new DialogReminderBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for dialog_reminder is invalid. Received: " + tag);
      }
      case  LAYOUT_DIALOGTIMEPICKER: {
        if ("layout/dialog_time_picker_0".equals(tag)) {
          return new DialogTimePickerBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for dialog_time_picker is invalid. Received: " + tag);
      }
      case  LAYOUT_DIALOGTTSTIMEPICKER: {
        if ("layout/dialog_tts_time_picker_0".equals(tag)) {
          return new DialogTtsTimePickerBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for dialog_tts_time_picker is invalid. Received: " + tag);
      }
      // The layout named favorite and the layout include_favorite are distinct entries with
      // distinct tags; only "layout/favorite_0" is accepted here.
      case  LAYOUT_FAVORITE: {
        if ("layout/favorite_0".equals(tag)) {
          return new FavoriteBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for favorite is invalid. Received: " + tag);
      }
      // frag_bookmark and frag_bookshelf, numbers 45 and 46, are both created through newBinding.
      case  LAYOUT_FRAGBOOKMARK: {
        if ("layout/frag_bookmark_0".equals(tag)) {
          return newBinding("tw.mivetra.easyreader.databinding.FragBookmarkBindingImpl", component, view);
        }
        throw new IllegalArgumentException("The tag for frag_bookmark is invalid. Received: " + tag);
      }
      case  LAYOUT_FRAGBOOKSHELF: {
        if ("layout/frag_bookshelf_0".equals(tag)) {
          return newBinding("tw.mivetra.easyreader.databinding.FragBookshelfBindingImpl", component, view);
        }
        throw new IllegalArgumentException("The tag for frag_bookshelf is invalid. Received: " + tag);
      }
      case  LAYOUT_FRAGCATEGORIES: {
        if ("layout/frag_categories_0".equals(tag)) {
          return new FragCategoriesBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for frag_categories is invalid. Received: " + tag);
      }
      case  LAYOUT_FRAGDLMGR: {
        if ("layout/frag_dlmgr_0".equals(tag)) {
          return new FragDlmgrBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for frag_dlmgr is invalid. Received: " + tag);
      }
      case  LAYOUT_FRAGEMPTY: {
        if ("layout/frag_empty_0".equals(tag)) {
          return new FragEmptyBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for frag_empty is invalid. Received: " + tag);
      }
      // Number 50 is the last case of this method; frag_favs at 51 is handled by
      // internalGetViewDataBinder1.
      case  LAYOUT_FRAGFAVSITES: {
        if ("layout/frag_fav_sites_0".equals(tag)) {
          return newBinding("tw.mivetra.easyreader.databinding.FragFavSitesBindingImpl", component, view);
        }
        throw new IllegalArgumentException("The tag for frag_fav_sites is invalid. Received: " + tag);
      }
    }
    // Reached only for a number with no case in this method. getDataBinder sends only 1 to 50
    // here, so with the table as filled, that call path does not reach it.
    return null;
  }

  /**
   * Follows the same pattern as internalGetViewDataBinder0 for internal numbers 51 to 100. Worked
   * trace: a view tagged "layout/frag_news_0" with layout id R.layout.frag_news gets internal
   * number 55. That gives index (55 - 1) / 50 = 1, so it lands in the frag_news case below, which
   * returns a new FragNewsBindingImpl.
   */
  private final ViewDataBinding internalGetViewDataBinder1(DataBindingComponent component, View view, int internalId, Object tag) {
    switch(internalId) {
      case  LAYOUT_FRAGFAVS: {
        if ("layout/frag_favs_0".equals(tag)) {
          return new FragFavsBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for frag_favs is invalid. Received: " + tag);
      }
      case  LAYOUT_FRAGMIGRATE: {
        if ("layout/frag_migrate_0".equals(tag)) {
          return new FragMigrateBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for frag_migrate is invalid. Received: " + tag);
      }
      // frag_my_download is built reflectively; item_my_download and list_item_mydownload further
      // down are too, each under its own class name.
      case  LAYOUT_FRAGMYDOWNLOAD: {
        if ("layout/frag_my_download_0".equals(tag)) {
          return newBinding("tw.mivetra.easyreader.databinding.FragMyDownloadBindingImpl", component, view);
        }
        throw new IllegalArgumentException("The tag for frag_my_download is invalid. Received: " + tag);
      }
      case  LAYOUT_FRAGMYNOVELS: {
        if ("layout/frag_mynovels_0".equals(tag)) {
          return new FragMynovelsBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for frag_mynovels is invalid. Received: " + tag);
      }
      case  LAYOUT_FRAGNEWS: {
        if ("layout/frag_news_0".equals(tag)) {
          return new FragNewsBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for frag_news is invalid. Received: " + tag);
      }
      case  LAYOUT_FRAGNOVELCONTENT: {
        if ("layout/frag_novel_content_0".equals(tag)) {
          return new FragNovelContentBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for frag_novel_content is invalid. Received: " + tag);
      }
      case  LAYOUT_FRAGNOVELLIST: {
        if ("layout/frag_novel_list_0".equals(tag)) {
          return new FragNovelListBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for frag_novel_list is invalid. Received: " + tag);
      }
      // Both online-site fragment layouts, numbers 58 and 59, go through newBinding.
      case  LAYOUT_FRAGONLINESEARCHSITES: {
        if ("layout/frag_online_searchsites_0".equals(tag)) {
          return newBinding("tw.mivetra.easyreader.databinding.FragOnlineSearchsitesBindingImpl", component, view);
        }
        throw new IllegalArgumentException("The tag for frag_online_searchsites is invalid. Received: " + tag);
      }
      case  LAYOUT_FRAGONLINESITES: {
        if ("layout/frag_online_sites_0".equals(tag)) {
          return newBinding("tw.mivetra.easyreader.databinding.FragOnlineSitesBindingImpl", component, view);
        }
        throw new IllegalArgumentException("The tag for frag_online_sites is invalid. Received: " + tag);
      }
      case  LAYOUT_FRAGRECENT: {
        if ("layout/frag_recent_0".equals(tag)) {
          return new FragRecentBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for frag_recent is invalid. Received: " + tag);
      }
      case  LAYOUT_FRAGRECENTREADING: {
        if ("layout/frag_recent_reading_0".equals(tag)) {
          return new FragRecentReadingBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for frag_recent_reading is invalid. Received: " + tag);
      }
      case  LAYOUT_FRAGSEARCHNOVELS: {
        if ("layout/frag_search_novels_0".equals(tag)) {
          return new FragSearchNovelsBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for frag_search_novels is invalid. Received: " + tag);
      }
      // frag_sites, number 63, is reflective, while its neighbours frag_search_novels and
      // frag_web_content use direct constructors. Which path a case takes is decided per layout,
      // not per range.
      case  LAYOUT_FRAGSITES: {
        if ("layout/frag_sites_0".equals(tag)) {
          return newBinding("tw.mivetra.easyreader.databinding.FragSitesBindingImpl", component, view);
        }
        throw new IllegalArgumentException("The tag for frag_sites is invalid. Received: " + tag);
      }
      case  LAYOUT_FRAGWEBCONTENT: {
        if ("layout/frag_web_content_0".equals(tag)) {
          return new FragWebContentBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for frag_web_content is invalid. Received: " + tag);
      }
      // fragment_bookmarks is a separate layout from frag_bookmark and activity_bookmarks, with
      // its own tag and its own class loaded by name.
      case  LAYOUT_FRAGMENTBOOKMARKS: {
        if ("layout/fragment_bookmarks_0".equals(tag)) {
          return newBinding("tw.mivetra.easyreader.databinding.FragmentBookmarksBindingImpl", component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_bookmarks is invalid. Received: " + tag);
      }
      case  LAYOUT_FRAGMENTCHAPTERS: {
        if ("layout/fragment_chapters_0".equals(tag)) {
          return new FragmentChaptersBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_chapters is invalid. Received: " + tag);
      }
      // fragment_edit_note is reflective, while fragment_list_notes just below is constructed
      // directly.
      case  LAYOUT_FRAGMENTEDITNOTE: {
        if ("layout/fragment_edit_note_0".equals(tag)) {
          return newBinding("tw.mivetra.easyreader.databinding.FragmentEditNoteBindingImpl", component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_edit_note is invalid. Received: " + tag);
      }
      case  LAYOUT_FRAGMENTLISTNOTES: {
        if ("layout/fragment_list_notes_0".equals(tag)) {
          return new FragmentListNotesBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_list_notes is invalid. Received: " + tag);
      }
      case  LAYOUT_FRAGMENTLOGIN: {
        if ("layout/fragment_login_0".equals(tag)) {
          return new FragmentLoginBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_login is invalid. Received: " + tag);
      }
      case  LAYOUT_FRAGMENTPLUGINSUPDATE: {
        if ("layout/fragment_pluginsupdate_0".equals(tag)) {
          return new FragmentPluginsupdateBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_pluginsupdate is invalid. Received: " + tag);
      }
      // The five include_ layouts, numbers 71 to 75, all use direct constructors.
      case  LAYOUT_INCLUDEADS: {
        if ("layout/include_ads_0".equals(tag)) {
          return new IncludeAdsBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for include_ads is invalid. Received: " + tag);
      }
      case  LAYOUT_INCLUDEFAVORITE: {
        if ("layout/include_favorite_0".equals(tag)) {
          return new IncludeFavoriteBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for include_favorite is invalid. Received: " + tag);
      }
      case  LAYOUT_INCLUDENOVELNAVHELP: {
        if ("layout/include_novel_nav_help_0".equals(tag)) {
          return new IncludeNovelNavHelpBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for include_novel_nav_help is invalid. Received: " + tag);
      }
      case  LAYOUT_INCLUDENOVELOPPANEL: {
        if ("layout/include_novel_op_panel_0".equals(tag)) {
          return new IncludeNovelOpPanelBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for include_novel_op_panel is invalid. Received: " + tag);
      }
      case  LAYOUT_INCLUDEPROGRESSLOADING: {
        if ("layout/include_progress_loading_0".equals(tag)) {
          return new IncludeProgressLoadingBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for include_progress_loading is invalid. Received: " + tag);
      }
      // The three item_bookmark layouts, numbers 76 to 78, are all loaded by name through
      // newBinding.
      case  LAYOUT_ITEMBOOKMARK: {
        if ("layout/item_bookmark_0".equals(tag)) {
          return newBinding("tw.mivetra.easyreader.databinding.ItemBookmarkBindingImpl", component, view);
        }
        throw new IllegalArgumentException("The tag for item_bookmark is invalid. Received: " + tag);
      }
      case  LAYOUT_ITEMBOOKMARKCHAPTER: {
        if ("layout/item_bookmark_chapter_0".equals(tag)) {
          return newBinding("tw.mivetra.easyreader.databinding.ItemBookmarkChapterBindingImpl", component, view);
        }
        throw new IllegalArgumentException("The tag for item_bookmark_chapter is invalid. Received: " + tag);
      }
      case  LAYOUT_ITEMBOOKMARKNOVEL: {
        if ("layout/item_bookmark_novel_0".equals(tag)) {
          return newBinding("tw.mivetra.easyreader.databinding.ItemBookmarkNovelBindingImpl", component, view);
        }
        throw new IllegalArgumentException("The tag for item_bookmark_novel is invalid. Received: " + tag);
      }
      case  LAYOUT_ITEMCATEGORY: {
        if ("layout/item_category_0".equals(tag)) {
          return new ItemCategoryBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for item_category is invalid. Received: " + tag);
      }
      case  LAYOUT_ITEMFAV: {
        if ("layout/item_fav_0".equals(tag)) {
          return new ItemFavBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for item_fav is invalid. Received: " + tag);
      }
      case  LAYOUT_ITEMFAVCAT: {
        if ("layout/item_fav_cat_0".equals(tag)) {
          return new ItemFavCatBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for item_fav_cat is invalid. Received: " + tag);
      }
      // item_favsite is reflective, although item_fav and item_fav_cat above are constructed
      // directly.
      case  LAYOUT_ITEMFAVSITE: {
        if ("layout/item_favsite_0".equals(tag)) {
          return newBinding("tw.mivetra.easyreader.databinding.ItemFavsiteBindingImpl", component, view);
        }
        throw new IllegalArgumentException("The tag for item_favsite is invalid. Received: " + tag);
      }
      case  LAYOUT_ITEMFOOTER: {
        if ("layout/item_footer_0".equals(tag)) {
          return new ItemFooterBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for item_footer is invalid. Received: " + tag);
      }
      // item_my_download, number 84, is built by name through newBinding, unlike its neighbours
      // item_footer and item_non_novel.
      case  LAYOUT_ITEMMYDOWNLOAD: {
        if ("layout/item_my_download_0".equals(tag)) {
          return newBinding("tw.mivetra.easyreader.databinding.ItemMyDownloadBindingImpl", component, view);
        }
        throw new IllegalArgumentException("The tag for item_my_download is invalid. Received: " + tag);
      }
      case  LAYOUT_ITEMNONNOVEL: {
        if ("layout/item_non_novel_0".equals(tag)) {
          return new ItemNonNovelBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for item_non_novel is invalid. Received: " + tag);
      }
      case  LAYOUT_ITEMNOTE: {
        if ("layout/item_note_0".equals(tag)) {
          return new ItemNoteBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for item_note is invalid. Received: " + tag);
      }
      case  LAYOUT_ITEMNOVEL: {
        if ("layout/item_novel_0".equals(tag)) {
          return new ItemNovelBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for item_novel is invalid. Received: " + tag);
      }
      // item_onlinesitefav, number 88, goes through newBinding; list_item_onlinesitefav in method
      // 2 does too.
      case  LAYOUT_ITEMONLINESITEFAV: {
        if ("layout/item_onlinesitefav_0".equals(tag)) {
          return newBinding("tw.mivetra.easyreader.databinding.ItemOnlinesitefavBindingImpl", component, view);
        }
        throw new IllegalArgumentException("The tag for item_onlinesitefav is invalid. Received: " + tag);
      }
      case  LAYOUT_ITEMRECENTREADING: {
        if ("layout/item_recent_reading_0".equals(tag)) {
          return new ItemRecentReadingBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for item_recent_reading is invalid. Received: " + tag);
      }
      // From list_item_bookmark (90) to list_item_favsite (100), only the three list_item_chapter
      // layouts and list_item_dl_queue are constructed directly; the rest are loaded by name.
      case  LAYOUT_LISTITEMBOOKMARK: {
        if ("layout/list_item_bookmark_0".equals(tag)) {
          return newBinding("tw.mivetra.easyreader.databinding.ListItemBookmarkBindingImpl", component, view);
        }
        throw new IllegalArgumentException("The tag for list_item_bookmark is invalid. Received: " + tag);
      }
      case  LAYOUT_LISTITEMBOOKSHELF: {
        if ("layout/list_item_bookshelf_0".equals(tag)) {
          return newBinding("tw.mivetra.easyreader.databinding.ListItemBookshelfBindingImpl", component, view);
        }
        throw new IllegalArgumentException("The tag for list_item_bookshelf is invalid. Received: " + tag);
      }
      case  LAYOUT_LISTITEMCATEGORY: {
        if ("layout/list_item_category_0".equals(tag)) {
          return newBinding("tw.mivetra.easyreader.databinding.ListItemCategoryBindingImpl", component, view);
        }
        throw new IllegalArgumentException("The tag for list_item_category is invalid. Received: " + tag);
      }
      // list_item_chapter, list_item_chapter_sep and list_item_chapter_vip each need their own
      // tag. A row inflated from the _sep layout but passed with the list_item_chapter layout id
      // would throw here.
      case  LAYOUT_LISTITEMCHAPTER: {
        if ("layout/list_item_chapter_0".equals(tag)) {
          return new ListItemChapterBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for list_item_chapter is invalid. Received: " + tag);
      }
      case  LAYOUT_LISTITEMCHAPTERSEP: {
        if ("layout/list_item_chapter_sep_0".equals(tag)) {
          return new ListItemChapterSepBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for list_item_chapter_sep is invalid. Received: " + tag);
      }
      case  LAYOUT_LISTITEMCHAPTERVIP: {
        if ("layout/list_item_chapter_vip_0".equals(tag)) {
          return new ListItemChapterVipBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for list_item_chapter_vip is invalid. Received: " + tag);
      }
      case  LAYOUT_LISTITEMDLQUEUE: {
        if ("layout/list_item_dl_queue_0".equals(tag)) {
          return new ListItemDlQueueBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for list_item_dl_queue is invalid. Received: " + tag);
      }
      case  LAYOUT_LISTITEMEPUBCHAPTER: {
        if ("layout/list_item_epub_chapter_0".equals(tag)) {
          return newBinding("tw.mivetra.easyreader.databinding.ListItemEpubChapterBindingImpl", component, view);
        }
        throw new IllegalArgumentException("The tag for list_item_epub_chapter is invalid. Received: " + tag);
      }
      case  LAYOUT_LISTITEMFAV: {
        if ("layout/list_item_fav_0".equals(tag)) {
          return newBinding("tw.mivetra.easyreader.databinding.ListItemFavBindingImpl", component, view);
        }
        throw new IllegalArgumentException("The tag for list_item_fav is invalid. Received: " + tag);
      }
      case  LAYOUT_LISTITEMFAVCAT: {
        if ("layout/list_item_fav_cat_0".equals(tag)) {
          return newBinding("tw.mivetra.easyreader.databinding.ListItemFavCatBindingImpl", component, view);
        }
        throw new IllegalArgumentException("The tag for list_item_fav_cat is invalid. Received: " + tag);
      }
      // Number 100 is the last case of this method; list_item_filemanager at 101 starts
      // internalGetViewDataBinder2.
      case  LAYOUT_LISTITEMFAVSITE: {
        if ("layout/list_item_favsite_0".equals(tag)) {
          return newBinding("tw.mivetra.easyreader.databinding.ListItemFavsiteBindingImpl", component, view);
        }
        throw new IllegalArgumentException("The tag for list_item_favsite is invalid. Received: " + tag);
      }
    }
    // Returns null for numbers without a case here, as method 0 does.
    return null;
  }

  /**
   * Handles the remaining numbers 101 to 113, so this switch has only 13 cases. A new layout
   * numbered from 114 to 150 would belong here, since (114 - 1) / 50 = 2.
   */
  private final ViewDataBinding internalGetViewDataBinder2(DataBindingComponent component, View view, int internalId, Object tag) {
    switch(internalId) {
      // Number 101 is the first case of this method.
      case  LAYOUT_LISTITEMFILEMANAGER: {
        if ("layout/list_item_filemanager_0".equals(tag)) {
          return new ListItemFilemanagerBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for list_item_filemanager is invalid. Received: " + tag);
      }
      case  LAYOUT_LISTITEMLAUNCHERICON: {
        if ("layout/list_item_launcher_icon_0".equals(tag)) {
          return new ListItemLauncherIconBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for list_item_launcher_icon is invalid. Received: " + tag);
      }
      // list_item_mydownload and numbers 105 to 110 are loaded by name; list_item_news at 104 is
      // the only direct constructor in that stretch.
      case  LAYOUT_LISTITEMMYDOWNLOAD: {
        if ("layout/list_item_mydownload_0".equals(tag)) {
          return newBinding("tw.mivetra.easyreader.databinding.ListItemMydownloadBindingImpl", component, view);
        }
        throw new IllegalArgumentException("The tag for list_item_mydownload is invalid. Received: " + tag);
      }
      case  LAYOUT_LISTITEMNEWS: {
        if ("layout/list_item_news_0".equals(tag)) {
          return new ListItemNewsBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for list_item_news is invalid. Received: " + tag);
      }
      case  LAYOUT_LISTITEMNOVEL: {
        if ("layout/list_item_novel_0".equals(tag)) {
          return newBinding("tw.mivetra.easyreader.databinding.ListItemNovelBindingImpl", component, view);
        }
        throw new IllegalArgumentException("The tag for list_item_novel is invalid. Received: " + tag);
      }
      // list_item_novel and list_item_novel_text are distinct layouts, each loaded by its own
      // class name.
      case  LAYOUT_LISTITEMNOVELTEXT: {
        if ("layout/list_item_novel_text_0".equals(tag)) {
          return newBinding("tw.mivetra.easyreader.databinding.ListItemNovelTextBindingImpl", component, view);
        }
        throw new IllegalArgumentException("The tag for list_item_novel_text is invalid. Received: " + tag);
      }
      case  LAYOUT_LISTITEMONLINESITEFAV: {
        if ("layout/list_item_onlinesitefav_0".equals(tag)) {
          return newBinding("tw.mivetra.easyreader.databinding.ListItemOnlinesitefavBindingImpl", component, view);
        }
        throw new IllegalArgumentException("The tag for list_item_onlinesitefav is invalid. Received: " + tag);
      }
      case  LAYOUT_LISTITEMRECENTREADING: {
        if ("layout/list_item_recent_reading_0".equals(tag)) {
          return newBinding("tw.mivetra.easyreader.databinding.ListItemRecentReadingBindingImpl", component, view);
        }
        throw new IllegalArgumentException("The tag for list_item_recent_reading is invalid. Received: " + tag);
      }
      case  LAYOUT_LISTITEMSITE: {
        if ("layout/list_item_site_0".equals(tag)) {
          return newBinding("tw.mivetra.easyreader.databinding.ListItemSiteBindingImpl", component, view);
        }
        throw new IllegalArgumentException("The tag for list_item_site is invalid. Received: " + tag);
      }
      // list_item_txt_chapter, list_item_epub_chapter and list_item_chapter are separate
      // chapter-row layouts with separate tags, so a view is accepted only by the case of the
      // layout it came from.
      case  LAYOUT_LISTITEMTXTCHAPTER: {
        if ("layout/list_item_txt_chapter_0".equals(tag)) {
          return newBinding("tw.mivetra.easyreader.databinding.ListItemTxtChapterBindingImpl", component, view);
        }
        throw new IllegalArgumentException("The tag for list_item_txt_chapter is invalid. Received: " + tag);
      }
      // The last three layouts, noti_dialog, recycler_footer_view and search_suggestion, use
      // direct constructors.
      case  LAYOUT_NOTIDIALOG: {
        if ("layout/noti_dialog_0".equals(tag)) {
          return new NotiDialogBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for noti_dialog is invalid. Received: " + tag);
      }
      case  LAYOUT_RECYCLERFOOTERVIEW: {
        if ("layout/recycler_footer_view_0".equals(tag)) {
          return new RecyclerFooterViewBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for recycler_footer_view is invalid. Received: " + tag);
      }
      // Number 113 is the highest internal number.
      case  LAYOUT_SEARCHSUGGESTION: {
        if ("layout/search_suggestion_0".equals(tag)) {
          return new SearchSuggestionBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for search_suggestion is invalid. Received: " + tag);
      }
    }
    // Returns null for numbers without a case in this method.
    return null;
  }

  /**
   * Entry point for a single root view. It returns null when the layout id is unknown to this
   * mapper, which leaves the layout to another registered mapper. It throws RuntimeException when
   * the view has no tag, and IllegalArgumentException, through the switch methods, when the tag
   * belongs to a different layout.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // Unknown ids, including 0 and layout ids this table does not hold, read back as 0 here.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    // The guard is > 0 because 0 is the not-found value; every real internal number is at least 1.
    if(localizedLayoutId > 0) {
      // The tag is read only after the id is known, so this mapper never asks views of foreign
      // layouts for a tag.
      final Object tag = view.getTag();
      // A missing tag is reported before any switch is tried, with a different exception type from
      // a wrong tag.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // find which method will have it. -1 is necessary becausefirst id starts with 1;
      int methodIndex = (localizedLayoutId - 1) / 50;
      // Only indexes 0 to 2 have a case; any other index falls through to the null below.
      switch(methodIndex) {
        case 0: {
          return internalGetViewDataBinder0(component, view, localizedLayoutId, tag);
        }
        case 1: {
          return internalGetViewDataBinder1(component, view, localizedLayoutId, tag);
        }
        case 2: {
          return internalGetViewDataBinder2(component, view, localizedLayoutId, tag);
        }
      }
    }
    // Returns null for an unknown layout id or an index without a method.
    return null;
  }

  /**
   * Variant for a layout whose binding is built over several root views; views[0] supplies the
   * tag.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // A null or empty array gives null before any lookup, so views[0] below is never read from an
    // empty array.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // Only the first view's tag is checked; the others are not inspected here.
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // This switch has no cases, so for a known layout with a tagged first view the method falls
      // through and returns null.
      switch(localizedLayoutId) {
      }
    }
    // Null is the result on every path that does not throw.
    return null;
  }

  /**
   * Turns a root-view tag string into its R.layout id. Example: "layout/frag_news_0" gives
   * R.layout.frag_news, which getDataBinder then turns into internal number 55.
   */
  @Override
  public int getLayoutId(String tag) {
    // A null tag returns 0 before reaching the HashMap, so 0 is the single not-found answer for
    // null and unknown tags alike.
    if (tag == null) {
      return 0;
    }
    // Matching is exact: "layout/frag_news" without the "_0" ending, or any other spelling, finds
    // nothing.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    // The null check comes first because unboxing an absent Integer would throw
    // NullPointerException.
    return tmpVal == null ? 0 : tmpVal;
  }

  /**
   * Turns a bindable property id from BR back into its name by lookup in InnerBrLookup.
   */
  @Override
  public String convertBrIdToString(int localId) {
    // SparseArray.get returns null for an id with no entry, and that null is passed back as is.
    // Example: 15 gives "fav" and 16 gives "favCat".
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  /**
   * Reports the other mappers this one depends on. The list is empty, so no further mapper is
   * pulled in through this one.
   */
  @Override
  public List<DataBinderMapper> collectDependencies() {
    // The capacity is 0 since nothing is added; each call makes a fresh list.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(0);
    return result;
  }

  /** Makes a binding whose class is not in the build yet (its view models are still missing), by name. */
  private static ViewDataBinding newBinding(String impl, DataBindingComponent component, View view) {
    // Class.forName resolves the name with this class's loader, and getConstructor then asks for
    // the public constructor taking exactly (DataBindingComponent, View), the same pair the direct
    // constructors in the switch methods receive.
    try {
      // The cast expects the named class to extend ViewDataBinding. If it does not,
      // ClassCastException is thrown, and the catch below does not handle it.
      return (ViewDataBinding) Class.forName(impl).getConstructor(DataBindingComponent.class, View.class).newInstance(component, view);
    } catch (ReflectiveOperationException e) {
      // ReflectiveOperationException covers a class that cannot be found, a constructor that is
      // absent or not accessible, and an exception thrown inside the constructor, which arrives
      // wrapped as InvocationTargetException. Each is rethrown as IllegalStateException with the
      // original kept as the cause, so its stack trace stays available.
      throw new IllegalStateException(impl + " is not in the build", e);
    }
  }

  /**
   * Keeps the BR id-to-name table in its own nested class, so the table is filled when sKeys is
   * first touched by convertBrIdToString, not when the outer class loads. Java class
   * initialization runs this block once, even if several threads make that first call at the same
   * moment.
   */
  private static class InnerBrLookup {
    /**
     * Capacity 71 matches the 71 entries put below, ids 0 to 70.
     */
    static final SparseArray<String> sKeys = new SparseArray<String>(71);

    static {
      // Each key must equal the value of the same-named constant in BR, or convertBrIdToString
      // reports the wrong name; for example, id 0 must stay "_all".
      sKeys.put(0, "_all");
      sKeys.put(1, "activity");
      sKeys.put(2, "adapter");
      sKeys.put(3, "archived");
      sKeys.put(4, "arguments");
      sKeys.put(5, "author");
      sKeys.put(6, "bookmark");
      sKeys.put(7, "bookshelfViewModel");
      sKeys.put(8, "category");
      sKeys.put(9, "chapter");
      sKeys.put(10, "checkable");
      sKeys.put(11, "count");
      sKeys.put(12, "coverShown");
      sKeys.put(13, "data");
      sKeys.put(14, "description");
      sKeys.put(15, "fav");
      sKeys.put(16, "favCat");
      sKeys.put(17, "favNote");
      sKeys.put(18, "favSite");
      sKeys.put(19, "favorite");
      sKeys.put(20, "favorited");
      sKeys.put(21, "filter");
      sKeys.put(22, "filterText");
      sKeys.put(23, "flag");
      sKeys.put(24, "getCover");
      sKeys.put(25, "highlight");
      sKeys.put(26, "highlighted");
      sKeys.put(27, "hint");
      sKeys.put(28, "holder");
      sKeys.put(29, "item");
      sKeys.put(30, "keyword");
      sKeys.put(31, "label");
      sKeys.put(32, "message");
      sKeys.put(33, "messageText");
      sKeys.put(34, "mode");
      sKeys.put(35, "news");
      sKeys.put(36, "noteData");
      // Example: convertBrIdToString(37) returns "novel" from this entry.
      sKeys.put(37, "novel");
      sKeys.put(38, "novelLog");
      sKeys.put(39, "novelName");
      sKeys.put(40, "percentLabel");
      sKeys.put(41, "pinned");
      sKeys.put(42, "position");
      sKeys.put(43, "query");
      sKeys.put(44, "queueData");
      sKeys.put(45, "secondaryFlag");
      sKeys.put(46, "selDrawerOpen");
      sKeys.put(47, "selected");
      sKeys.put(48, "showIcon");
      sKeys.put(49, "showText");
      sKeys.put(50, "site");
      sKeys.put(51, "siteName");
      sKeys.put(52, "sortOption");
      sKeys.put(53, "sortType");
      sKeys.put(54, "sub");
      sKeys.put(55, "subtitle");
      sKeys.put(56, "text");
      sKeys.put(57, "title");
      sKeys.put(58, "titleStyle");
      sKeys.put(59, "titleText");
      sKeys.put(60, "titles");
      sKeys.put(61, "touchDelegate");
      sKeys.put(62, "touchHandler");
      sKeys.put(63, "touched");
      sKeys.put(64, "updateText");
      sKeys.put(65, "url");
      sKeys.put(66, "userObj");
      sKeys.put(67, "viewMode");
      sKeys.put(68, "viewModel");
      sKeys.put(69, "visibleFlag");
      // Last entry; 70 is the highest id in this table.
      sKeys.put(70, "vm");
    }
  }

  /**
   * Tag-string to R.layout id table for getLayoutId. It also sits in a nested class, so it is
   * built only on the first use of sKeys.
   */
  private static class InnerLayoutIdLookup {
    /**
     * 113 is the initial capacity passed to HashMap, not a limit; the map grows as entries are
     * added.
     */
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(113);

    static {
      // Each key is "layout/" plus the layout name plus "_0", the same literal that the matching
      // switch case compares the view's tag against. If the two spellings differ, getLayoutId and
      // getDataBinder disagree about that layout.
      sKeys.put("layout/act_basic_0", tw.mivetra.easyreader.R.layout.act_basic);
      sKeys.put("layout/act_basic_wad_0", tw.mivetra.easyreader.R.layout.act_basic_wad);
      sKeys.put("layout/act_dlchapters_0", tw.mivetra.easyreader.R.layout.act_dlchapters);
      sKeys.put("layout/act_favs_0", tw.mivetra.easyreader.R.layout.act_favs);
      sKeys.put("layout/act_site_0", tw.mivetra.easyreader.R.layout.act_site);
      sKeys.put("layout/activity_bookmarks_0", tw.mivetra.easyreader.R.layout.activity_bookmarks);
      sKeys.put("layout/activity_deeplink_0", tw.mivetra.easyreader.R.layout.activity_deeplink);
      sKeys.put("layout/activity_epub_novel_0", tw.mivetra.easyreader.R.layout.activity_epub_novel);
      sKeys.put("layout/activity_favs_0", tw.mivetra.easyreader.R.layout.activity_favs);
      sKeys.put("layout/activity_login_0", tw.mivetra.easyreader.R.layout.activity_login);
      sKeys.put("layout/activity_main_0", tw.mivetra.easyreader.R.layout.activity_main);
      sKeys.put("layout/activity_news_0", tw.mivetra.easyreader.R.layout.activity_news);
      sKeys.put("layout/activity_novelsitesearch_0", tw.mivetra.easyreader.R.layout.activity_novelsitesearch);
      sKeys.put("layout/activity_paged_text_novel_0", tw.mivetra.easyreader.R.layout.activity_paged_text_novel);
      sKeys.put("layout/activity_pluginsupdate_0", tw.mivetra.easyreader.R.layout.activity_pluginsupdate);
      sKeys.put("layout/activity_restore_0", tw.mivetra.easyreader.R.layout.activity_restore);
      sKeys.put("layout/activity_settings_0", tw.mivetra.easyreader.R.layout.activity_settings);
      sKeys.put("layout/activity_site_0", tw.mivetra.easyreader.R.layout.activity_site);
      sKeys.put("layout/activity_splash_0", tw.mivetra.easyreader.R.layout.activity_splash);
      sKeys.put("layout/activity_text_novel_0", tw.mivetra.easyreader.R.layout.activity_text_novel);
      sKeys.put("layout/activity_web_novel_0", tw.mivetra.easyreader.R.layout.activity_web_novel);
      sKeys.put("layout/bs_general_0", tw.mivetra.easyreader.R.layout.bs_general);
      sKeys.put("layout/bs_item_0", tw.mivetra.easyreader.R.layout.bs_item);
      sKeys.put("layout/bs_main_0", tw.mivetra.easyreader.R.layout.bs_main);
      sKeys.put("layout/dialog_bookmark_edit_0", tw.mivetra.easyreader.R.layout.dialog_bookmark_edit);
      sKeys.put("layout/dialog_brightness_0", tw.mivetra.easyreader.R.layout.dialog_brightness);
      sKeys.put("layout/dialog_changelog_0", tw.mivetra.easyreader.R.layout.dialog_changelog);
      sKeys.put("layout/dialog_content_jumpto_0", tw.mivetra.easyreader.R.layout.dialog_content_jumpto);
      sKeys.put("layout/dialog_edit_0", tw.mivetra.easyreader.R.layout.dialog_edit);
      sKeys.put("layout/dialog_editor_0", tw.mivetra.easyreader.R.layout.dialog_editor);
      sKeys.put("layout/dialog_editor_old_0", tw.mivetra.easyreader.R.layout.dialog_editor_old);
      sKeys.put("layout/dialog_favcats_new_0", tw.mivetra.easyreader.R.layout.dialog_favcats_new);
      sKeys.put("layout/dialog_google_consent_0", tw.mivetra.easyreader.R.layout.dialog_google_consent);
      sKeys.put("layout/dialog_iconselector_0", tw.mivetra.easyreader.R.layout.dialog_iconselector);
      sKeys.put("layout/dialog_item_fav_cat_0", tw.mivetra.easyreader.R.layout.dialog_item_fav_cat);
      sKeys.put("layout/dialog_news_0", tw.mivetra.easyreader.R.layout.dialog_news);
      sKeys.put("layout/dialog_number_picker_0", tw.mivetra.easyreader.R.layout.dialog_number_picker);
      sKeys.put("layout/dialog_permission_explain_0", tw.mivetra.easyreader.R.layout.dialog_permission_explain);
      sKeys.put("layout/dialog_read_noti_0", tw.mivetra.easyreader.R.layout.dialog_read_noti);
      sKeys.put("layout/dialog_read_notification_0", tw.mivetra.easyreader.R.layout.dialog_read_notification);
      sKeys.put("layout/dialog_reminder_0", tw.mivetra.easyreader.R.layout.dialog_reminder);
      sKeys.put("layout/dialog_time_picker_0", tw.mivetra.easyreader.R.layout.dialog_time_picker);
      sKeys.put("layout/dialog_tts_time_picker_0", tw.mivetra.easyreader.R.layout.dialog_tts_time_picker);
      sKeys.put("layout/favorite_0", tw.mivetra.easyreader.R.layout.favorite);
      sKeys.put("layout/frag_bookmark_0", tw.mivetra.easyreader.R.layout.frag_bookmark);
      sKeys.put("layout/frag_bookshelf_0", tw.mivetra.easyreader.R.layout.frag_bookshelf);
      sKeys.put("layout/frag_categories_0", tw.mivetra.easyreader.R.layout.frag_categories);
      sKeys.put("layout/frag_dlmgr_0", tw.mivetra.easyreader.R.layout.frag_dlmgr);
      sKeys.put("layout/frag_empty_0", tw.mivetra.easyreader.R.layout.frag_empty);
      // Keys are compared whole, so "layout/frag_fav_sites_0" and "layout/frag_favs_0" never match
      // each other despite their shared start.
      sKeys.put("layout/frag_fav_sites_0", tw.mivetra.easyreader.R.layout.frag_fav_sites);
      sKeys.put("layout/frag_favs_0", tw.mivetra.easyreader.R.layout.frag_favs);
      sKeys.put("layout/frag_migrate_0", tw.mivetra.easyreader.R.layout.frag_migrate);
      sKeys.put("layout/frag_my_download_0", tw.mivetra.easyreader.R.layout.frag_my_download);
      sKeys.put("layout/frag_mynovels_0", tw.mivetra.easyreader.R.layout.frag_mynovels);
      sKeys.put("layout/frag_news_0", tw.mivetra.easyreader.R.layout.frag_news);
      sKeys.put("layout/frag_novel_content_0", tw.mivetra.easyreader.R.layout.frag_novel_content);
      sKeys.put("layout/frag_novel_list_0", tw.mivetra.easyreader.R.layout.frag_novel_list);
      sKeys.put("layout/frag_online_searchsites_0", tw.mivetra.easyreader.R.layout.frag_online_searchsites);
      sKeys.put("layout/frag_online_sites_0", tw.mivetra.easyreader.R.layout.frag_online_sites);
      sKeys.put("layout/frag_recent_0", tw.mivetra.easyreader.R.layout.frag_recent);
      sKeys.put("layout/frag_recent_reading_0", tw.mivetra.easyreader.R.layout.frag_recent_reading);
      sKeys.put("layout/frag_search_novels_0", tw.mivetra.easyreader.R.layout.frag_search_novels);
      sKeys.put("layout/frag_sites_0", tw.mivetra.easyreader.R.layout.frag_sites);
      sKeys.put("layout/frag_web_content_0", tw.mivetra.easyreader.R.layout.frag_web_content);
      sKeys.put("layout/fragment_bookmarks_0", tw.mivetra.easyreader.R.layout.fragment_bookmarks);
      sKeys.put("layout/fragment_chapters_0", tw.mivetra.easyreader.R.layout.fragment_chapters);
      sKeys.put("layout/fragment_edit_note_0", tw.mivetra.easyreader.R.layout.fragment_edit_note);
      sKeys.put("layout/fragment_list_notes_0", tw.mivetra.easyreader.R.layout.fragment_list_notes);
      sKeys.put("layout/fragment_login_0", tw.mivetra.easyreader.R.layout.fragment_login);
      sKeys.put("layout/fragment_pluginsupdate_0", tw.mivetra.easyreader.R.layout.fragment_pluginsupdate);
      sKeys.put("layout/include_ads_0", tw.mivetra.easyreader.R.layout.include_ads);
      sKeys.put("layout/include_favorite_0", tw.mivetra.easyreader.R.layout.include_favorite);
      sKeys.put("layout/include_novel_nav_help_0", tw.mivetra.easyreader.R.layout.include_novel_nav_help);
      sKeys.put("layout/include_novel_op_panel_0", tw.mivetra.easyreader.R.layout.include_novel_op_panel);
      sKeys.put("layout/include_progress_loading_0", tw.mivetra.easyreader.R.layout.include_progress_loading);
      sKeys.put("layout/item_bookmark_0", tw.mivetra.easyreader.R.layout.item_bookmark);
      sKeys.put("layout/item_bookmark_chapter_0", tw.mivetra.easyreader.R.layout.item_bookmark_chapter);
      sKeys.put("layout/item_bookmark_novel_0", tw.mivetra.easyreader.R.layout.item_bookmark_novel);
      sKeys.put("layout/item_category_0", tw.mivetra.easyreader.R.layout.item_category);
      sKeys.put("layout/item_fav_0", tw.mivetra.easyreader.R.layout.item_fav);
      sKeys.put("layout/item_fav_cat_0", tw.mivetra.easyreader.R.layout.item_fav_cat);
      sKeys.put("layout/item_favsite_0", tw.mivetra.easyreader.R.layout.item_favsite);
      sKeys.put("layout/item_footer_0", tw.mivetra.easyreader.R.layout.item_footer);
      sKeys.put("layout/item_my_download_0", tw.mivetra.easyreader.R.layout.item_my_download);
      sKeys.put("layout/item_non_novel_0", tw.mivetra.easyreader.R.layout.item_non_novel);
      sKeys.put("layout/item_note_0", tw.mivetra.easyreader.R.layout.item_note);
      sKeys.put("layout/item_novel_0", tw.mivetra.easyreader.R.layout.item_novel);
      sKeys.put("layout/item_onlinesitefav_0", tw.mivetra.easyreader.R.layout.item_onlinesitefav);
      sKeys.put("layout/item_recent_reading_0", tw.mivetra.easyreader.R.layout.item_recent_reading);
      sKeys.put("layout/list_item_bookmark_0", tw.mivetra.easyreader.R.layout.list_item_bookmark);
      sKeys.put("layout/list_item_bookshelf_0", tw.mivetra.easyreader.R.layout.list_item_bookshelf);
      sKeys.put("layout/list_item_category_0", tw.mivetra.easyreader.R.layout.list_item_category);
      sKeys.put("layout/list_item_chapter_0", tw.mivetra.easyreader.R.layout.list_item_chapter);
      sKeys.put("layout/list_item_chapter_sep_0", tw.mivetra.easyreader.R.layout.list_item_chapter_sep);
      sKeys.put("layout/list_item_chapter_vip_0", tw.mivetra.easyreader.R.layout.list_item_chapter_vip);
      sKeys.put("layout/list_item_dl_queue_0", tw.mivetra.easyreader.R.layout.list_item_dl_queue);
      sKeys.put("layout/list_item_epub_chapter_0", tw.mivetra.easyreader.R.layout.list_item_epub_chapter);
      sKeys.put("layout/list_item_fav_0", tw.mivetra.easyreader.R.layout.list_item_fav);
      sKeys.put("layout/list_item_fav_cat_0", tw.mivetra.easyreader.R.layout.list_item_fav_cat);
      sKeys.put("layout/list_item_favsite_0", tw.mivetra.easyreader.R.layout.list_item_favsite);
      sKeys.put("layout/list_item_filemanager_0", tw.mivetra.easyreader.R.layout.list_item_filemanager);
      sKeys.put("layout/list_item_launcher_icon_0", tw.mivetra.easyreader.R.layout.list_item_launcher_icon);
      sKeys.put("layout/list_item_mydownload_0", tw.mivetra.easyreader.R.layout.list_item_mydownload);
      sKeys.put("layout/list_item_news_0", tw.mivetra.easyreader.R.layout.list_item_news);
      sKeys.put("layout/list_item_novel_0", tw.mivetra.easyreader.R.layout.list_item_novel);
      sKeys.put("layout/list_item_novel_text_0", tw.mivetra.easyreader.R.layout.list_item_novel_text);
      sKeys.put("layout/list_item_onlinesitefav_0", tw.mivetra.easyreader.R.layout.list_item_onlinesitefav);
      sKeys.put("layout/list_item_recent_reading_0", tw.mivetra.easyreader.R.layout.list_item_recent_reading);
      sKeys.put("layout/list_item_site_0", tw.mivetra.easyreader.R.layout.list_item_site);
      sKeys.put("layout/list_item_txt_chapter_0", tw.mivetra.easyreader.R.layout.list_item_txt_chapter);
      sKeys.put("layout/noti_dialog_0", tw.mivetra.easyreader.R.layout.noti_dialog);
      sKeys.put("layout/recycler_footer_view_0", tw.mivetra.easyreader.R.layout.recycler_footer_view);
      // Last of the 113 entries, one for each LAYOUT_ constant.
      sKeys.put("layout/search_suggestion_0", tw.mivetra.easyreader.R.layout.search_suggestion);
    }
  }
}
