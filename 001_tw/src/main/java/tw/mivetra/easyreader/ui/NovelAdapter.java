/*
 * Renders a list of Novel items as one of four row kinds, chosen from each item's authoronly, sep
 * and vip flags. Novel and VIP rows share a NovelViewHolder and show favorite marks looked up in a
 * map that setFavorites may replace at any time. Author and separator rows show only the name.
 * Drawing a row near the end of the list asks the more-data listener for more items. The "more"
 * button on each novel row opens a popup menu whose choices go to the popup listener.
 */
package tw.mivetra.easyreader.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import java.util.Map;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.Favorite;
import tw.mivetra.easyreader.dao.Novel;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.picasso.PicassoHelper;
import tw.mivetra.easyreader.ui.widget.NovelViewHolder;
import tw.mivetra.easyreader.util.OnMoreDataListener;
import tw.mivetra.easyreader.util.OnPopupListener;
import tw.mivetra.easyreader.util.UiUtils;

public class NovelAdapter extends MyBaseAdapter<Novel> implements View.OnClickListener {

    private PicassoHelper picassoHelper;
    private PluginsHelper pluginsHelper;
    /**
     * Plugin identifier passed to pluginsHelper for novel-id lookups and for deciding which popup
     * menu items appear.
     */
    private String source;
    private OnPopupListener<Novel> popupListener;
    private OnMoreDataListener moreDataListener;

    /**
     * These values are view-type indices, so they must stay in the range 0 to getViewTypeCount() -
     * 1 for the list's view recycling to work.
     */
    private final int typeNovel = 0;
    private final int typeAuthor = 1;
    private final int typeSep = 2;
    private final int typeVip = 3;

    public NovelAdapter(Context context, String source) {
        super(context);
        this.source = source;

        picassoHelper = PicassoHelper.getInstance(context);
        pluginsHelper = PluginsHelper.getInstance(context);
    }

    static class AuthorViewHolder {
        @Bind(R.id.title)
        TextView title;

        AuthorViewHolder(View v) {
            ButterKnife.bind(this, v);
        }
    }

    static class SepViewHolder {
        @Bind(R.id.title)
        TextView title;

        SepViewHolder(View v) {
            ButterKnife.bind(this, v);
        }
    }

    /**
     * Stays null until setFavorites is called; while null, no row shows favorite marks and the
     * popup always offers the faved item.
     */
    private Map<String, Favorite> favorites = null;
    // Favorites are keyed by the plugin's novel id when it has one, else by the url
    private Favorite findFavorite(String url) {
        // Returns null both when no map has been set and when the key is absent.
        if (favorites == null) {
            return null;
        } else {
            // If the plugin returns id "42" for this url, the map is searched under "42"; if it
            // returns null, the url itself is the key.
            String novelId = pluginsHelper.getNovelId(source, url);
            String key = novelId == null ? url : novelId;
            return favorites.get(key);
        }
    }

    public void setFavorites(Map<String, Favorite> map) {
        this.favorites = map;
        // With no items there is nothing on screen to redraw, so the refresh is skipped.
        if (getCount() != 0) {
            notifyDataSetChanged();
        }
    }

    public void setOnMoreDataListener(OnMoreDataListener l) {
        moreDataListener = l;
    }

    public void setOnPopupListener(OnPopupListener<Novel> l) {
        popupListener = l;
    }

    @Override
    public int getItemViewType(int position) {
        Novel n = getItem(position);
        // The flags are checked in order: authoronly first, then sep, then vip. For example, an
        // item with both sep and vip true is drawn as a separator.
        return n.authoronly ? typeAuthor : n.sep ? typeSep : n.vip ? typeVip : typeNovel;

    }

    @Override
    public int getViewTypeCount() {
        // Must count all four type constants, or rows of the higher types could not be recycled.
        return 4;
    }

    @Override
    public boolean isEnabled(int position) {
        // Separator rows cannot be clicked or selected; every other row type can.
        return getItemViewType(position) != typeSep;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context ctx = getContext2();

        int type = getItemViewType(position);
        Novel c = getItem(position);
        View v = convertView;
        switch (type) {
            case typeNovel:
            case typeVip:
                NovelViewHolder nh;
                if (v == null) {
                    // VIP rows use their own layout, but both layouts are wrapped by the same
                    // NovelViewHolder.
                    v = type == typeNovel ? LayoutInflater.from(ctx).inflate(R.layout.list_item_novel, parent, false) : LayoutInflater.from(ctx).inflate(R.layout.list_item_novel_vip, parent, false);
                    nh = new NovelViewHolder(v);
                    v.setTag(nh);
                } else {
                    // The list only passes back a view of the same type, so the tag holds a holder
                    // of the matching class.
                    nh = (NovelViewHolder) v.getTag();
                }

                nh.title.setText(c.name);
                // Intro and category use INVISIBLE so they keep their space, while author and
                // timestamp below use GONE and collapse.
                if (c.intro == null) {
                    nh.subtitle1.setVisibility(View.INVISIBLE);
                } else {
                    nh.subtitle1.setVisibility(View.VISIBLE);
                    nh.subtitle1.setText(c.intro);
                }
                if (c.category == null) {
                    nh.category.setVisibility(View.INVISIBLE);
                } else {
                    nh.category.setVisibility(View.VISIBLE);
                    nh.category.setText(c.category);
                }
                if (c.author == null) {
                    nh.subtitle2.setVisibility(View.GONE);
                } else {
                    nh.subtitle2.setVisibility(View.VISIBLE);
                    nh.subtitle2.setText(c.author);
                }
                if (c.update == null) {
                    nh.timestamp.setVisibility(View.GONE);
                } else {
                    nh.timestamp.setVisibility(View.VISIBLE);
                    nh.timestamp.setText(c.update);
                }
                // A recycled view may still show marks from the novel it displayed before, so
                // every indicator is reset before the favorite lookup turns some back on.
                nh.update.setVisibility(View.GONE);
                nh.readdone.setVisibility(View.GONE);
                nh.subscribed.setVisibility(View.GONE);
                nh.tag.setVisibility(View.INVISIBLE);
                nh.title.setTypeface(Typeface.DEFAULT_BOLD);
                nh.fav.setVisibility(View.GONE);
                Favorite favorite = findFavorite(c.url);
                if (favorite != null) {
                    nh.fav.setVisibility(View.VISIBLE);
                    // A completed favorite drops the bold title set just above, so finished novels
                    // stand out as plain text.
                    if (favorite.updated) {
                        nh.update.setVisibility(View.VISIBLE);
                    }
                    if (favorite.completed) {
                        nh.title.setTypeface(Typeface.DEFAULT);
                        nh.readdone.setVisibility(View.VISIBLE);
                    }
                    if (favorite.subscribed) {
                        nh.subscribed.setVisibility(View.VISIBLE);
                    }
                    if (favorite.tag != null) {
                        nh.tag.setVisibility(View.VISIBLE);
                        nh.tag.setText(favorite.tag);
                    }
                }
                // The Novel is stored on the button so onClick can recover which row was tapped;
                // the adapter is the single listener for all rows.
                nh.more.setTag(c);
                nh.more.setOnClickListener(this);

                nh.cover.setVisibility(View.VISIBLE);
                picassoHelper.loadCover(c.cover, nh.cover);
                // Queues the holder's postRunnable to run after the current layout pass.
                v.post(nh.postRunnable);
                break;
            case typeAuthor:
                AuthorViewHolder ah;
                if (v == null) {
                    v = LayoutInflater.from(ctx).inflate(R.layout.list_item_novel_text, parent, false);
                    ah = new AuthorViewHolder(v);
                    v.setTag(ah);
                } else {
                    ah = (AuthorViewHolder) v.getTag();
                }
                ah.title.setText(c.name);
                break;
            case typeSep:
                SepViewHolder sh;
                if (v == null) {
                    v = LayoutInflater.from(ctx).inflate(R.layout.list_item_novel_sep, parent, false);
                    sh = new SepViewHolder(v);
                    v.setTag(sh);
                } else {
                    sh = (SepViewHolder) v.getTag();
                }
                sh.title.setText(c.name);
                break;
        }

        // Request more data once one of the last three items is shown
        int count = getCount();
        // With 10 items, drawing position 7, 8 or 9 fires the listener. With 3 or fewer items it
        // never fires. It fires each time such a row is drawn, so the listener can be called more
        // than once.
        if (count - 3 > 0 && position >= count - 3 && moreDataListener != null) {
            moreDataListener.onMoreData();
        }
        return v;

    }

    @Override
    public void onClick(View v) {
        // This tag was set in getView.
        final Novel n = (Novel) v.getTag();
        Context ctx = getContext2();
        PopupMenu popu = new PopupMenu(ctx, v);
        popu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // With no popup listener, the click is still reported as handled.
                return popupListener == null ? true : popupListener.onPopupItemClick(item.getItemId(), n);
            }
        });
        popu.inflate(R.menu.contextmenu_novel);

        Menu menu = popu.getMenu();
        // Shows the faved item when the novel is not a favorite and the unfaved item when it is,
        // using the same lookup that draws the star.
        if (findFavorite(n.url) == null) {
            UiUtils.setMenuItemVisible(menu, R.id.menu_faved, true);
        } else {
            UiUtils.setMenuItemVisible(menu, R.id.menu_unfaved, true);
        }
        // Intro and download are shown only when the plugin for this source supports them.
        UiUtils.setMenuItemVisible(menu, R.id.menu_intro, pluginsHelper.hasIntro(source));
        UiUtils.setMenuItemVisible(menu, R.id.menu_download, pluginsHelper.canDownload(source));

        popu.show();
    }

}
