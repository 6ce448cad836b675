/*
 * Shows a single-choice list of favourite categories in an alert dialog and, when OK is pressed,
 * posts the chosen category to the event bus as a Result. Arguments come from Builder: "_cat_id"
 * selects which categories DataLoader reads, and "_data" comes back unchanged inside the Result.
 * The loader fills MyAdapter in the background, and onLoadFinished swaps the list in, hides the
 * progress view and shows the empty text when nothing came back. viewDestroyed stops a late load
 * result from touching views after onDestroyView.
 */
package tw.mivetra.easyreader.ui.mynovels.fav;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.util.ArrayList;
import java.util.List;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.data.FavCat;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.databinding.DialogFavcatsBinding;
import tw.mivetra.easyreader.databinding.ItemFavCatBinding;
import tw.mivetra.easyreader.ui.share.EventResult;
import tw.mivetra.easyreader.util.AbstractAsyncTaskLoader;
import tw.mivetra.easyreader.util.BusHelper;
import tw.mivetra.easyreader.util.PrefsUtils;

/**
 * list fav categories
 */
public class FavCatDialog extends DialogFragment
        implements AdapterView.OnItemClickListener,
        LoaderManager.LoaderCallbacks<List<FavCat>> {

    private ListView listView = null;
    private TextView emptyText = null;
    private View loadingView = null;

    private MyAdapter adapter = null;
    /**
     * Null means list every stored category; otherwise DataLoader asks for the categories tied to
     * this id.
     */
    private String catId = null;
    private boolean viewDestroyed;

    private DialogFavcatsBinding binding;

    final DialogInterface.OnClickListener positiveClickListener = (DialogInterface dlg, int which)
            -> onConfirm(dlg, which);

    private void onConfirm(DialogInterface dlg, int which) {
        // getCheckedItemPosition returns -1 when no row is checked, so OK with nothing chosen only
        // dismisses and posts nothing.
        int pos = listView.getCheckedItemPosition();
        if (pos >= 0) {
            FavCat cat = adapter.getItem(pos);
            Bundle b = requireArguments();
            // The "_data" bundle from Builder is returned unchanged as the Result's data.
            BusHelper.getInstance().post(new Result(cat.name, cat.catId, b.getBundle("_data")));
        }
        // Dismiss runs whether or not a result was posted.
        dlg.dismiss();
    }

    public static FavCatDialog newInstance(Bundle args) {
        FavCatDialog d = new FavCatDialog();
        d.setArguments(args);
        return d;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater;
        FragmentActivity activity = getActivity();
        Bundle b;

        b = requireArguments();

        catId = b.getString("_cat_id");

        inflater = LayoutInflater.from(activity);

        // Inflated without a parent because AlertDialog hosts the root through setView.
        binding = DialogFavcatsBinding.inflate(inflater, null, false);

        listView = binding.listView;
        emptyText = binding.emptyView;
        loadingView = binding.progressBar;

        emptyText.setText(R.string.msg_no_fav_cat);
        // Single choice mode is what lets onItemClick and onConfirm work with one checked
        // position.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

        adapter = new MyAdapter(activity);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(this);
        // The empty text stays hidden while loading; onLoadFinished shows it only for an empty
        // result.
        emptyText.setVisibility(View.GONE);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(R.string.title_add_to_cat);
        builder.setView(binding.getRoot());
        builder.setPositiveButton(R.string.btn_ok, positiveClickListener);
        // With a null listener, Cancel just closes the dialog and posts nothing.
        builder.setNegativeButton(R.string.btn_cancel, null);
        getLoaderManager().d(99, null, this);

        return builder.create();
    }

    @Override
    public Loader<List<FavCat>> onCreateLoader(int id, Bundle args) {
        // catId is set in onCreateDialog before the loader is started there, so the loader sees
        // the argument value.
        return new DataLoader(getActivity(), catId);
    }

    @Override
    public void onLoadFinished(Loader<List<FavCat>> loader, List<FavCat> data) {
        getLoaderManager().a(loader.getId());
        // A result arriving after onDestroyView is dropped, since binding has been cleared by
        // then.
        if (viewDestroyed) {
            return;
        }

        emptyText.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
        adapter.replaceCats(data);

        // DataLoader always returns a list, possibly empty, so this check cannot meet null.
        if (data.isEmpty()) {
            emptyText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<FavCat>> loader) {
        // do nothing
    }

    @Override
    public void onDestroyView() {
        // The flag is set before binding is cleared so that onLoadFinished stops touching the
        // views from this point on.
        viewDestroyed = true;
        binding = null;
        super.onDestroyView();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Marks the tapped row so getCheckedItemPosition returns it when OK is pressed.
        listView.setItemChecked(position, true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewDestroyed = false;
    }

    private static class DataLoader extends AbstractAsyncTaskLoader<List<FavCat>> {

        String catId;

        public DataLoader(Context context, String catId) {
            super(context);
            this.catId = catId;
        }

        @Override
        public List<FavCat> loadInBackground() {
            // Example: with catId null and the uncategorized pref off, the list holds only stored
            // categories; with any non-null catId the uncategorized entry, with its fixed id,
            // always comes first.
            List<FavCat> c = new ArrayList<FavCat>();

            // add the built-in
            if (PrefsUtils.isShowUncategorized(getContext()) || catId != null) {
                FavCat cat = new FavCat();
                cat.catId = "19790320";
                cat.name = getContext().getString(R.string.item_favcat_label_uncategorized);
                c.add(cat);
            }
            if (catId == null) {
                c.addAll(MyDatabase.getInstance(getContext()).favCatDao().getAll());
            } else {
                c.addAll(MyDatabase.getInstance(getContext()).favCatDao().getCatsFor(catId));
            }
            return c;
        }

    }

    private static class MyAdapter extends BaseAdapter {

        Context context = null;
        List<FavCat> cats;
        /**
         * Kept equal to cats.size() by replaceCats; getItem returns null for any position at or
         * past it.
         */
        int count;

        MyAdapter(Context context) {
            this.context = context;
            cats = new ArrayList<FavCat>(12);
            count = 0;
        }

        void replaceCats(List<FavCat> items) {
            count = 0;
            cats.clear();
            cats.addAll(items);
            count = cats.size();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public FavCat getItem(int position) {
            if (position >= count) {
                return null;
            }
            return cats.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position is used as the id and is declared stable through hasStableIds.
            return position;
        }

        @Override
        public View getView(int position, View convertView,
                ViewGroup parent) {
            View v;
            ItemFavCatBinding binding;

            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                binding = ItemFavCatBinding.inflate(inflater, parent, false);
                v = binding.getRoot();
            } else {
                v = convertView;
                // A recycled row already carries its binding, so it is fetched back instead of
                // inflating a new row.
                binding = DataBindingUtil.getBinding(convertView);
            }
            binding.setFavCat(getItem(position));
            binding.setCheckable(true);
            binding.C();
            return v;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

    }

    public static class Builder {
        private final String catId;
        private final Bundle data;

        /**
         * Packs the keys that onCreateDialog and onConfirm read back; pass the built bundle to
         * newInstance.
         */
        public Builder(String catId, Bundle data) {
            this.catId = catId;
            this.data = data;
        }

        public Bundle build() {
            Bundle b = new Bundle();
            b.putString("_cat_id", catId);
            b.putBundle("_data", data);
            return b;
        }
        
    }

    /**
     * Bus event carrying the chosen category's name and id, with the caller's "_data" bundle as
     * its data.
     */
    public static class Result extends EventResult {

        private final String name;
        private final String catId;

        Result(String name, String catId, Object data) {
            super(data);
            this.name = name;
            this.catId = catId;
        }

        public String getCatId() {
            return catId;
        }

        public String getName() {
            return name;
        }
    }

}
