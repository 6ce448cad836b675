/*
 * Feeds a RecyclerView with Novel rows in two layouts. Author, group and separator rows use a text
 * layout with AuthorViewHolder, and every other row uses a cover layout with
 * NovelRecyclerViewHolder. getItemViewType picks the row kind from the Novel's flags, and
 * createItemViewHolder picks the layout from that kind. bindItem stores the kind as the root
 * view's tag so the static bindTextItem and bindCoverItem can read it back. The holders turn taps
 * on the more button and the cover into bus events that carry the adapter position, and the two
 * update methods merge outside favorite data into the listed novels.
 */
package tw.mivetra.easyreader.ui.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;

import butterknife.Bind;

import java.util.List;
import java.util.Map;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.Novel;
import tw.mivetra.easyreader.data.FavSite;
import tw.mivetra.easyreader.data.Favorite;
import tw.mivetra.easyreader.databinding.ListItemNovelBinding;
import tw.mivetra.easyreader.databinding.ListItemNovelTextBinding;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.models.event.ClickEvent;
import tw.mivetra.easyreader.models.event.LongClickEvent;
import tw.mivetra.easyreader.models.event.PopupEvent;
import tw.mivetra.easyreader.picasso.PicassoHelper;
import tw.mivetra.easyreader.util.BusHelper;
import tw.mivetra.easyreader.util.IOUtils;
import tw.mivetra.easyreader.util.PrefsUtils;
import tw.mivetra.easyreader.util.UiUtils;
import tw.mivetra.easyreader.util.ZipUtils;

/**
 * Adapter for novel list items, author/group rows and separators.
 */
public class NovelRecyclerAdapter extends MyRecyclerAdapter<Novel, MyRecyclerViewHolder<Novel>> {

	/**
	 * When true, cover rows ignore long clicks; the no-argument constructor passes true.
	 */
	private boolean compact;

    @SuppressWarnings("unused")
    public NovelRecyclerAdapter() {
		this(true);
	}

	public NovelRecyclerAdapter(boolean compact) {
		super(false);
		this.compact = compact;
	}

	@Override
    protected boolean isPositionSelectable(int position) {
	    // Only positions whose base view type is 0 can be selected, so rows the superclass types
	    // itself never are; among the rest, author, group and separator rows are excluded too.
	    int type = super.getItemViewType(position);
	    if (type != 0) {
	        return false;
        }

	    Novel novel = getItem(position);

        return novel != null
                && !novel.authoronly
                && !novel.isGroup
                && !novel.sep;
    }

	@Override
	protected MyRecyclerViewHolder<Novel> createItemViewHolder(ViewGroup parent, int viewType) {
		// Types 4 and 5 share the text layout; every other type, including 3 and 6, gets the cover
		// layout.
		if (viewType == 4 || viewType == 5) {
            ListItemNovelTextBinding binding = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()), R.layout.list_item_novel_text, parent, false);
            View itemView = binding.getRoot();
            return new AuthorViewHolder(itemView);
        } else {
            ListItemNovelBinding binding = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()), R.layout.list_item_novel, parent, false);
            View itemView = binding.getRoot();
            return new NovelRecyclerViewHolder(itemView, compact);
        }
	}

	@Override
	public int getItemViewType(int position) {
	    // A non-zero type from the superclass is returned unchanged. Only when it is 0 do the
	    // Novel's flags decide, checked in order: author-only or group gives 4, separator 5, vip
	    // 6, otherwise 3. A group that is also marked sep therefore still gets 4.
	    int t = super.getItemViewType(position);
	    if (t != 0) {
	        return t;
        }
        Novel novel = getItem(position);
        if (novel.authoronly || novel.isGroup) {
            return 4;
        } else if (novel.sep) {
            return 5;
        } else if (novel.vip) {
            return 6;
        }
        return 3;
    }

	@Override
	protected void bindItem(MyRecyclerViewHolder<Novel> holder, Novel item, int position) {
		// The type is recomputed from the position and stored as the root tag, which the static
		// bind helpers read back.
		int type = getItemViewType(position);
		if (type == 4 || type == 5) {
			ListItemNovelTextBinding binding = DataBindingUtil.getBinding(holder.itemView);
            binding.getRoot().setTag(type);
            binding.setNovel(item);
            binding.executePendingBindings();
		} else {
			final NovelRecyclerViewHolder holder2 = (NovelRecyclerViewHolder) holder;
			final Context context = holder.getContext2();

			// The touch-delegate task is queued with post, so it runs on a later pass of the UI
			// thread's queue rather than inside this bind.
			holder.itemView.post(holder2.touchDelegate);

			ListItemNovelBinding binding = DataBindingUtil.getBinding(holder.itemView);

			binding.getRoot().setTag(type);
            binding.setNovel(item);

            if (item.isFav()) {
				Favorite favorite = item.getFav();
				String dlFolder = PrefsHelper.getInstance(context).dLFolder();
				// The novel directory is computed only while the favorite has none, then cached on
				// the favorite so later binds reuse it.
				if (favorite.noveldir == null) {
					favorite.noveldir = IOUtils.getNovelDir(context, dlFolder, item.host, item.name, item.url);
				}
				// The archive check runs on every bind and is written back to the favorite.
				boolean hasArchive = ZipUtils.hasArchive(favorite.noveldir);
				favorite.archived = hasArchive;
                // Both branches set favorited, so a recycled row always replaces the value left by
                // its previous novel.
                binding.setFavorited(Boolean.TRUE);
			} else {
                binding.setFavorited(Boolean.FALSE);
            }
            binding.executePendingBindings();
		}
	}

	public static void bindTextItem(View itemView, Novel novel) {
        ListItemNovelTextBinding binding = DataBindingUtil.getBinding(itemView);
        // bindItem must have set the root's tag before this runs, because a null tag makes this
        // line throw.
        int type = Integer.parseInt(binding.getRoot().getTag().toString());
        String name = novel.name;
        // Group rows show their child count, plus an expanded marker when they have children. For
        // example, a group named Foo with three children shows "Foo (3) - " when expanded and "Foo
        // (3) + " when collapsed, while an empty one shows "Foo (0)".
        if (novel.isGroup) {
            if (novel.novels.isEmpty()) {
                name += " (0)";
            } else {
                name += " (" + novel.novels.size() + ")";
                name += novel.expanded ? " - " : " + ";
            }
        }
        binding.updateView.setText(name);
        // Separator rows only get the message colour. Other rows show the first matching failure
        // in the title: unexpected, then needs verification, then a general error that uses errMsg
        // when it is present.
        if (type == 5) {
            int color = ContextCompat.getColor(itemView.getContext(), R.color.msg);
            binding.updateView.setTextColor(color);
        } else if (novel.unexpected) {
            binding.titleView.setText(R.string.msg_fail_to_search_unexpected);
        } else if (novel.verify) {
            binding.titleView.setText(R.string.msg_fail_to_search_need_verify);
        } else if (novel.err) {
            if (novel.errMsg == null) {
                binding.titleView.setText(R.string.msg_fail_to_search);
            } else {
                binding.titleView.setText(novel.errMsg);
            }
        }
    }

    public static void bindCoverItem(View itemView, Novel novel) {
        ListItemNovelBinding binding = DataBindingUtil.getBinding(itemView);
        int type = Integer.parseInt(binding.getRoot().getTag().toString());
        // The title starts bold on each bind. Type 6 (vip) rows get the vip title colour, and
        // completed novels go back to the normal typeface.
        binding.title.setTypeface(Typeface.DEFAULT_BOLD);
        if (type == 6) {
            int color = ContextCompat.getColor(itemView.getContext(), R.color.vip_title);
            binding.title.setTextColor(color);
        }
        if (novel.isCompleted()) {
            binding.title.setTypeface(Typeface.DEFAULT);
        }

        // The cover URL is passed together with the novel's host and cover referer.
        PicassoHelper.getInstance(itemView.getContext()).loadPluginCover(novel.host, novel.cover, novel.coverreferer, binding.cover);
    }

	/**
	 * Favorites are matched to rows by url. A deleted favorite clears the novel's fav and any
	 * other one sets it. A single match is enough to refresh the whole list, even if nothing
	 * changed.
	 */
	public void updateFavorites(Map<String, Favorite> favs) {
		if (favs == null || favs.isEmpty()) {
			return;
		}
		boolean updated = false;
		List<Novel> novels = getItemsCopy();
        for (Novel novel : novels) {
            Favorite fav = favs.get(novel.url);
            if (fav == null)
                continue;
            // did we deleted it?
            if (fav.isDeleted()) {
                novel.setFav(null);
            } else {
                novel.setFav(fav);
            }
            updated = true;
        }

		if (updated)
			notifyDataSetChanged();
	}

	/**
	 * Only group rows are considered, matched by host. updated is raised only when isFavSite
	 * flips. For example, a flagged group whose host is still in the map causes no refresh, while
	 * one whose host is gone is cleared and does.
	 */
	public void updateFavSites(Map<String, FavSite> fs) {
		if (fs == null || fs.isEmpty()) {
			return;
		}

		boolean updated = false;
		List<Novel> novels = getItemsCopy();
		for (Novel novel : novels) {
			if (!novel.isGroup)
				continue;
			FavSite s = fs.get(novel.host);
			if (s == null) {
				if (novel.isFavSite) {
                    updated = true;
                }
				novel.isFavSite = false;
			} else {
                if (!novel.isFavSite) {
                    updated = true;
                }
				novel.isFavSite = true;
			}
		}

		if (updated)
			notifyDataSetChanged();
	}

	static class NovelRecyclerViewHolder extends MyRecyclerViewHolder<Novel> {

		@Bind(R.id.icon_update)
		public View update;

		@Bind(R.id.icon_read)
		public View readdone;

		@Bind(R.id.icon_subscribe)
		public View subscribed;

		@Bind(R.id.icon_fav)
		public View fav;

		@Bind(R.id.cover)
		public ImageView cover;

		@Bind(R.id.subtitle2)
		public TextView subtitle2;

		@Bind(R.id.title)
		public TextView title;

		@Bind(R.id.subtitle1)
		public TextView subtitle1;

        @Bind(R.id.timestamp)
        public TextView timestamp;

		@Bind(R.id.category)
		public TextView category;

		@Bind(R.id.tag)
		public TextView tag;

		@Bind(R.id.more_options)
		public View more;

		// posted on the item view to set up a touch delegate for the more button
		TouchDelegateRunnable touchDelegate;

        boolean compact;

		NovelRecyclerViewHolder(View itemView, boolean compact) {
			// The bound fields are used right after super(itemView), so they must already be
			// filled in when it returns.
			super(itemView);
			// Every text size comes from the one list-menu size preference, applied only here when
			// the holder is created.
			int textSize = PrefsUtils.getListMenuTextSize(itemView.getContext());
			subtitle2.setTextSize(UiUtils.getSubtitleTextSize(textSize));
			title.setTextSize(UiUtils.getTitleTextSize(textSize));
			subtitle1.setTextSize(UiUtils.getSubtitle1TextSize(textSize));
			timestamp.setTextSize(UiUtils.getTimestampTextSize(textSize));
			category.setTextSize(UiUtils.getCategoryTextSize(textSize));
			tag.setTextSize(UiUtils.getTagTextSize(textSize));
            more.setOnClickListener(this);
            touchDelegate = new TouchDelegateRunnable(more);

            this.compact = compact;
		}

        @Override
        protected boolean shouldIgnoreLongClick() {
            return compact;
        }

        @Override
        protected boolean shouldIgnoreClick(View v) {
            // For the more button, a PopupEvent is posted only when the holder is not selectable,
            // yet true is returned either way. A cover tap flips the row's activated state and
            // posts the new state, as a ClickEvent while selectable and otherwise as a
            // LongClickEvent. Any other view returns false.
            int id = v.getId();
            if (id == R.id.more_options) {
                if (!isSelectable()) {
                    BusHelper.getInstance().post(new PopupEvent(getAdapterPosition(), v));
                }
                return true;
            } else if (id == R.id.cover) {
                boolean activated = itemView.isActivated();
                itemView.setActivated(!activated);
                if (isSelectable()) {
                    BusHelper.getInstance().post(new ClickEvent(getAdapterPosition(), !activated));
                } else {
                    BusHelper.getInstance().post(new LongClickEvent(getAdapterPosition(), !activated));
                }

                return true;
            }
            return false;
        }

    }

	static class AuthorViewHolder extends MyRecyclerViewHolder<Novel> {

        @Bind(R.id.title)
        TextView title;

        @Bind(R.id.subtitle)
        TextView subtitle;

        @Bind(R.id.more_options)
        public View more;

        public AuthorViewHolder(View itemView) {
            super(itemView, false);

            int textSize = PrefsUtils.getListMenuTextSize(itemView.getContext());
            title.setTextSize(UiUtils.getTitleTextSize(textSize));
            subtitle.setTextSize(UiUtils.getSubtitleTextSize(textSize));
            more.setOnClickListener(this);
        }

        /**
         * Author and group rows refuse selection whatever the position or item.
         */
        @Override
        protected boolean canSelect(int position, Novel item) {
            return false;
        }

        @Override
        protected boolean shouldIgnoreClick(View v) {
            int id = v.getId();
            if (id == R.id.more_options) {
                if (!isSelectable()) {
                    BusHelper.getInstance().post(new PopupEvent(getAdapterPosition(), v));
                }
                return true;
            }
            return false;
        }
    }
}
