/*
 * Fills the five view fields of a MyViewHolder from its row view and clears them again on unbind.
 * Each id is looked up with findRequiredView, labelled with its field name for error messages, and
 * then cast to the type of that field.
 */
package tw.mivetra.easyreader.ui.mynovels;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import tw.mivetra.easyreader.R;

public class MyDownloadFragNew$MyViewHolder$$ViewBinder<T extends MyDownloadFragNew.MyViewHolder> implements ButterKnife.ViewBinder<T> {

    @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {

        View view;
        view = finder.findRequiredView(source, R.id.cover, "field 'cover'");
        target.cover = (ImageView) finder.castView(view, R.id.cover, "field 'cover'");

        view = finder.findRequiredView(source, R.id.sitename, "field 'sitename'");
        target.sitename = (TextView) finder.castView(view, R.id.sitename, "field 'sitename'");

        view = finder.findRequiredView(source, R.id.title, "field 'title'");
        target.title = (TextView) finder.castView(view, R.id.title, "field 'title'");

        // The field is named subtitle but is bound to the subtitle1 id, so the two names differ on
        // purpose here.
        view = finder.findRequiredView(source, R.id.subtitle1, "field 'subtitle'");
        target.subtitle = (TextView) finder.castView(view, R.id.subtitle1, "field 'subtitle'");

        view = finder.findRequiredView(source, R.id.more_options, "field 'more'");
        // The more field is declared as a plain View, so the found view is stored without a cast.
        target.more = view;
    }

    @Override public void unbind(T target) {

        target.cover = null;
        target.sitename = null;
        target.title = null;
        target.subtitle = null;
        target.more = null;
    }
}
