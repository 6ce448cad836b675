/*
 * Shows string options as a plain list or a radio list and reports the tapped index by posting a
 * Result on BusHelper's bus. Callers build the argument bundle with Builder, pass it to
 * newInstance, and match the Result by its request key, which becomes the result's event. The
 * optional data bundle travels with the result as its user object.
 */
package tw.mivetra.easyreader.ui.share.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.BaseBundle;
import android.os.Bundle;

import java.util.Objects;

import tw.mivetra.easyreader.ui.share.EventResult;
import tw.mivetra.easyreader.util.BusHelper;

/**
 * 依據指定選項顯示為 list 列示或 radio 選項
 *
 */
public class ChoiceDialog extends BaseDialogFragment {

	/**
	 * A plain list dialog closes on a tap by itself, so only the result is sent.
	 */
	private void onListItemClick(DialogInterface dialog, int which) {
		sendResult(which);
	}

	private void onSingleChoiceClick(DialogInterface dialog, int which) {
		// Single-choice items don't close the dialog on a tap, so it is dismissed here before
		// posting.
		dialog.dismiss();
		sendResult(which);
	}

	private void sendResult(int which) {
		Bundle b = requireArguments();
		String reqKey = b.getString("_req_key");
		// A missing request key throws here, since the result's event must not be null.
		Objects.requireNonNull(reqKey);
		Bundle data = b.getBundle("_data");
		Result result = new Result(reqKey, which, data);
		BusHelper.getInstance().post(result);
	}

	public static class Builder {
		private final String requestKey;
		private final String[] options;
		private int initOption = -1;
		private Bundle data;

		/**
		 * <div class="funcdesc">
		 * 建立 Builder 物件
		 * </div>
		 * @param reqKey 收尋結果事件回應用的 key
		 * @param options 選項清單
		 */
		public Builder(String reqKey, String[] options) {
			this.requestKey = reqKey;
			this.options = options;
		}

		/**
		 * <div class="funcdesc">
		 * 建立對話框參數
		 * </div>
		 */
		public Bundle build() {
			Bundle bundle = new Bundle();
			bundle.putString("_req_key",  requestKey);
			bundle.putStringArray("_options",  options);
			bundle.putInt("_init_option",  initOption);
			bundle.putBundle("_data",  data);
			return bundle;
		}

		/**
		 * <div class="funcdesc">
		 * 設定回傳結果時附帶的資料
		 * </div>
		 */
		public Builder setData(Bundle data) {
			this.data = data;
			return this;
		}

		/**
		 * <div class="funcdesc">
		 * 指定要顯示 radio type 的清單
		 * </div>
		 * @param initOption 預設選取的 item, -1 表示一般清單
		 */
		public Builder setInitOption(int initOption) {
			this.initOption = initOption;
			return this;
		}
	}

	public static class Result extends EventResult {
		private final int choice;

		Result(String reqKey, int choice, Object data) {
			super(reqKey, data);
			this.choice = choice;
		}

		public int getChoice() {
			return choice;
		}
	}

	/**
	 * <div class="funcdesc">
	 * 以指定參數建立對話框
	 * </div>
	 * @param params Bundle 物件
	 * @return 準備好的 ChoiceDialog 實體
	 */
	public static ChoiceDialog newInstance(Bundle params) {
		ChoiceDialog dlg = new ChoiceDialog();
		dlg.setArguments(params);
		return dlg;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

		BaseBundle bd = requireArguments();
		String[] options = bd.getStringArray("_options");
		int initOption = bd.getInt("_init_option");

		// Builder always writes this value, -1 by default. Example: setInitOption(2) shows radio
		// buttons with the third option checked, and tapping the first option posts choice 0.
		if (initOption == -1) {
			builder.setItems(options, this::onListItemClick);
		} else {
			builder.setSingleChoiceItems(options, initOption, this::onSingleChoiceClick);
		}

		return builder.create();
	}

}
