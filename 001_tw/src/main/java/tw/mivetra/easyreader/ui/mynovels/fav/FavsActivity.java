/*
 * Hosts FavsFragment for one favourite category, which arrives in the intent as JSON together with
 * an optional search keyword and a search flag. createIntent writes the extras that setupViews and
 * onCreate read back: the title comes from the category name, and the fragment is built from all
 * three extras only when the container is empty. After creation, a view model checks a permission,
 * and the activity closes with a toast if it is refused. Slide animations run on first open and on
 * finish.
 */
package tw.mivetra.easyreader.ui.mynovels.fav;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.data.FavCat;
import tw.mivetra.easyreader.databinding.ActivityFavsBinding;
import tw.mivetra.easyreader.ui.IAdActivityV2;
import tw.mivetra.easyreader.ui.base.BaseViewModelOld;
import tw.mivetra.easyreader.util.UiUtils;
import tw.mivetra.easyreader.viewmodel.ViewModelProviderFactory;

public class FavsActivity extends IAdActivityV2<ActivityFavsBinding> {

    private void onPermissionResult(Boolean allow) {
        // Null means no answer yet and is ignored; only an explicit false ends the activity.
        if (allow != null && !allow) {
            UiUtils.showToast(this, getString(R.string.msg_permission_not_fullfilled));
            finish();
        }
    }

    @Override
    protected void setupViews(Bundle savedInstanceState) {
        Intent i = getIntent();
        String json = i.getStringExtra("tw.mivetra.easyreader.extras.EXTRA_FAV_CAT");
        FavCat cat = FavCat.get(json);

        binding.setTitle(cat.name);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar tbar = getSupportActionBar();
        tbar.v(true);

        FragmentManager fm = getSupportFragmentManager();
        Fragment f;

        f = fm.findFragmentById(R.id.fragment_container);
        // After recreation the FragmentManager restores the existing fragment, so a new one is
        // built, and the enter animation played, only on first creation.
        if (f == null) {
            Intent i = getIntent();
            String json = i.getStringExtra("tw.mivetra.easyreader.extras.EXTRA_FAV_CAT");
            String keyword = i.getStringExtra("tw.mivetra.easyreader.extras.EXTRA_KEYWORD");
            boolean isSearch = i.getBooleanExtra("tw.mivetra.easyreader.extras.EXTRA_IS_SEARCH", false);

            FavCat cat = FavCat.get(json);
            f = FavsFragment.newCatInstance(cat, keyword, isSearch);
            fm.beginTransaction().b(R.id.fragment_container, f).h();

            overridePendingTransition(R.anim.slide_right_to_left, R.anim.fade_out);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The exit animation plays only when the activity is leaving for good, not on ordinary
        // pauses.
        if (isFinishing()) {
            overridePendingTransition(0, R.anim.slide_left_to_right);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        BaseViewModelOld vm = createViewModel(this);

        // The observer is registered before checkPermission is called, so its result reaches
        // onPermissionResult.
        vm.getPermissionEvent().observe(this, (allow) -> {
            onPermissionResult(allow);
        });
        vm.checkPermission();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_favs;
    }

    private FavsActivityViewModel createViewModel(FragmentActivity activity) {
        // A new model is built on every call, but ViewModelProvider returns the instance already
        // stored for this activity when there is one.
        FavsActivityViewModel m = new FavsActivityViewModel(activity);
        return new ViewModelProvider(activity, new ViewModelProviderFactory(m))
                .get(FavsActivityViewModel.class);
    }

    public static Intent createIntent(Context context, FavCat cat,
                                      String keyword, boolean isSearch) {
        Intent i = new Intent(context, FavsActivity.class);
        // The category travels as JSON and is rebuilt with FavCat.get in setupViews and onCreate.
        i.putExtra("tw.mivetra.easyreader.extras.EXTRA_FAV_CAT", cat.toJson());
        i.putExtra("tw.mivetra.easyreader.extras.EXTRA_KEYWORD", keyword);
        i.putExtra("tw.mivetra.easyreader.extras.EXTRA_IS_SEARCH", isSearch);
        return i;
    }
}
