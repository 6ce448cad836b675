/*
 * Binds an include layout whose ConstraintLayout root holds two nested included layouts and a
 * MyViewPager. The static bind method looks up each child by ID under the given view, wraps the
 * two included children in their own binding classes, and returns one instance holding all three.
 * If any lookup returns null it throws instead of returning a partial binding.
 */
package tw.mivetra.easyreader.databinding;

import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.ui.widget.MyViewPager;

/**
 * Include layout binding.
 */
public final class IncludeViewpagerBinding {
    /**
     * Holds the view passed to bind, cast to ConstraintLayout.
     */
    private final ConstraintLayout root;

    public final IncludeNovelNavHelpBinding novelNavHelp;

    public final IncludeNovelOpPanelBinding novelOpPanel;

    public final MyViewPager viewPager;

    private IncludeViewpagerBinding(ConstraintLayout root, IncludeNovelNavHelpBinding novelNavHelp,
            IncludeNovelOpPanelBinding novelOpPanel, MyViewPager viewPager) {
        this.root = root;
        this.novelNavHelp = novelNavHelp;
        this.novelOpPanel = novelOpPanel;
        this.viewPager = viewPager;
    }

    /**
     * Children are checked in a fixed order: nav help, op panel, then view pager. Only the first
     * missing one is reported. For example, if both the op panel and the view pager are absent,
     * the exception names include_novel_op_panel.
     */
    public static IncludeViewpagerBinding bind(View view) {
        int id;
        missingId: {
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
            // The cast throws ClassCastException if the bound view is not a ConstraintLayout.
            return new IncludeViewpagerBinding((ConstraintLayout) view, binding_include_novel_nav_help, binding_include_novel_op_panel, viewPager);
        }
        // Reached only through a break, with id holding the missing child's ID. getResourceName
        // turns it into the full resource name for the message.
        String missingId = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
