/*
 * Binds an include layout whose ConstraintLayout root holds two IncludeAdsBinding includes, a
 * nav-help include, an op-panel include and a MyViewPager. bind resolves them one by one under the
 * given view, building each nested binding as soon as its view is found. It returns the finished
 * binding, or throws a NullPointerException naming the first ID it could not find.
 */
package tw.mivetra.easyreader.databinding;

import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.ui.widget.MyViewPager;

/**
 * Include layout binding.
 */
public final class IncludeViewpagerWithAdBinding {
    private final ConstraintLayout root;

    /**
     * adsBottom and adsTop share the IncludeAdsBinding type. Each wraps a different include, found
     * under include_ads_bottom and include_ads_top respectively.
     */
    public final IncludeAdsBinding adsBottom;

    public final IncludeAdsBinding adsTop;

    public final IncludeNovelNavHelpBinding novelNavHelp;

    public final IncludeNovelOpPanelBinding novelOpPanel;

    public final MyViewPager viewPager;

    private IncludeViewpagerWithAdBinding(ConstraintLayout root,
            IncludeAdsBinding adsBottom, IncludeAdsBinding adsTop,
            IncludeNovelNavHelpBinding novelNavHelp,
            IncludeNovelOpPanelBinding novelOpPanel, MyViewPager viewPager) {
        this.root = root;
        this.adsBottom = adsBottom;
        this.adsTop = adsTop;
        this.novelNavHelp = novelNavHelp;
        this.novelOpPanel = novelOpPanel;
        this.viewPager = viewPager;
    }

    /**
     * Lookups run in this order: bottom ads, top ads, nav help, op panel, view pager. Each
     * included child is bound right after it is found. Nested bindings for earlier children are
     * therefore built even when a later lookup fails and the method throws.
     */
    public static IncludeViewpagerWithAdBinding bind(View view) {
        int id;
        missingId: {
            View include_ads_bottom;
            include_ads_bottom = view.findViewById(R.id.include_ads_bottom);
            if (include_ads_bottom == null) {
                id = R.id.include_ads_bottom;
                break missingId;
            }
            IncludeAdsBinding binding_include_ads_bottom = IncludeAdsBinding.bind(include_ads_bottom);

            View include_ads_top;
            include_ads_top = view.findViewById(R.id.include_ads_top);
            if (include_ads_top == null) {
                id = R.id.include_ads_top;
                break missingId;
            }
            IncludeAdsBinding binding_include_ads_top = IncludeAdsBinding.bind(include_ads_top);

            View include_novel_nav_help;
            include_novel_nav_help = view.findViewById(R.id.include_novel_nav_help);
            if (include_novel_nav_help == null) {
                id = R.id.include_novel_nav_help;
                break missingId;
            }
            IncludeNovelNavHelpBinding binding_include_novel_nav_help = IncludeNovelNavHelpBinding.bind(include_novel_nav_help);

            View include_novel_op_panel;
            include_novel_op_panel = view.findViewById(R.id.include_novel_op_panel);
            if (include_novel_op_panel == null) {
                id = R.id.include_novel_op_panel;
                break missingId;
            }
            IncludeNovelOpPanelBinding binding_include_novel_op_panel = IncludeNovelOpPanelBinding.bind(include_novel_op_panel);

            MyViewPager viewPager = view.findViewById(R.id.viewpager);
            if (viewPager == null) {
                id = R.id.viewpager;
                break missingId;
            }
            // Arguments follow the constructor's parameter order, bottom ads before top ads, then
            // nav help, op panel and view pager.
            return new IncludeViewpagerWithAdBinding((ConstraintLayout) view, binding_include_ads_bottom, binding_include_ads_top, binding_include_novel_nav_help, binding_include_novel_op_panel, viewPager);
        }
        // id is assigned just before every break, so it names exactly the child whose lookup
        // returned null. The root cast on the success path throws ClassCastException for a
        // non-ConstraintLayout view.
        String missingId = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
