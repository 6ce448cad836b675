/*
 * Holds the state of one level of a site's category tree: the title and subtitle texts, plus two
 * events, one for drilling into a subcategory and one for opening a leaf category. onLoad fills
 * the texts. selectCategory decides which event a clicked category goes to, building its path
 * name, url and host from the current parent category.
 */
package tw.mivetra.easyreader.ui.sites;

import android.content.Context;
import android.text.TextUtils;

import androidx.lifecycle.MutableLiveData;

import tw.mivetra.easyreader.dao.NovelCategory;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.ui.base.BaseViewModel;
import tw.mivetra.easyreader.viewmodel.SingleLiveEvent;

public class CategoriesViewModel extends BaseViewModel {

    private String siteKey;
    private NovelCategory category;
    private SingleLiveEvent<NovelCategory> subCategoryEvent = new SingleLiveEvent<>();
    private SingleLiveEvent<NovelCategory> selectedCategoryEvent = new SingleLiveEvent<>();

    private MutableLiveData<String> siteName = new MutableLiveData<>();
    private MutableLiveData<String> subtitle = new MutableLiveData<>();

    public CategoriesViewModel(Context context, String siteKey, String siteName, NovelCategory category) {
        super(context);
        this.siteKey = siteKey;
        this.category = category;
    }

    /**
     * At the top level the site name is the title and there is no subtitle. Inside a category, the
     * category name is the title and the site name becomes the subtitle.
     */
    @Override
    public void onLoad() {

        String siteName = PluginsHelper.getInstance(getContext()).getNovelSiteName(siteKey);

        if (category == null) {
            this.siteName.setValue(siteName);
            subtitle.setValue(null);
        } else {
            this.siteName.setValue(category.name);
            subtitle.setValue(siteName);
        }
    }

    public SingleLiveEvent<NovelCategory> getSelectedCategory() {
        return selectedCategoryEvent;
    }

    public SingleLiveEvent<NovelCategory> getSubCategory() {
        return subCategoryEvent;
    }

    /**
     * A category with more opens a deeper level, and its catName grows into a path. "Fantasy" at
     * the top stays "Fantasy", and under a parent with catName "Novels" it becomes
     * "Novels/Fantasy". The clicked object itself is changed.
     */
    public void selectCategory(NovelCategory category) {

        if (category.more) {
            if (this.category == null) {
                category.catName = category.name;
            } else {
                category.catName = this.category.catName + "/" + category.name;
            }
            subCategoryEvent.setValue(category);
        } else {
            // At the top level the clicked item itself is used; under a parent with a host a new
            // object with the joined url is used. Otherwise a new object is built, and catId falls
            // back to the parent's.
            if (this.category == null || !TextUtils.isEmpty(this.category.host)) {
                // Under a parent with a host, the new object keeps only the child's own name as
                // catName, e.g. "Fantasy". Its url joins parent and child, e.g. "/list" + "?p=2"
                // gives "/list?p=2". Under a parent without a host, catName is the joined path
                // instead.
                category.catName = category.name;
                if (this.category != null) {
                    NovelCategory sub = new NovelCategory();
                    sub.name = category.name;
                    sub.url = this.category.url + category.url;
                    sub.catName = category.catName;
                    sub.catId = category.catId;
                    category = sub;
                }
            } else {
                NovelCategory sub = new NovelCategory();
                sub.name = category.name;
                sub.url = this.category.url + category.url;
                sub.catName = this.category.catName + "/" + category.name;
                sub.catId = category.catId == null ? this.category.catId :
                        category.catId;

                category = sub;
            }

            // For "18x" the host comes from the parent, so a top-level leaf has none and the
            // method returns with no event. Any other site uses siteKey as the host.
            if (siteKey.equalsIgnoreCase("18x")) {
                if (this.category != null) {
                    category.host = this.category.host;
                }
            } else {
                category.host = siteKey;
            }

            // no host to open the category with
            if (category.host == null) {
                return;
            }

            selectedCategoryEvent.setValue(category);
        }
    }
}
