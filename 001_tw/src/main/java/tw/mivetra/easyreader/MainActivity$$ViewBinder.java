/*
 * Looks up MainActivity's drawer, its two navigation views and its tool-button views by resource
 * id, then stores each one in the matching field. The base binder runs first, so inherited fields
 * are bound before these. The drawer and the navigation views are cast to their declared types
 * through the finder. The plain View fields take the found view directly. Unbind calls the base
 * unbind and then releases the same fields.
 */
package tw.mivetra.easyreader;

import android.view.View;

import butterknife.ButterKnife;

public class MainActivity$$ViewBinder<T extends tw.mivetra.easyreader.MainActivity> extends tw.mivetra.easyreader.ui.BaseActivity$$ViewBinder<T> {
  /**
   * findRequiredView fails for any id missing from source, so the layout must contain every listed
   * id; the quoted string names the field in that error.
   */
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);
    View view;
    view = finder.findRequiredView(source, R.id.drawer_layout, "field 'mDrawer'");
    target.mDrawer = finder.castView(view, R.id.drawer_layout, "field 'mDrawer'");
    view = finder.findRequiredView(source, R.id.nav_view, "field 'mNavView'");
    target.mNavView = finder.castView(view, R.id.nav_view, "field 'mNavView'");
    view = finder.findRequiredView(source, R.id.nav_view_footer, "field 'mNavViewFooter'");
    target.mNavViewFooter = finder.castView(view, R.id.nav_view_footer, "field 'mNavViewFooter'");
    view = finder.findRequiredView(source, R.id.tool_btn_container, "field 'mToolBtns'");
    target.mToolBtns = view;
    view = finder.findRequiredView(source, R.id.tool_btn_recent, "field 'mToolRecent'");
    target.mToolRecent = view;
    view = finder.findRequiredView(source, R.id.tool_btn_novels, "field 'mToolNovels'");
    target.mToolNovels = view;
    view = finder.findRequiredView(source, R.id.tool_btn_mysites, "field 'mToolMySites'");
    target.mToolMySites = view;
    view = finder.findRequiredView(source, R.id.tool_btn_dl_mgr, "field 'mToolDLMgr'");
    target.mToolDLMgr = view;
    view = finder.findRequiredView(source, R.id.tool_btn_more, "field 'mToolMore'");
    target.mToolMore = view;
  }

  /**
   * Once these fields are null, the null checks in MainActivity's setupToolButtons and
   * clearToolSelection skip the buttons.
   */
  @Override public void unbind(T target) {
    super.unbind(target);
    target.mDrawer = null;
    target.mNavView = null;
    target.mNavViewFooter = null;
    target.mToolBtns = null;
    target.mToolRecent = null;
    target.mToolNovels = null;
    target.mToolMySites = null;
    target.mToolDLMgr = null;
    target.mToolMore = null;
  }
}
