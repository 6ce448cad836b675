/*
 * List dialog for jumping to a point in the content. It parses floors from a JSON string in its
 * arguments and shows a fixed content-position entry followed by one entry per floor name. The
 * chosen target goes to a listener the caller sets.
 */
package tw.mivetra.easyreader.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.ContentFloor;
import tw.mivetra.easyreader.dao.JsonUtils;

public class ContentFloorsDialog extends DialogFragment {

    public interface OnFloorSelectedListenr {
        /**
         * Jump to the selected floor
         *
         * @param anchor The anchor of the selected post, or null for the content position
         */
        void onFloorSelected(String anchor);
    }

    /**
     * Raw list of ContentFloor parsed in onCreateDialog; click positions index into it, so its
     * order must match the shown names.
     */
    private List floors;
    private OnFloorSelectedListenr listener = null;

    @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // getArguments is used without a null check, so the dialog must be created with
            // arguments carrying this key.
            String json = getArguments().getString("tw.mivetra.easyreader.args.EXTRA_CONTENT_FLOORS");
            floors = JsonUtils.getContentFloors(json);

            // Capacity is one more than the floor count to leave room for the leading
            // content-position entry.
            List names = new ArrayList<String>(floors.size() + 1);

            // Put the content position entry first
            names.add(getString(R.string.label_content_pos));
            for (ContentFloor m : (List<ContentFloor>) floors) {
                names.add(m.name);
            }

            builder.setItems((CharSequence[]) names.toArray(new String[names.size()]),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // With no listener set, a click only closes the dialog.
                            if (listener != null) {
                                // Position 0 is the content entry and reports null; other
                                // positions are shifted by one, so position 3 reads floors.get(2).
                                // A floor without an anchor gets "post_" plus its index, for
                                // example idx 5 gives "post_5".
                                if (which == 0) {
                                    listener.onFloorSelected(null);
                                } else {
                                    ContentFloor cf = (ContentFloor) floors.get(which - 1);
                                    if (cf.anchor == null) {
                                        listener.onFloorSelected("post_" + cf.idx);
                                    } else {
                                        listener.onFloorSelected(cf.anchor);
                                    }
                                }
                            }

                        }
                    });

            builder.setTitle(R.string.dialog_title_jump_to);
            return builder.create();
    }

    public void setOnFloorSelectedListener(OnFloorSelectedListenr listener) {
        this.listener = listener;
    }

}
