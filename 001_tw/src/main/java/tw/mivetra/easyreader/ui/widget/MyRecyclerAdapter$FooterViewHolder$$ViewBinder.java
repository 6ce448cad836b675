/*
 * Fills the four view fields of a FooterViewHolder from its layout by id using ButterKnife's
 * Finder, and sets them all back to null in unbind.
 */
package tw.mivetra.easyreader.ui.widget;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import tw.mivetra.easyreader.R;

public class MyRecyclerAdapter$FooterViewHolder$$ViewBinder<T extends MyRecyclerAdapter.FooterViewHolder>
	implements ButterKnife.ViewBinder<T> {

	@Override
	public void bind(ButterKnife.Finder finder, T target, Object source) {
		View view;
		// The description string passed to findRequiredView names the target field. Only errmsg
		// goes through castView, because msg is declared as a TextView.
		view = (View) finder.findRequiredView(source, R.id.progress, "field 'progress'");
		target.progress = view;
		view = (View) finder.findRequiredView(source, R.id.retry_panel, "field 'retryPanel'");
		target.retryPanel = view;
		view = (View) finder.findRequiredView(source, R.id.errmsg, "field 'msg'");
		target.msg = (TextView) finder.castView(view, R.id.errmsg, "field 'msg'");
		view = (View) finder.findRequiredView(source, R.id.button, "field 'btn'");
		target.btn = view;
	}

	@Override
	public void unbind(T target) {
		target.progress = null;
		target.retryPanel = null;
		target.msg = null;
		target.btn = null;
	}

}
