/*
 * Loads novel categories, either from a JSON file in the plugin JSON directory or from the
 * subcategories of a given category, and publishes the list and an optional status message through
 * LiveData. `refresh` starts a background load on the IO executor only while no list has been
 * published yet. The background step reads and parses the file. It converts names when the Big5
 * preference is off and drops adult categories when search restriction is on, then always posts
 * both a message (possibly null) and a non-null list. `selectCategory` emits one-shot selection
 * events, and `testCategories` runs click tests off the main thread on the network executor.
 */
package tw.mivetra.easyreader.ui.sites;

import android.app.Application;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import tw.mivetra.chineseutils.LangUtils;
import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.JsonUtils;
import tw.mivetra.easyreader.dao.NovelCategory;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.ui.share.viewmodel.BaseViewModel;
import tw.mivetra.easyreader.util.IOUtils;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.log.AppLogger;
import tw.mivetra.easyreader.viewmodel.SingleLiveEvent;

/**
 * categories loaded from the plugin Json file
 *
 */
public class CategoriesFragVM extends BaseViewModel {

    /**
     * Holds an error or empty-list message, or null when there is nothing to show; it is written
     * with postValue from the background load.
     */
    private final MutableLiveData messageLive = new MutableLiveData(null);

    /**
     * Stays null until the first load posts a list; `refresh` treats a non-null value as "already
     * loaded".
     */
    private final MutableLiveData categoriesLive = new MutableLiveData<List<NovelCategory>>(null);

    private final SingleLiveEvent selectEvent = new SingleLiveEvent<NovelCategory>();

    private final PrefsHelper prefsHelper;

    private final PluginsHelper pluginsHelper;

    public CategoriesFragVM(Application application, PrefsHelper prefsHelper, PluginsHelper pluginsHelper) {
        super(application);
        this.prefsHelper = prefsHelper;
        this.pluginsHelper = pluginsHelper;
    }

    /**
     * Runs on the IO executor. A null `nc` means reading the top-level categories from `fileName`;
     * otherwise the list is `nc`'s subcategories. A status message is posted together with the
     * list in every case.
     */
    private void loadCategories(NovelCategory nc, String fileName) {
        List<NovelCategory> cats = new ArrayList();
        String msg = null;
        if (nc == null) {
            BufferedReader reader = null;
            FileInputStream in = null;
            // Lines are appended without separators, so line breaks are dropped before parsing.
            final StringBuilder json = new StringBuilder();

            try {
                String root = PluginsHelper.getJsonDir(getApplication());

                if (root == null) {
                    msg = getString(R.string.frag_categories_textview_msg_failed_to_find_plugins_db_path);
                } else {
                    File file = new File(root, fileName);

                    if (!file.exists()) {
                        msg = getString(R.string.frag_categories_textview_msg_failed_to_find_json_file);
                    } else {
                        in = new FileInputStream(file);
                        reader = new BufferedReader(new InputStreamReader(in));
                        String line;
                        while ((line = reader.readLine()) != null) {
                            json.append(line);
                        }

                        // A null parse result becomes an empty list, so the check below reports
                        // "no categories" instead of failing.
                        cats = JsonUtils.getCategories(json.toString());
                        if (cats == null) {
                            cats = new ArrayList();
                        }

                        if (cats != null && !cats.isEmpty()) {
                            // Adult categories are kept only when search restriction is off.
                            boolean b18x = !prefsHelper.isSearchRestrict();
                            int i = cats.size();
                            boolean traditional = prefsHelper.isBig5();
                            LangUtils lu = LangUtils.getInstance(getApplication());

                            // Walks backwards so that `remove(i)` never shifts an index not yet
                            // visited; e.g. with 3 items, removing index 2 and then index 0 leaves
                            // the original index 1.
                            for (i = i - 1; i >= 0; --i) {
                                NovelCategory cat = cats.get(i);

                                // When the Big5 preference is off, names are converted with
                                // `convert(..., false)`, including subcategory names when `more`
                                // is set.
                                if (!traditional) {
                                    cat.name = lu.convert(cat.name, false);
                                    if (cat.more) {
                                        for (NovelCategory nc21 : cat.subs) {
                                            nc21.name = lu.convert(nc21.name, false);
                                        }
                                    }
                                }

                                if (cat.adult && !b18x) {
                                    cats.remove(i);
                                }
                            }

                        }
                    }
                }

            } catch (JsonSyntaxException | IOException e) {
                // IOException can only come from reading and JsonSyntaxException from parsing, so
                // `cats` is still the empty list here. A non-null message then keeps the "no
                // categories" text from replacing it.
                msg = e.toString();
            } finally {
                // Either stream may still be null when the directory or file was missing.
                IOUtils.closeInputStream(in);
                IOUtils.closeReader(reader);
            }
        } else {
            // the sub categories of the given category
            if (nc.more) {
                // Subcategories are taken only when `more` is set; otherwise the list stays empty
                // and the "no categories" message follows.
                cats.addAll(nc.subs);
            }
        }

        // The generic empty message is used only when no earlier error message was set.
        if (msg == null && cats.isEmpty()) {
            msg = getString(R.string.frag_categories_textview_msg_no_categories);
        }

        // postValue is required because this runs on the IO thread, not the main thread.
        postMessage(msg);
        categoriesLive.postValue(cats);
    }

    /**
     * runs the click test for each category marked as testing
     */
    private void runTests(List<NovelCategory> categories) {
        // Only categories flagged `testing` are clicked, each by its host, between start and end
        // log markers.
        AppLogger.logInfo("TestClick", "==== test is started ====");
        for (NovelCategory nc : categories) {
            if (nc.testing) {
                pluginsHelper.testClick(nc.host);
            }
        }
        AppLogger.logInfo("TestClick", "==== test is done ====");
    }

    /**
     * Returns without work once a list has been posted. Otherwise it clears the message on the
     * calling thread and loads on the IO executor.
     */
    void refresh(String fileName, NovelCategory nc) {
        if (categoriesLive.getValue() != null) {
            return;
        }
        messageLive.setValue(null);
        NovelApp.getIoExecutor().execute(() -> loadCategories(nc, fileName));
    }

    private void postMessage(String msg) {
        messageLive.postValue(msg);
    }

    public void selectCategory(NovelCategory nc) {
        selectEvent.setValue(nc);
    }

    LiveData<List<NovelCategory>> getCategories() {
        return categoriesLive;
    }

    LiveData<NovelCategory> getSelectEvent() {
        return selectEvent;
    }

    public LiveData getMessage() {
        return messageLive;
    }

    void testCategories(List<NovelCategory> categories) {
        NovelApp.getNetworkExecutor().execute(() -> runTests(categories));
    }
}
