/*
 * Shows a single-choice list of favorite categories in an alert dialog and reports the pick over
 * the event bus. createDialog reads the current category id from the arguments, wires the list to
 * MyAdapter and starts loader 99. That loader's DataLoader queries the content provider, and
 * onLoadFinished hands the rows to showCats, which fills the adapter unless the view is gone. The
 * OK listener reads the checked row back from the adapter and posts a Result. favCatId is shared
 * between createDialog and onCreateLoader, so it has to be set before initLoader runs.
 */
package tw.mivetra.easyreader.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.FavCat;
import tw.mivetra.easyreader.provider.MyContract;
import tw.mivetra.easyreader.util.AbstractAsyncTaskLoader;
import tw.mivetra.easyreader.util.BusHelper;
import tw.mivetra.easyreader.util.UiUtils;

/**
 * Dialog for picking one favorite category. OK posts a Result on the bus with the picked category,
 * or null if no row was checked, and the "tw.mivetra.easyreader.DATA" bundle from the arguments.
 */
public class FavCatDialogFrag extends BaseDialogFragment implements
        LoaderManager.LoaderCallbacks, AdapterView.OnItemClickListener {

    private ListView listView = null;
    private TextView emptyView = null;
    private View progressView = null;
    private MyAdapter adapter = null;
    /**
     * Id of the category to leave out of the list. When it is non-null, the loader also puts a "no
     * category" entry first. When it is null, every undeleted category is listed and no extra
     * entry is added.
     */
    private String favCatId = null;
    /**
     * Set in onDestroyView and cleared in onViewCreated. showCats checks it so that a load
     * finishing after teardown does not touch the dropped views.
     */
    private boolean viewDestroyed;

    /**
     * favCatId may be null. It is stored under the key that createDialog reads back. The OK
     * listener also reads a "DATA" bundle from these arguments, and getBundle returns null unless
     * the caller adds that bundle itself.
     */
    public static FavCatDialogFrag newInstance(String favCatId) {
        Bundle b = new Bundle();
        b.putString("tw.mivetra.easyreader.EXTRA_FAV_CAT_ID", favCatId);
        FavCatDialogFrag frag = new FavCatDialogFrag();
        frag.setArguments(b);
        return frag;
    }

    @Override
    protected Dialog createDialog(Bundle savedInstanceState) {
        Context context = getActivity();
        Bundle args = getArguments();
        if (args != null) {
            // Must be read before initLoader below, because onCreateLoader passes this field to
            // DataLoader.
            favCatId = args.getString("tw.mivetra.easyreader.EXTRA_FAV_CAT_ID");
        }
        // Inflated with no parent; the builder attaches the view through setView.
        View root = LayoutInflater.from(context).inflate(R.layout.dialog_favcats, null, false);

        listView = (ListView) UiUtils.findView(root, R.id.list);
        emptyView = (TextView) UiUtils.findView(root, R.id.empty);
        progressView = UiUtils.findView(root, R.id.progress);
        emptyView.setText(R.string.msg_no_fav_cat);
        // Single choice mode lets the OK listener find the one checked row with
        // getCheckedItemPosition.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        adapter = new MyAdapter(context);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(this);

        // The empty view stays hidden until showCats has results, while the progress view keeps
        // its inflated state.
        emptyView.setVisibility(View.GONE);

        AlertDialog.Builder builder = newDialogBuilder();

        builder.setTitle(R.string.title_add_to_cat);
        builder.setView(root);
        builder.setPositiveButton(R.string.btn_ok, okClickListener);
        // With a null listener, Cancel only dismisses the dialog and posts nothing.
        builder.setNegativeButton(R.string.btn_cancel, null);

        LoaderManager lm = getLoaderManager();
        // If loader 99 already exists, initLoader reuses it rather than building a new DataLoader.
        lm.initLoader(99, null, this);

        return builder.create();
    }

    @Override
    public String getKeyPrefix() {
        return "_fav_cat_";
    }

    /**
     * Hides both status views, then shows the empty view only for a zero-length list. With a
     * non-null favCatId the list always holds the "no category" row, so the empty view never
     * appears. cats must not be null.
     */
    public void showCats(Loader<List<FavCat>> loader, List<FavCat> cats) {
        if (!viewDestroyed) {
            emptyView.setVisibility(View.GONE);
            progressView.setVisibility(View.GONE);
            adapter.setItems(cats);
            if (cats.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public Loader<List<FavCat>> onCreateLoader(int id, Bundle args) {
        Context context = getActivity();
        return new DataLoader(context, favCatId);
    }

    @Override
    public void onDestroyView() {
        viewDestroyed = true;
        super.onDestroyView();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Marks the tapped row as the single checked one that the OK listener reads.
        listView.setItemChecked(position, true);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The unchecked cast holds because DataLoader.loadData returns the List<FavCat> built by
        // loadCats.
        showCats(loader, (List<FavCat>) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        viewDestroyed = false;
    }

    final DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // INVALID_POSITION means no row was tapped, so cat stays null. With a non-null
            // favCatId, position 0 is the "no category" entry, whose cat_id is never assigned
            // here.
            int position = listView.getCheckedItemPosition();
            FavCat cat = null;
            if (position != ListView.INVALID_POSITION) {
                cat = adapter.getFavCat(position);
            }
            Bundle args = getArguments();
            Result r = new Result(cat, args.getBundle("tw.mivetra.easyreader.DATA"));
            BusHelper.getInstance().post(r);

            dialog.dismiss();
        }
    };

    /**
     * Event posted on the bus. bundle is the caller's own data, passed back as it was read from
     * the arguments.
     */
    public static class Result {
        public FavCat cat;
        public Bundle bundle;

        Result(FavCat c, Bundle b) {
            cat = c;
            bundle = b;
        }
    }

    private static class DataLoader extends AbstractAsyncTaskLoader {

        String favCatId;

        public DataLoader(Context context, String favCatId_) {
            super(context);
            favCatId = favCatId_;
        }

        @Override
        public Object loadData() {
            return loadCats();
        }

        /**
         * Puts the optional "no category" row first, then the undeleted categories sorted by name,
         * leaving out favCatId. Example: favCatId "3" with categories 1 "B" and 3 "A" gives ["no
         * category", "B"].
         */
        public List<FavCat> loadCats() {
            List<FavCat> refs = new ArrayList<FavCat>();
            if (favCatId != null) {
                // entry for "no category"
                FavCat ref = new FavCat();
                ref.name = getLoaderContext().getString(R.string.label_no_cat);
                refs.add(ref);
            }

            ContentResolver cr = getLoaderContext().getContentResolver();

            Cursor cursor;
            if (favCatId == null) {
                cursor = cr.query(MyContract.FavCategories.CONTENT_URI, FavCatsQuery.PROJECTION, "favcat_deleted=0", null, "name ASC");
            } else {
                cursor = cr.query(MyContract.FavCategories.CONTENT_URI, FavCatsQuery.PROJECTION, "cat_id<>? AND favcat_deleted=0", new String[]{favCatId}, "name ASC");
            }
            cursor.getCount();
            try {
                // Columns are read by index in FavCatsQuery.PROJECTION order: 0 is cat_id and 1 is
                // name.
                while (cursor.moveToNext() && !cursor.isClosed()) {
                    FavCat r = new FavCat();
                    r.cat_id = cursor.getString(0);
                    r.name = cursor.getString(1);
                    refs.add(r);
                }
            } finally {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
            return refs;
        }
    }

    private interface FavCatsQuery {
        String[] PROJECTION = {
            "cat_id",
            "name"
        };

    }

    /**
     * Keeps its own copy of the rows plus a cached count. getFavCat returns null for any position
     * at or beyond count.
     */
    private static class MyAdapter extends BaseAdapter {

        int count;
        Context context;
        List<FavCat> items;

        MyAdapter(Context context_) {
            context = context_;
            items = new ArrayList<FavCat>(12);
            count = 0;
        }

        public FavCat getFavCat(int position) {
            return position >= count ? null : items.get(position);
        }

        /**
         * Copies the loader's list into the internal one, so later changes to the loader's list do
         * not reach the adapter. Then it tells the ListView to redraw.
         */
        void setItems(List<FavCat> items_) {
            count = 0;
            items.clear();
            items.addAll(items_);
            count = items.size();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public Object getItem(int position) {
            return getFavCat(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder vh = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.list_item_fav_cat, parent, false);
                vh = new ViewHolder(convertView);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            // Recycled rows reuse the holder, so these views are reset on every bind rather than
            // only when the row is created.
            vh.cover.setVisibility(View.GONE);
            vh.moreOptions.setVisibility(View.GONE);
            vh.title.setTypeface(null, Typeface.NORMAL);

            FavCat cat = getFavCat(position);
            // cat is non-null here because the ListView only asks for positions below getCount.
            vh.title.setText(cat.name);

            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }
    }

    /**
     * Kept in the row's tag so that recycled rows skip the findView lookups.
     */
    static class ViewHolder {

        TextView title;
        View cover;
        View moreOptions;

        ViewHolder(View view) {
            title = (TextView) UiUtils.findView(view, R.id.title);
            cover = UiUtils.findView(view, R.id.cover);
            moreOptions = UiUtils.findView(view, R.id.more_options);
        }
    }
}
