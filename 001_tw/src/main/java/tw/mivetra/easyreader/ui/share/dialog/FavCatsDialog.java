/*
 * Shows the favourite categories and returns the tapped one's id to the parent fragment manager as
 * a fragment result. onCreateDialog inflates the binding and calls initList, which sets up the
 * RecyclerView and calls loadCategories. That method queries the database on a background executor
 * in loadCats, which adds fixed rows at the top and hands the list to updateAdapter on the main
 * executor. Each row click goes from MyAdapter to the dialog's onClick, which reads the row's
 * position from the view tag set at bind time.
 */
package tw.mivetra.easyreader.ui.share.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import java.util.List;

import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.data.FavCat;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.databinding.DialogFavcatsNewBinding;
import tw.mivetra.easyreader.databinding.DialogItemFavCatBinding;
import tw.mivetra.easyreader.ui.share.widget.MyDividerItemDecoration;
import tw.mivetra.easyreader.ui.share.widget.SimpleRecyclerAdapter;
import tw.mivetra.easyreader.ui.share.widget.SimpleViewHolder;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.UiUtils;

/**
 * To choose fav categories dialog
 */
public class FavCatsDialog extends BaseDialogFragment implements View.OnClickListener {

	/**
	 * Forwards every row click to the listener passed to its constructor, which is the dialog
	 * itself.
	 */
	static class MyAdapter extends SimpleRecyclerAdapter<FavCat> implements View.OnClickListener {

		private final View.OnClickListener clickListener;

		MyAdapter(View.OnClickListener l) {
			clickListener = l;
		}

		@Override
		protected boolean isSelectable() {
			return false;
		}

		@Override
		protected void onBindItemView(SimpleViewHolder vh, int position) {
			DialogItemFavCatBinding binding = (DialogItemFavCatBinding) vh.getBinding();
			binding.setFavCat(getItem(position));
			// The position stored as the tag is read back in onClick with parseInt(toString()), so
			// it must stay an integer.
			binding.getRoot().setTag(position);
			binding.getRoot().setOnClickListener(this);
		}

		@Override
		protected SimpleViewHolder onCreateItemView(ViewGroup parent, int viewType) {
			DialogItemFavCatBinding binding = DialogItemFavCatBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
			// The row text size comes from the list-menu preference, converted through UiUtils.
			int textSize = PrefsHelper.getInstance(parent.getContext()).getListMenuTextSize();
			binding.textView.setTextSize(UiUtils.getSpacingWidth18(textSize));
			return new SimpleViewHolder(binding.getRoot(), binding);
		}

		@Override
		public void onClick(View v) {
			clickListener.onClick(v);
		}
	}

	private DialogFavcatsNewBinding binding;
	private MyAdapter adapter;
	final DialogInterface.OnClickListener clickListener;

	public FavCatsDialog() {
		clickListener = this::onDialogButtonClick;
	}

	private void initList(Bundle savedInstanceState) {
		final Bundle args = requireArguments();
		// A null catId loads all categories with getCats; otherwise getCatsFor(catId) supplies the
		// list.
		String catId = args.getString("_catId");
		boolean addToCategory = args.getBoolean("_add_to_cat");

		adapter = new MyAdapter(this);

		LinearLayoutManager llm = new LinearLayoutManager(getActivity());
		binding.recyclerView.setLayoutManager(llm);
		MyDividerItemDecoration itemDecor = new MyDividerItemDecoration(requireContext(), llm.getOrientation());
		binding.recyclerView.setHasFixedSize(true);
		binding.recyclerView.addItemDecoration(itemDecor);

		// disable blink when item being clicked
		RecyclerView.ItemAnimator animator = new DefaultItemAnimator();
		((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
		binding.recyclerView.setItemAnimator(animator);
		
		binding.recyclerView.setAdapter(adapter);

		loadCategories(addToCategory, catId);
	}

	/**
	 * Runs on the background executor, so all database work happens here; the adapter is only
	 * updated later on the main executor.
	 */
	private void loadCats(String catId, MyDatabase db, boolean addToCategory) {
		List<FavCat> cats = null;

		if (catId == null) {
			cats = db.favCatDao().getCats();
		} else {
			cats = db.favCatDao().getCatsFor(catId);
		}

		FavCat cat = new FavCat();
		cat.name = getString(R.string.dialog_fav_cats_item_label_uncategorized);
		cat.catId = "19790320";

		// The uncategorized row goes to index 0, which requires the list returned by the DAO to be
		// mutable.
		cats.add(0, cat);

		// Every row starts unselected, including the added uncategorized row.
		for (FavCat c : cats)
			c.isSelected = false;

		// In choose mode, a row with no catId goes above uncategorized, so picking it sends a null
		// id. For example, a DAO result of [A, B] becomes [ask, uncategorized, A, B] in choose
		// mode and [uncategorized, A, B] otherwise.
		if (!addToCategory) {
			cat = new FavCat();
			cat.name = getString(R.string.dialog_fav_cats_item_label_ask_when_add_to_category);
			cats.add(0, cat);
		}

		List<FavCat> finalCats = cats;
		NovelApp.mainExecutor().execute(() -> {
			updateAdapter(finalCats);
		});

	}

	private void loadCategories(boolean addToCategory, String catId) {

		// The database instance is obtained on the calling thread, from this fragment's context,
		// before the work moves off it.
		final MyDatabase db = MyDatabase.getInstance(getContext());

		NovelApp.getExecutor().execute(() -> {
			loadCats(catId, db, addToCategory);
		});
	}

	/**
	 * addFavorite is stored as "_add_to_cat"; it chooses the title and whether the ask row is
	 * shown.
	 */
	public static FavCatsDialog newInstance(String catId, String event, String requestKey, boolean addFavorite) {
		FavCatsDialog dlg = new FavCatsDialog();
		Bundle args = new Bundle();
		args.putString("_resultKey", requestKey);
		args.putString("_event", event);
		args.putString("_catId", catId);
		args.putBoolean("_add_to_cat", addFavorite);
		dlg.setArguments(args);
		return dlg;
	}

	@Override
	public void onClick(View v) {
		// Ignores the click if the dialog is no longer showing.
		Dialog dlg = getDialog();
		if (dlg == null)
			return;

		int position = Integer.parseInt(v.getTag().toString());

		Bundle args = requireArguments();
		String requestKey = args.getString("_resultKey");
		String event = args.getString("_event");

		// The result carries the row's catId and the event string given to newInstance, delivered
		// under the request key.
		FavCat favCat = adapter.getItem(position);
		Bundle bundle = new Bundle();
		bundle.putString("tw.mivetra.easyreader.args.BUNDLE_FAV_CAT_ID", favCat.catId);
		bundle.putString("tw.mivetra.easyreader.args.BUNDLE_EVENT", event);

		// The result is set before dismissing, so the parent receives it even as the dialog
		// closes.
		getParentFragmentManager().setFragmentResult(requestKey, bundle);
		dlg.dismiss();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		binding = DialogFavcatsNewBinding.inflate(LayoutInflater.from(getContext()), null, false);
		initList(savedInstanceState);
		boolean addFavorite = requireArguments().getBoolean("_add_to_cat");

		AlertDialog.Builder b = new AlertDialog.Builder(getContext());
		b.setTitle(addFavorite ? R.string.dialog_fav_cats_title_add_to_cat : R.string.dialog_fav_cats_title_choose_cat);
		b.setView(binding.getRoot());
		return b.create();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Only the binding is released here; a later updateAdapter call from the background load
		// uses the adapter, not the binding.
		binding = null;
	}

	private void updateAdapter(List<FavCat> cats) {
		adapter.setItems(cats);
	}

	private void onDialogButtonClick(DialogInterface dlg, int which) {
		onClick(null);
	}

}
