/*
 * Gives each bindable property name a fixed int id, numbered from 0 without gaps, so binding code
 * can refer to a property by number instead of by string. The mapper's InnerBrLookup table turns
 * ids back into names.
 */
package tw.mivetra.easyreader;

/**
 * Holds only public static final int constants, which the Java compiler inlines into any class
 * that reads them, so a changed value takes effect only after every user is rebuilt.
 */
public class BR {
  /**
   * Id 0 is the catch-all value: a change notified with 0 refers to all bindable properties of an
   * object at once, so no real property may take it.
   */
  public static final int _all = 0;

  /**
   * From here to vm the names run in sorted order from 1 to 70. Each number must stay unique,
   * since two names sharing one would make a change to either look like a change to both.
   */
  public static final int activity = 1;

  public static final int adapter = 2;

  public static final int archived = 3;

  public static final int arguments = 4;

  public static final int author = 5;

  public static final int bookmark = 6;

  public static final int bookshelfViewModel = 7;

  public static final int category = 8;

  public static final int chapter = 9;

  public static final int checkable = 10;

  public static final int count = 11;

  public static final int coverShown = 12;

  public static final int data = 13;

  public static final int description = 14;

  public static final int fav = 15;

  public static final int favCat = 16;

  public static final int favNote = 17;

  public static final int favSite = 18;

  public static final int favorite = 19;

  public static final int favorited = 20;

  public static final int filter = 21;

  public static final int filterText = 22;

  public static final int flag = 23;

  public static final int getCover = 24;

  public static final int highlight = 25;

  public static final int highlighted = 26;

  public static final int hint = 27;

  public static final int holder = 28;

  public static final int item = 29;

  public static final int keyword = 30;

  public static final int label = 31;

  public static final int message = 32;

  public static final int messageText = 33;

  public static final int mode = 34;

  public static final int news = 35;

  public static final int noteData = 36;

  public static final int novel = 37;

  public static final int novelLog = 38;

  public static final int novelName = 39;

  public static final int percentLabel = 40;

  public static final int pinned = 41;

  public static final int position = 42;

  public static final int query = 43;

  public static final int queueData = 44;

  public static final int secondaryFlag = 45;

  public static final int selDrawerOpen = 46;

  public static final int selected = 47;

  public static final int showIcon = 48;

  public static final int showText = 49;

  public static final int site = 50;

  public static final int siteName = 51;

  public static final int sortOption = 52;

  public static final int sortType = 53;

  public static final int sub = 54;

  public static final int subtitle = 55;

  public static final int text = 56;

  public static final int title = 57;

  public static final int titleStyle = 58;

  public static final int titleText = 59;

  public static final int titles = 60;

  public static final int touchDelegate = 61;

  public static final int touchHandler = 62;

  public static final int touched = 63;

  public static final int updateText = 64;

  public static final int url = 65;

  public static final int userObj = 66;

  public static final int viewMode = 67;

  public static final int viewModel = 68;

  public static final int visibleFlag = 69;

  public static final int vm = 70;

  /**
   * isPassword takes 71, one past vm, so the numbering still has no gaps.
   */
  public static final int isPassword = 71;
}
