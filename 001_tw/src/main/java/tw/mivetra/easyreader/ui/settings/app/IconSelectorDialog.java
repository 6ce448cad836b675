/*
 * Shows the launcher icon options as a single-choice list inside an alert dialog and reports the
 * choice over the event bus. A caller builds the argument bundle with Builder and passes it to
 * newInstance. onCreateDialog reads the preselected index from that bundle and fills the list
 * through MyAdapter. Pressing OK posts a Result with the checked position, and Cancel posts
 * nothing.
 */
package tw.mivetra.easyreader.ui.settings.app;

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
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import java.util.Arrays;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.databinding.DialogIconselectorBinding;
import tw.mivetra.easyreader.databinding.ListItemLauncherIconBinding;
import tw.mivetra.easyreader.ui.share.EventResult;
import tw.mivetra.easyreader.util.AppUtils;
import tw.mivetra.easyreader.util.BusHelper;

public class IconSelectorDialog extends DialogFragment implements AdapterView.OnItemClickListener,DialogInterface.OnClickListener {

    private DialogIconselectorBinding binding;

    public static IconSelectorDialog newInstance(Bundle bundle) {
        IconSelectorDialog dialog = new IconSelectorDialog();
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The position is read from the list at click time rather than tracked in a field;
        // ListView returns -1 (INVALID_POSITION) if no row is checked.
        int pos = binding.listView.getCheckedItemPosition();
        BusHelper.getInstance().post(new Result(pos));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        // Used as a row index into the options array below; getInt returns 0 when the key is
        // absent, so the first row is then preselected.
        int selectedIcon = args.getInt("_icon_res");

        Context context = requireContext();

        // Inflated with no parent because AlertDialog attaches the view itself through setView.
        binding = DialogIconselectorBinding.inflate(LayoutInflater.from(context), null, false);
        binding.listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(binding.getRoot());
        builder.setPositiveButton(R.string.btn_ok, this);
        // A null listener means Cancel only dismisses the dialog, so no Result is posted.
        builder.setNegativeButton(R.string.btn_cancel, null);

        String[] iconArray = getResources().getStringArray(R.array.pref_app_launcher_icon_options);
        MyAdapter adapter = new MyAdapter(context, iconArray);
        binding.listView.setAdapter(adapter);
        binding.listView.setOnItemClickListener(this);
        // setSelection scrolls the preselected row into view, and setItemChecked marks it, so
        // pressing OK without touching the list reports that row.
        binding.listView.setSelection(selectedIcon);
        binding.listView.setItemChecked(selectedIcon, true);
        return builder.create();
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // Checking the tapped row explicitly keeps the checked state, which onClick later reads,
        // in step with the user's taps.
        binding.listView.setItemChecked(position, true);
    }

    private static class MyAdapter extends ArrayAdapter<String> {

        @Override
        public boolean hasStableIds() {
            // ArrayAdapter uses the position as the item id, so ids stay stable as long as the
            // fixed options array does not change.
            return true;
        }

        MyAdapter(Context context, String[] options) {
            super(context, R.layout.list_item_launcher_icon, Arrays.asList(options));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            IconSelectorDialog.ViewHolder holder;

            // New rows keep their binding in a ViewHolder stored as the view tag, and recycled
            // rows get it back from the tag instead of inflating again.
            if (convertView == null) {
                ListItemLauncherIconBinding binding = ListItemLauncherIconBinding.inflate(LayoutInflater.from(getContext()), parent, false);
                holder = new IconSelectorDialog.ViewHolder(binding);
                convertView = holder.binding.getRoot();
                convertView.setTag(holder);
            } else {
                holder = (IconSelectorDialog.ViewHolder) convertView.getTag();
            }

            String item = getItem(position);
            // Text and icon are both chosen by the same position, so the order of the options
            // array must match the mapping in AppUtils.getLauncherIconRes.
            holder.binding.title.setText(item);
            // setting icon
            holder.binding.listItemIcon.setImageResource(AppUtils.getLauncherIconRes(position));

            return convertView;
        }
    }


    static class ViewHolder {
        ListItemLauncherIconBinding binding;

        ViewHolder(ListItemLauncherIconBinding binding) {
            this.binding = binding;
        }
    }

    /**
     * Posted on BusHelper when OK is pressed; the position indexes the options array or is -1 when
     * nothing is checked.
     */
    public static class Result extends EventResult {
        private final int position;

        Result(int position) {
            this.position = position;
        }

        public int getPosition() {
            return position;
        }
    }

    public static class Builder {
        private final int iconRes;

        public Builder(int iconRes) {
            this.iconRes = iconRes;
        }

        /**
         * The key written here must match the one onCreateDialog reads; the bundle is meant to be
         * passed to newInstance.
         */
        public Bundle build() {
            Bundle data = new Bundle();
            data.putInt("_icon_res", iconRes);
            return data;
        }
    }
}
