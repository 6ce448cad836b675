package tw.mivetra.easyreader.ui.share.binding;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.FileObj;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.service.GetNovelCoverService;
import tw.mivetra.easyreader.util.EPubUtils;
import tw.mivetra.easyreader.util.IOUtils;
import tw.mivetra.easyreader.util.PicassoHelper;
import tw.mivetra.easyreader.util.UiUtils;

/**
 * 自訂的 BindingAdapter
 *
 */
public abstract class MyBindingAdapter {
	/**
	 * <div class="funcdesc">
	 * set text (number)
	 * </div>
	 * @param view bind with this
	 * @param text text to show
	 * @param number 顯示於括號中的數字
	 * @param isDecr =0|1
	 * @param hideCount =0|1
	 */
	public static void bindCountText(TextView view, String text, int number, boolean isDecr, boolean hideCount) {
		// Example: ("Books", 3, false, false) gives "Books (3) +". With hideCount true it gives
		// "Books (3)". hideCount hides only the sign, never the number.
		String s = text + " (" + number + ")";
		if (!hideCount) {
			s += (isDecr ? " -" : " +");
		}
		view.setText(s);
	}

	/**
	 * 為 TextView 設定標題文字, 並高亮搜尋字串
	 *
	 * @param view       元件
	 * @param title      標題
	 * @param search     搜尋字串, nullable
	 * @param start      搜尋字串開始位置
	 * @param end        搜尋字串結束位置
	 * @param read       是否為讀取資料
	 * @param finishRead 閱讀完成的, =0|1 or true|false
	 */
	public static void bindTitleText(TextView view, String title, String search, int start, int end, boolean read, boolean finishRead) {
		if (read) {
			view.setTypeface(Typeface.DEFAULT_BOLD);
			// The original colours are cached on first use so that a recycled view can be restored
			// after showing the "read done" colour.
			if (view.getTag() == null) {
				view.setTag(view.getTextColors());
			}
			if (finishRead) {
				view.setTextColor(UiUtils.getThemeColor(view.getContext(), R.attr.novelTitleReadDoneColor));
			} else {
				view.setTextColor((ColorStateList) view.getTag());
			}
		}
		// A blank or whitespace-only search shows the plain title without highlighting.
		if (search == null || search.trim().length() == 0) {
			view.setText(title);
		} else {
			UiUtils.highlightSearchText(view, start, end, title, search);
		}
	}

	/**
	 * <div class="funcdesc">
	 * 取得小說封面並顯示
	 * </div>
	 * @param view      顯示封面的元件
	 * @param site      小說站別
	 * @param novel     小說名稱
	 * @param cover     小說連結或本機檔案路徑
	 * @param getOnFail 找不到封面時是否下載
	 * @param isReading false 時隱藏此元件
	 */
	public static void bindCover(ImageView view, String site, String novel, String cover, boolean getOnFail, boolean isReading) {
		if (isReading) {
			Context context = view.getContext();

			// When no site is given, it is inferred. An http(s) cover resolves to the host known
			// to the plugins, and anything else is treated as a local file path.
			if (site == null && cover != null) {
				if (cover.startsWith("http")) {
					site = PluginsHelper.getInstance(context).getNovelHost(cover);
				} else {
					site = "LOCAL";
				}
			}

			if (site == null) {
				// INVISIBLE keeps the view's space in the layout, whereas GONE below collapses it.
				view.setVisibility(View.INVISIBLE);
			} else if (site.equals("LOCAL")) {
				if (EPubUtils.isEpubFile(cover)) {
					view.setVisibility(View.VISIBLE);
					File img = EPubUtils.getCoverImage(context, new File(cover));
					if (img == null) {
						PicassoHelper.getInstance(context).showNoCover(view);
					} else {
						PicassoHelper.getInstance(context).loadCover(img, view);
					}
				} else { // not epub file
					// Only EPUB files carry a cover, so other local files leave an empty slot.
					view.setVisibility(View.INVISIBLE);
				}
			} else {
				view.setVisibility(View.VISIBLE);
				File imgFile = IOUtils.getCoverFile(context, site, cover, false);
				// A zero-length file counts as missing, so it is shown as "no cover" and fetched
				// again.
				if (imgFile != null && imgFile.exists() && new FileObj(context, imgFile).length() > 0) {
					PicassoHelper.getInstance(context).loadCover(imgFile, view);
				} else {
					PicassoHelper.getInstance(context).showNoCover(view);
					if (getOnFail) {
						// The placeholder is shown immediately. The download only runs when
						// getOnFail is set.
						GetNovelCoverService.start(context, site, novel, cover);
					}
				}
			}
		} else {
			view.setVisibility(View.GONE);
		}
	}
}
