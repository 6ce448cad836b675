/*
 * Holds the views of one novel list row: status icons, a cover image, text labels and an options
 * button. Each field is tied by @Bind to a layout id so the binder can fill it.
 */
package tw.mivetra.easyreader.ui.widget;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;

import tw.mivetra.easyreader.R;

public class NovelViewHolder {

	@Bind(R.id.icon_update)
	public View update;

	@Bind(R.id.icon_read)
	public View readdone;

	@Bind(R.id.icon_subscribe)
	public View subscribed;

	@Bind(R.id.icon_fav)
	public View fav;

	@Bind(R.id.cover)
	public ImageView cover;

	@Bind(R.id.subtitle2)
	public TextView subtitle2;

	@Bind(R.id.title)
	public TextView title;

	@Bind(R.id.subtitle1)
	public TextView subtitle1;

	@Bind(R.id.timestamp)
	public TextView timestamp;

	@Bind(R.id.category)
	public TextView category;

	@Bind(R.id.tag)
	public TextView tag;

	@Bind(R.id.more_options)
	public View more;

}
