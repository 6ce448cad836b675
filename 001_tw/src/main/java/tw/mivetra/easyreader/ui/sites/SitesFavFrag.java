/*
 * The favourites variant of the site list. Its isFavOnly returns true, so the view model is built
 * for favourite sites only. It adds menu entries for filtering and for opening the full site list,
 * and makes the remove action visible in selection mode. It reloads the list when onSelectionDone
 * reports hasCheckTest, and the confirm result handler registered in bindViewModelEvents completes
 * removals.
 */
package tw.mivetra.easyreader.ui.sites;

import android.content.Intent;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.ui.SearchActivity;
import tw.mivetra.easyreader.util.UiUtils;

public class SitesFavFrag extends SitesBaseFrag {

    @Override
    protected void onSelectionDone(boolean hasCheckTest) {
        super.onSelectionDone(hasCheckTest);

        if(!hasCheckTest) return;

        getViewModel().reload(false);
    }

    @Override
    protected boolean isFavOnly() {
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.main_my_sites, menu);
    }

    @Override
    protected boolean createActionMenu(ActionMode mode, Menu menu) {
        super.createActionMenu(mode, menu);
        // On top of the base action menu, the remove item is made visible here.
        UiUtils.setMenuItemVisible(menu,R.id.menu_remove,true);
        return true;
    }

    @Override
    public void onAddClick(View v) {
        Intent intent = new Intent(v.getContext(), SitesActivity.class);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_filter) {
            // While selection mode is active, the filter item is consumed without opening the
            // search screen.
            if(adapter.isSelectionMode()) return true;
            Intent intent = new Intent(getActivity(),SearchActivity.class);
            intent.putExtra("tw.mivetra.easyreader.EXTRA_SEARCH_TYPE", 7);
            startActivity(intent);
            return true;
        } else if (itemId == R.id.menu_new) {
            Intent intent = new Intent(getContext(), SitesActivity.class);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void bindViewModelEvents(SitesViewModel vm) {
        vm.getPrefsChangedEvent().observe(getViewLifecycleOwner(), changed -> {
			// Any preferences change asks the adapter to refresh its current items; the event's
			// value is not used.
			adapter.refreshItems();
        });

        // confirmed removal of the selected sites
        vm.getConfirmResult().observe(getViewLifecycleOwner(), event -> {
            // Only a confirmed result with request code 13001 removes the selection, passing true
            // where the action menu passes false.
            if(event == null || !event.confirmed) return;
            if(event.requestCode == 13001) {
                getViewModel().removeSelected(true);
            }
        });
    }
}
