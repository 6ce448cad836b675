/*
 * Collects one line of text or a number from the user in an alert dialog and posts it as an event
 * on the shared bus. Builder packs its settings into an argument Bundle, newInstance attaches that
 * Bundle, and onCreateDialog reads it back to set up the input field. The OK button passes the
 * binding and the same Bundle to onConfirm, which posts a Result carrying the caller's request key
 * and data. Cancel and empty input post nothing, so listeners only hear about confirmed, non-blank
 * answers.
 */
package tw.mivetra.easyreader.ui.share.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.WindowManager;

import androidx.databinding.DataBindingUtil;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.databinding.DialogEditBinding;
import tw.mivetra.easyreader.ui.share.EventResult;
import tw.mivetra.easyreader.util.BusHelper;
import tw.mivetra.easyreader.util.ToolUtils;

/**
 * A dialog let user input something
 */
public class EditDialog extends BaseDialogFragment {

    /**
     * e.g. 
     * new EditDialog.Builder(EDIT_REQUEST_KEY).setTitle(...).setMessage(...)
     * .setInitText(...).setData(...).build()
     */
    public static class Builder {
        /**
         * Stored under ARG_RESULT_KEY and echoed back in every Result, so a listener can tell
         * which dialog answered.
         */
        private final String requestKey;
        private String title;
        private String message;
        private String hint;
        private Bundle data;
        private boolean numberOnly;
        private String initText;
        /**
         * Defaults to true, so when setLimitSize is never called, text input is capped at 32
         * characters in onCreateDialog.
         */
        private boolean limitSize = true;

        /**
         * Constructs a dialog builder
         */
        public Builder(String requestKey) {
            this.requestKey = requestKey;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setHint(String hint) {
            this.hint = hint;
            return this;
        }

        public Builder setData(Bundle data) {
            this.data = data;
            return this;
        }

        public Builder setNumberOnly(boolean numberOnly) {
            this.numberOnly = numberOnly;
            return this;
        }

        /**
         * Set the text to be shown initially
         */
        public Builder setInitText(String initText) {
            this.initText = initText;
            return this;
        }

        /**
         * restrict the size of the input. true if you want to limit. default size is 32 characters
         * should be fine to normal user.
         */
        public Builder setLimitSize(boolean limitSize) {
            this.limitSize = limitSize;
            return this;
        }

        /**
         * Constructs the arguments.
         * @return the arguments to pass to the dialog
         */
        public Bundle build() {
            // Fields that were never set are stored as null or false; onCreateDialog treats a null
            // title, hint or init text as absent.
            Bundle args = new Bundle();

            args.putString(Config.ARG_MESSAGE, message);
            args.putString(Config.ARG_TITLE, title);
            args.putBundle(Config.ARG_DATA, data);
            args.putString(Config.ARG_RESULT_KEY, requestKey);
            args.putBoolean(Config.ARG_NUMBER_ONLY, numberOnly);
            args.putString(Config.ARG_HINT, hint);
            args.putString(Config.ARG_INPUT, initText);
            args.putBoolean(Config.ARG_LIMIT_SIZE, limitSize);

            return args;
        }
    }

    /**
     * Expects the Bundle from Builder.build(); onCreateDialog calls requireArguments, which throws
     * IllegalStateException if no arguments were set.
     */
    public static EditDialog newInstance(Bundle args) {
        EditDialog dialog = new EditDialog();
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Trims the input first, so empty or whitespace-only input closes the dialog without posting
     * any event.
     */
    private static void onConfirm(DialogEditBinding binding, Bundle args, boolean numberOnly, DialogInterface dlg, int which) {
        String text = binding.editText.getText().toString().trim();
        if (text.length() > 0) {
            String resultKey = args.getString(Config.ARG_RESULT_KEY);
            Bundle data = args.getBundle(Config.ARG_DATA);
            if (numberOnly) {
                // The 7-character length filter caps number input at 9999999, which fits in an
                // int; for example, "0042" posts 42.
                BusHelper.getInstance().post(new Result(resultKey, Integer.parseInt(text), data));
            } else {
                BusHelper.getInstance().post(new Result(resultKey, text, data));
            }
        }
    }

    /**
     * Bundle args
     */
    private static class Config {
        /**
         * The same keys are written by Builder.build and read by onCreateDialog and onConfirm, so
         * renaming one here changes both sides together.
         */
        private static final String ARG_MESSAGE = "_message";
        private static final String ARG_TITLE = "_title";
        private static final String ARG_DATA = "_data";
        private static final String ARG_RESULT_KEY = "_request_key";
        private static final String ARG_NUMBER_ONLY = "_number_only";
        private static final String ARG_HINT = "_hint";
        private static final String ARG_INPUT = "_init_text";
        private static final String ARG_LIMIT_SIZE = "_limit_size";
    }

    /**
     * Exactly one constructor runs, so either text is null and number holds the value, or number
     * is -1 and text holds the trimmed string.
     */
    public static class Result extends EventResult {

        private final String text;
        private final int number;

        Result(String requestKey, int number, Object data) {
            super(requestKey, data);
            this.number = number;
            this.text = null;
        }

        Result(String requestKey, String text, Object data) {
            super(requestKey, data);
            this.text = text;
            this.number = -1;
        }

        /**
         * either number or text is available, not both
         * @return null if this result denotes a number only
         * @see #getNumber()
         */
        public String getText() {
            return text;
        }

        /**
         * either text or number is available, not both
         * @return -1 if this result denotes a plain text
         * @see #getText()
         */
        public int getNumber() {
            return number;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = requireArguments();
        String title = args.getString(Config.ARG_TITLE);
        String message = args.getString(Config.ARG_MESSAGE);
        String hint = args.getString(Config.ARG_HINT);
        final String input = args.getString(Config.ARG_INPUT);
        // These defaults match the Builder defaults, so a Bundle that lacks these keys behaves
        // like a Builder left untouched.
        final boolean numberOnly = args.getBoolean(Config.ARG_NUMBER_ONLY, false);
        final boolean limitSize = args.getBoolean(Config.ARG_LIMIT_SIZE, true);

        final DialogEditBinding binding = DataBindingUtil.inflate(LayoutInflater.from(getContext()), R.layout.dialog_edit, null, false);
        // Number mode uses the plain number input class; text mode also turns off keyboard
        // suggestions.
        binding.editText.setInputType(numberOnly ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        binding.setText(message);
        binding.setHint(hint);
        // Number mode always gets a 7-character cap, whatever limitSize says; text gets the
        // 32-character cap only when limitSize is true.
        if (numberOnly || limitSize) {
            InputFilter[] filters = new InputFilter[1];
            filters[0] = new InputFilter.LengthFilter(numberOnly ? 7 : 32);
            binding.editText.setFilters(filters);
        }
        // Applies the bound message and hint immediately, instead of on the next frame, before the
        // dialog is built.
        binding.executePendingBindings();

        // The init text is set after the filters are installed, so the length filter also cuts it.
        // In number mode, a value such as "12a" throws IllegalArgumentException when the dialog is
        // created.
        if (input != null) {
            if (numberOnly && !ToolUtils.isDigitsOnly(input)) {
                throw new IllegalArgumentException("Set number only but given init text not numbers");
            }
            binding.editText.setText(input);
        }

        binding.editText.requestFocus();

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setView(binding.getRoot())
                .setPositiveButton(R.string.btn_ok, (dlg, which) -> onConfirm(binding, args, numberOnly, dlg, which))
                .setNegativeButton(R.string.btn_cancel, null);
        AlertDialog dlg = builder.create();

        // SOFT_INPUT_STATE_VISIBLE opens the keyboard when the dialog shows, together with the
        // focus requested above; the null check skips this when no window exists.
        if (dlg.getWindow() != null) {
            dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        // A null or blank title leaves the dialog without a title bar.
        if (title != null && title.trim().length() > 0)
            dlg.setTitle(title);

        // Touching outside the dialog does not dismiss it; the back key can still cancel it.
        dlg.setCanceledOnTouchOutside(false);
        return dlg;
    }
}
