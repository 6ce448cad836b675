/*
 * Placeholder fragment that only fills its layout with a background colour taken from its
 * arguments, or light grey when none is given.
 */
package tw.mivetra.easyreader.ui;

import android.graphics.Color;
import android.os.Bundle;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.databinding.FragEmptyBinding;
import tw.mivetra.easyreader.ui.share.fragment.SimpleFrag;

public class EmptyFragment extends SimpleFrag<FragEmptyBinding> {

    private String imageBackground = null;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // An optional colour string. When it is absent, onBindingCreated uses light grey.
        imageBackground = requireArguments().getString("tw.mivetra.easyreader.args.IMG_BG");
    }

    @Override
    protected void onBindingCreated(FragEmptyBinding binding) {
        if (imageBackground == null) {
            binding.getRoot().setBackgroundColor(Color.LTGRAY);
        } else {
            // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
            // IllegalArgumentException for any other string, which this method does not catch.
            int bg = Color.parseColor(imageBackground);
            binding.getRoot().setBackgroundColor(bg);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.frag_empty;
    }
}
