/*
 * Shows a single-choice list dialog for picking the app launcher icon and reports the choice on
 * the event bus. onCreateDialog inflates the list, fills it from a string array through MyAdapter,
 * and checks the stored choice. Tapping a row only moves the check mark, and the OK button posts a
 * Result with the checked row index. Cancel has no listener, so nothing is posted when the dialog
 * is cancelled.
 */
package tw.mivetra.easyreader.ui.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import butterknife.Bind;
import butterknife.ButterKnife;

import java.util.Arrays;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.util.AppUtils;
import tw.mivetra.easyreader.util.BusHelper;
import tw.mivetra.easyreader.util.PrefsUtils;
import tw.mivetra.easyreader.util.UiUtils;

public class IconSelectorDialog extends DialogFragment implements
        AdapterView.OnItemClickListener, DialogInterface.OnClickListener {

    private ListView listView;

    public static IconSelectorDialog newInstance() {
        return new IconSelectorDialog();
    }

    public IconSelectorDialog() {
    }

    /**
     * Runs only for the OK button, the one button given this listener. It relies on listView,
     * which onCreateDialog assigns. If no row is checked, getCheckedItemPosition returns
     * ListView.INVALID_POSITION (-1), and that value is posted unchanged.
     */
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        int position = listView.getCheckedItemPosition();
        BusHelper.getInstance().post(new Result(position));
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        listView.setItemChecked(i, true);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();

        LayoutInflater inflater = LayoutInflater.from(activity);

        View view = inflater.inflate(R.layout.dialog_iconselector, null, false);

        listView = UiUtils.findView(view, R.id.listview);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);


        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view);
        builder.setPositiveButton(R.string.btn_ok, this);
        builder.setNegativeButton(R.string.btn_cancel, null);

        // Row titles come from this array. Its order must match the indexes that
        // AppUtils.getLauncherIconResource expects, because the row position picks the icon.
        String[] data = getResources().getStringArray(R.array.pref_app_launcher_icon_options);

        final MyAdapter myAdapter = new MyAdapter(activity, data);
        listView.setAdapter(myAdapter);
        listView.setOnItemClickListener(this);
        // The stored icon index both scrolls that row into view and checks it, so the dialog opens
        // on the current choice.
        listView.setSelection(PrefsUtils.getLauncherIcon(activity));
        listView.setItemChecked(PrefsUtils.getLauncherIcon(activity), true);

        return builder.create();
    }

    private static class MyAdapter extends ArrayAdapter<String> {

        MyAdapter(Context context, String[] data) {
            super(context, R.layout.list_item_launcher_icon, Arrays.asList(data));
        }

        @Override
        public boolean hasStableIds() {
            // ArrayAdapter uses row positions as item ids, and this list stays fixed while the
            // dialog exists, so the ids do not change.
            return true;
        }

        /**
         * Reuses convertView and the holder stored as its tag when one is passed in; otherwise it
         * inflates a new row and stores a new holder as the tag.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(
                        R.layout.list_item_launcher_icon, parent, false);
                holder = new ViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            String title = getItem(position);

            holder.title.setText(title);
            holder.icon.setImageResource(AppUtils.getLauncherIconResource(position));

            return view;
        }
    }

    static class ViewHolder {

        @Bind(R.id.list_item_icon)
        ImageView icon;

        @Bind(R.id.title)
        TextView title;

        ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }

    /**
     * Event posted to the bus; position is the zero-based row, for example 2 for the third option,
     * or -1 when no row was checked.
     */
    public static class Result {

        public int position;

        Result(int position) {
            this.position = position;
        }

    }

}
