/*
 * Hosts a single PluginsUpdateFrag, copying the update JSON from the launch intent's extra into
 * the fragment's arguments, from which the fragment builds its view model.
 */
package tw.mivetra.easyreader.ui;

import android.os.Bundle;

import androidx.databinding.ViewDataBinding;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.databinding.ActivityPluginsupdateBinding;
import tw.mivetra.easyreader.databinding.FragmentPluginsupdateBinding;
import tw.mivetra.easyreader.ui.share.activity.SimpleActivity;
import tw.mivetra.easyreader.ui.share.fragment.BaseFrag;
import tw.mivetra.easyreader.ui.share.viewmodel.BaseViewModel;

/**
 * Opened from the plug-in update notification and the plug-in settings with the update JSON in
 * the PLUGINS_UPDATE extra; its fragment shows the update and applies it.
 */
public class PluginsUpdateActivity extends SimpleActivity<ActivityPluginsupdateBinding> {

    public static final String EXTRA_PLUGINS_UPDATE = "tw.mivetra.easyreader.PLUGINS_UPDATE";

    @Override
    protected int getLayoutId() {
        return R.layout.activity_pluginsupdate;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The fragment is built only on first creation; after recreation the restored fragment
        // keeps its arguments.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putString(EXTRA_PLUGINS_UPDATE, getIntent().getStringExtra(EXTRA_PLUGINS_UPDATE));
            PluginsUpdateFrag frag = new PluginsUpdateFrag();
            frag.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, frag).commit();
        }
    }

    public static class PluginsUpdateFrag extends BaseFrag<PluginsUpdateFragVM, FragmentPluginsupdateBinding> {

        @Override
        protected BaseViewModel createViewModel() {
            // The JSON is null when the intent had no such extra; the view model then shows the
            // failure message and never enables the update.
            return new PluginsUpdateFragVM(requireActivity().getApplication(),
                    requireArguments().getString(EXTRA_PLUGINS_UPDATE));
        }

        @Override
        protected int getLayoutId() {
            return R.layout.fragment_pluginsupdate;
        }

        @Override
        protected void onBindingCreated(FragmentPluginsupdateBinding binding) {
            binding.setViewModel(getViewModel());
        }
    }
}
