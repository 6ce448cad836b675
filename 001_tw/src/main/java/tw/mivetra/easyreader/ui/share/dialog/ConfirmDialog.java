package tw.mivetra.easyreader.ui.share.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.Objects;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.ui.share.EventResult;
import tw.mivetra.easyreader.util.BusHelper;

/**
 * 簡單確認式對話框
 */
public class ConfirmDialog extends BaseDialogFragment {

	private void sendResult(int btn) {
		Bundle b = requireArguments();
		String key = b.getString("_request_key");
		// A missing request key throws NullPointerException, so every posted result can be matched
		// to its caller.
		Objects.requireNonNull(key);
		Bundle data = b.getBundle("_data");
		Result r = new Result(key, data);
		// Exactly one flag is set to 1. The others keep -1, so only the matching isX() returns
		// true.
		if (btn == Dialog.BUTTON_POSITIVE) {
			r.positive = 1;
		} else if (btn == Dialog.BUTTON_NEGATIVE) {
			r.negative = 1;
		} else if (btn == Dialog.BUTTON_NEUTRAL) {
			r.neutral = 1;
		}
		BusHelper.getInstance().post(r);
	}

	private void onPositiveClick(boolean postBus, DialogInterface dialog, int which) {
		// With hasEvent false, a tap only closes the dialog and nothing is posted.
		if (postBus) {
			sendResult(which);
		}
	}

	private void onNegativeClick(boolean postBus, DialogInterface dialog, int which) {
		if (postBus) {
			sendResult(which);
		}
	}

	private void onNeutralClick(boolean postBus, DialogInterface dialog, int which) {
		if (postBus) {
			sendResult(which);
		}
	}

	public static class Builder {
		private final String requestKey;
		private String title;
		private String message;
		private Bundle data;
		/**
		 * -1 means "not set". build() then omits the key, so onCreateDialog falls back to
		 * OK/Cancel, or to no neutral button.
		 */
		private int neutralBtn = -1;
		private int positiveBtn = -1;
		private int negativeBtn = -1;
		private boolean hasNegativeBtn = true;
		private boolean hasEvent = true;
		private boolean dismissOutside = true;
		private String tag = null;

		public Builder(String requestKey) {
			this.requestKey = requestKey;
		}

		/**
		 * <div class="funcdesc">
		 * 建立與顯示 Dialog 用的參數物件
		 * </div>
		 * @return 此物件
		 */
		public Bundle build() {
			Bundle bundle = new Bundle();
			bundle.putString("_title", title);
			bundle.putString("_message", message);
			bundle.putBundle("_data", data);
			bundle.putString("_request_key", requestKey);
			bundle.putBoolean("_hasNegativeBtn", hasNegativeBtn);
			bundle.putBoolean("_hasEvent", hasEvent);
			// BaseDialogFragment reads this tag to refuse showing a second copy of the same
			// dialog.
			bundle.putString("_tag", tag);
			bundle.putBoolean("_dismiss_outside", dismissOutside);
			if (negativeBtn != -1) {
				bundle.putInt("_negative", negativeBtn);
			}
			if (positiveBtn != -1) {
				bundle.putInt("_positive", positiveBtn);
			}
			if (neutralBtn != -1) {
				bundle.putInt("_neutral", neutralBtn);
			}
			return bundle;
		}

		public Builder setData(Bundle data) {
			this.data = data;
			return this;
		}

		/**
		 * <div class="funcdesc">
		 * 指定 dialog 如何處理使用者點擊在邊外事件
		 * </div>
		 * @param dismissOutside 讓 dialog CanceledOnTouchOutside 的設定, 預設為 true
		 */
		public Builder setDismissOutside(boolean dismissOutside) {
			this.dismissOutside = dismissOutside;
			return this;
		}

		/**
		 * <div class="funcdesc">
		 * 是否要在點到任何一按鈕後將此物件帶到事件匯流排
		 * </div>
		 * @param hasEvent 是否要在點到按鈕後發送事件, 預設為 true
		 */
		public Builder setHasEvent(boolean hasEvent) {
			this.hasEvent = hasEvent;
			return this;
		}

		/**
		 * <div class="funcdesc">
		 * 是否要在對話框顯示負向按鈕
		 * </div>
		 * @param hasNegativeButton 預設的 true 表示需要顯示負向按鈕
		 */
		public Builder setHasNegativeBtn(boolean hasNegativeButton) {
			hasNegativeBtn = hasNegativeButton;
			return this;
		}

		/**
		 * <div class="funcdesc">
		 * 設定顯示訊息
		 * </div>
		 * @param msg 要顯示的訊息
		 */
		public Builder setMessage(String msg) {
			message = msg;
			return this;
		}

		/**
		 * <div class="funcdesc">
		 * 為對話框指定自訂的負向按鈕文字, 默認為 Cancel
		 * </div>
		 * @param negBtn 按紐顯示文字的 res id
		 */
		public Builder setNegativeBtn(int negBtn) {
			negativeBtn = negBtn;
			return this;
		}

		/**
		 * <div class="funcdesc">
		 * 是否要顯示中間按鈕
		 * </div>
		 * @param neuBtn 預設值為 -1, 表示不顯示此按鈕
		 */
		public Builder setNeutralBtn(int neuBtn) {
			neutralBtn = neuBtn;
			return this;
		}

		/**
		 * <div class="funcdesc">
		 * 為對話框指定自訂的正向按鈕文字, 默認為 OK
		 * </div>
		 * @param posBtn 按鈕顯示文字的 res id
		 */
		public Builder setPositiveBtn(int posBtn) {
			positiveBtn = posBtn;
			return this;
		}

		/**
		 * <div class="funcdesc">
		 * 設定 Dialog 顯示用的 tag
		 * </div>
		 * @param tag 使用的 tag 或 null
		 */
		public Builder setTag(String tag) {
			this.tag = tag;
			return this;
		}

		/**
		 * <div class="funcdesc">
		 * 指定要在對話框上要顯示的標題
		 * </div>
		 * @param title 標題或 null
		 * @return 此物件
		 */
		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}
	}

	public static ConfirmDialog newInstance(Bundle params) {
		ConfirmDialog dlg = new ConfirmDialog();
		dlg.setArguments(params);
		return dlg;
	}

	/**
	 * <div class="funcdesc">
	 * 提供簡單文字訊息, 帶有一個正向按鈕的簡單對話框, 只有確認功能
	 * </div>
	 * @param msg 要顯示的訊息
	 */
	public static ConfirmDialog withMessage(String msg) {
		// The key is never used, because events are turned off below. The Builder still requires a
		// key.
		Builder builder = new Builder("IGNORED");
		builder.setHasEvent(false);
		builder.setHasNegativeBtn(false);
		builder.setMessage(msg);
		return ConfirmDialog.newInstance(builder.build());
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = requireArguments();
		String title = args.getString("_title");
		String msg = args.getString("_message");
		int posBtn = args.getInt("_positive", R.string.btn_ok);
		int negBtn = args.getInt("_negative", R.string.btn_cancel);
		// A neutral button appears only when a text resource was set.
		int neuBtn = args.getInt("_neutral", -1);
		boolean dismissOutside = args.getBoolean("_dismiss_outside", true);
		boolean hasNegBtn = args.getBoolean("_hasNegativeBtn", true);
		boolean hasEvent = args.getBoolean("_hasEvent", true);

		AlertDialog.Builder dlg = new AlertDialog.Builder(getContext());

		if (title != null) {
			dlg.setTitle(title);
		}
		dlg.setMessage(msg);
		dlg.setPositiveButton(posBtn, (a, b) -> onPositiveClick(hasEvent, a, b));
		if (hasNegBtn) {
			dlg.setNegativeButton(negBtn, (a, b) -> onNegativeClick(hasEvent, a, b));
		}
		if (neuBtn != -1) {
			dlg.setNeutralButton(neuBtn, (a, b) -> onNeutralClick(hasEvent, a, b));
		}
		android.app.Dialog d = dlg.create();
		// With false, a touch outside the dialog does not close it, so no button event is skipped
		// that way.
		d.setCanceledOnTouchOutside(dismissOutside);
		return d;
	}

	public static class Result extends EventResult {
		/**
		 * These are written only by the outer sendResult, and 1 marks the button that was pressed.
		 */
		private int positive = -1;
		private int negative = -1;
		private int neutral = -1;

		Result(String requestKey, Object userObj) {
			super(requestKey, userObj);
		}

		/**
		 * <div class="funcdesc">
		 * 是否點選到中間按鈕
		 * </div>
		 * @return ture 表示有點擊, false 則否
		 */
		public boolean isNeutral() {
			return this.neutral == 1;
		}

		/**
		 * <div class="funcdesc">
		 * 是否點選到確認鈕
		 * </div>
		 * @return ture 表示有點擊, false 則否
		 */
		public boolean isPositive() {
			return this.positive == 1;
		}
	}
}
