/*
 * Shows a dialog listing favourite categories so the user can pick one. It then posts the choice
 * on the event bus. createDialog reads the optional category id, builds the list, and starts
 * loader 99, whose DataLoader queries the database off the main thread. onLoadFinished fills
 * MyAdapter and toggles the empty view. The OK listener sends a Result holding the checked
 * category, or null if none is checked, together with the caller's DATA bundle.
 */
package tw.mivetra.easyreader.ui.favs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.util.ArrayList;
import java.util.List;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.data.FavCat;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.databinding.ListItemFavCatBinding;
import tw.mivetra.easyreader.ui.BaseDialogFragment;
import tw.mivetra.easyreader.util.AbstractAsyncTaskLoader;
import tw.mivetra.easyreader.util.BusHelper;
import tw.mivetra.easyreader.util.PrefsUtils;
import tw.mivetra.easyreader.util.UiUtils;

public class FavCatDialogFrag extends BaseDialogFragment implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<List<FavCat>> {

	public static class Result {

		/**
		 * Null when the user confirms without checking a row.
		 */
		public FavCat cat;
		public Bundle data;

		Result(FavCat cat, Bundle data) {
			this.cat = cat;
			this.data = data;
		}

	}

	static class ViewHolder {

		View coverView;
		View moreOptionsView;

		ViewHolder(View view) {
			TextView titleView = (TextView) UiUtils.findView(view, R.id.title);

			this.coverView = UiUtils.findView(view, R.id.cover);
			this.moreOptionsView = UiUtils.findView(view, R.id.more_options);
		}

	}

	/**
	 * A null tag leaves the id unset, so the loader lists every category. A non-null tag excludes
	 * that category and always adds the no-category entry.
	 */
	public static FavCatDialogFrag newInstance(String tag) {
		FavCatDialogFrag frag = new FavCatDialogFrag();
		Bundle b = new Bundle();
		if (tag != null) {
			b.putString("tw.mivetra.easyreader.EXTRA_FAV_CAT_ID", tag);
		}
		frag.setArguments(b);
		return frag;
	}

	private ListView listView = null;
	private TextView emptyView = null;
	private View progressView = null;
	private MyAdapter adapter = null;
	/**
	 * Set in onDestroyView and cleared in onViewCreated. It stops a late load result from touching
	 * views that are gone.
	 */
	private boolean viewDestroyed;
	private String catId = null;

	@Override
	public String getTagPrefix() {
		return "_fav_cat_";
	}

	@Override
	protected Dialog createDialog(Bundle savedInstanceState) {

		FragmentActivity context = getActivity();
		Bundle args = getArguments();
		if (args != null) {
			// Must be read before initLoader below, because onCreateLoader passes catId to the
			// DataLoader.
			catId = args.getString("tw.mivetra.easyreader.EXTRA_FAV_CAT_ID");
		}

		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.dialog_favcats, null, false);
		this.listView = (ListView) UiUtils.findView(v, R.id.list);
		this.emptyView = (TextView) UiUtils.findView(v, R.id.empty);
		this.progressView = UiUtils.findView(v, R.id.progress);

		this.emptyView.setText(R.string.msg_no_fav_cat);

		this.listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		this.adapter = new MyAdapter(context);
		this.listView.setAdapter(this.adapter);
		this.listView.setOnItemClickListener(this);

		// Kept hidden until loading finishes, so "no categories" does not flash while the query
		// runs.
		emptyView.setVisibility(View.GONE);

		AlertDialog.Builder builder = createAlertBuilder();

		builder.setTitle(R.string.title_add_to_cat);
		builder.setView(v);
		builder.setPositiveButton(R.string.btn_ok, this.okClickListener);
		builder.setNegativeButton(R.string.btn_cancel, null);

		final LoaderManager loaderManager = getLoaderManager();
		loaderManager.initLoader(99, null, this);

		final AlertDialog dialog = builder.create();
		return dialog;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// With CHOICE_MODE_SINGLE, checking this row unchecks the previous one. The OK button
		// reads this check.
		listView.setItemChecked(position, true);
	}

	@Override
	public Loader<List<FavCat>> onCreateLoader(int arg0, Bundle arg1) {
		return new DataLoader(getActivity(), catId);
	}

	@Override
	public void onLoadFinished(Loader<List<FavCat>> loader, List<FavCat> data) {
		LoaderManager lm = getLoaderManager();
		// The loader is destroyed once it has delivered, so it will not deliver the same result
		// again later.
		lm.destroyLoader(loader.getId());
		if (this.viewDestroyed) {
			return;
		}
		emptyView.setVisibility(View.GONE);
		progressView.setVisibility(View.GONE);
		adapter.replaceItems(data);
		if (data.isEmpty()) {
			emptyView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onLoaderReset(Loader<List<FavCat>> loader) {

	}

	@Override
	public void onDestroyView() {
		this.viewDestroyed = true;
		super.onDestroyView();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		this.viewDestroyed = false;
	}

	private static class DataLoader extends AbstractAsyncTaskLoader<List<FavCat>> {

		String catId;

		public DataLoader(Context context, String catId) {
			super(context);
			this.catId = catId;
		}

		@Override
		public List<FavCat> loadInBackground() {
			List<FavCat> items = new ArrayList<>();
			// The placeholder FavCat has only a name and always sits at position 0. For example,
			// with catId "a" and stored categories a, b and c, the list becomes [no category, plus
			// whatever getAllExcept("a") returns].
			if (PrefsUtils.showUncategorized(getContext()) || catId != null) {
				FavCat noCat = new FavCat();
				noCat.name = getContext().getString(R.string.label_no_cat);
				items.add(noCat);
			}
			
			if (catId == null) {
				items.addAll(MyDatabase.getInstance(getContext()).favCatDao().getAll());
			} else {
				items.addAll(MyDatabase.getInstance(getContext()).favCatDao().getAllExcept(catId));
			}
			return items;
		}

	}

	private static class MyAdapter extends BaseAdapter {

		Context context;
		List<FavCat> cats;
		/**
		 * Mirrors cats.size() after each replaceItems. getCount and getItem rely on it rather than
		 * on the list.
		 */
		int count;

		MyAdapter(Context context) {
			super();

			this.context = context;

			this.cats = new ArrayList<>(12);

			this.count = 0;
		}

		@Override
		public int getCount() {
			return count;
		}

		@Override
		public FavCat getItem(int position) {
			// Returns null for positions at or past count instead of throwing.
			if (position >= count) {
				return null;
			}

			return this.cats.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are positions, and hasStableIds promises they hold. This relies on replaceItems
			// swapping the whole list at once.
			return position;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view;
			ListItemFavCatBinding b;

			if (convertView == null) {
				b = ListItemFavCatBinding.inflate(LayoutInflater.from(context), parent, false);
				view = b.getRoot();
				view.setTag(new ViewHolder(view));
			} else {
				// Recycled rows get their binding back from the view. The ViewHolder tag set when
				// the row was inflated is not read here.
				b = DataBindingUtil.getBinding(convertView);
				view = convertView;
			}

			b.setFavCat(getItem(position));

			// Every row is bound as pinned, whatever the category.
			b.setPinned(true);

			// Applies the binding now, so a recycled row never shows the previous category.
			b.executePendingBindings();

			return view;
		}

		void replaceItems(List<FavCat> items) {

			// Count is zeroed before clearing, so getCount reports 0 while the list is being
			// swapped.
			this.count = 0;

			this.cats.clear();
			this.cats.addAll(items);

			this.count = this.cats.size();

			notifyDataSetChanged();

		}

	}

	final DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {

			FavCat cat = null;
			int pos = listView.getCheckedItemPosition();
			// With nothing checked, the posted Result carries a null category.
			if (pos != ListView.INVALID_POSITION) {
				cat = adapter.getItem(pos);
			}

			Bundle args = getArguments();

			// Bundle.getBundle returns null when the caller never put a DATA bundle, and that null
			// is passed through unchanged.
			BusHelper.getInstance().post(new Result(cat, args.getBundle("tw.mivetra.easyreader.DATA")));

			dialog.dismiss();
		}
	};
}
