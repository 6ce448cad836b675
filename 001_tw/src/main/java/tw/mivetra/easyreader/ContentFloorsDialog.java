/*
 * Lists jump targets parsed from a JSON argument, headed by a fixed first entry, and reports the
 * chosen target's anchor to the listener. The first entry reports null, and any other row maps
 * back to floors at index which - 1.
 */
package tw.mivetra.easyreader;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

import tw.mivetra.easyreader.dao.ContentFloor;
import tw.mivetra.easyreader.dao.JsonUtils;

// 要跳到的Dialog
public class ContentFloorsDialog extends DialogFragment {

	// 候選事件處理物件
	public interface OnFloorSelectedListenr {
		void onFloorSelected(String anchor);
	}

	private OnFloorSelectedListenr listener = null;
	private List<ContentFloor> floors;

	public ContentFloorsDialog() {
	}

	public void setListener(OnFloorSelectedListenr l) {
		listener = l;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		Bundle args = getArguments();
		floors = JsonUtils.getContentFloors(args.getString("tw.mivetra.easyreader.EXTRA_CONTENT_FLOORS"));
		// The capacity is one more than the number of floors, to make room for the leading entry.
		List<String> items = new ArrayList<String>(floors.size() + 1);
		items.add(getString(R.string.label_content_pos));
		for (ContentFloor pos : floors) {
			items.add(pos.name);
		}
		String[] texts = items.toArray(new String[items.size()]);
		builder.setItems(texts, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// With no listener set, a tap only closes the list.
						if (listener == null) {
							return;
						}

						if (which == 0) {
							listener.onFloorSelected(null);
						} else {
							// Example: tapping the third row (which = 2) selects floors.get(1).
							ContentFloor pos = floors.get(which - 1);
							// A floor without an anchor gets one built from its index; for
							// example, idx 7 gives "post_7".
							if (pos.anchor == null) {
								listener.onFloorSelected("post_" + pos.idx);
							} else {
								listener.onFloorSelected(pos.anchor);
							}
						}

					}
				});
		builder.setTitle(R.string.dialog_title_jump_to);
		return builder.create();
	}
}
