/*
 * Shows the battery notice dialog with a "do not show again" checkbox that is kept in sync with a
 * stored preference. The settings button posts a BattNotiResultEvent.Result(true) on the shared
 * bus so a subscriber can react, and cancel only closes the dialog.
 */
package tw.mivetra.easyreader.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.ui.base.BaseDialog;
import tw.mivetra.easyreader.ui.main.BattNotiResultEvent;
import tw.mivetra.easyreader.util.BusHelper;
import tw.mivetra.easyreader.util.PrefsUtils;
import tw.mivetra.easyreader.util.UiUtils;

public class BatteryNotiDialog extends BaseDialog {

    public static final String TAG = BatteryNotiDialog.class.getSimpleName();

    public static BatteryNotiDialog newInstance() {
        return new BatteryNotiDialog();
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        final View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_battery, null, false);
        final CheckBox checkbox = (CheckBox) UiUtils.findView(v, R.id.checked);
        // a checked box means the notice should no longer be shown
        checkbox.setOnCheckedChangeListener((v1, isChecked) -> PrefsUtils.setShowBatteryNoti(getActivity(), !isChecked));
        // The listener is attached first, so this restore can fire it. For example, a stored false
        // checks the box, and the listener writes false back, leaving the preference unchanged.
        checkbox.setChecked(!PrefsUtils.isShowBatteryNoti(getActivity()));

        builder.setView(v);

        // Any BattNotiResultEvent registered on the same bus receives this result.
        builder.setPositiveButton(R.string.btn_settings, (dialog, which) -> {
            BusHelper.getInstance().post(new BattNotiResultEvent.Result(true));
        });

        // The empty listener still shows the button, and AlertDialog dismisses the dialog on any
        // button press.
        builder.setNegativeButton(R.string.btn_cancel, (dialog, which) -> {
        });

        return builder.create();
    }
}
