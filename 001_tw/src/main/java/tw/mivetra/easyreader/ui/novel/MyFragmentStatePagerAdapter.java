/*
 * Pages a ViewPager over a movable window of a data list: pages map to dataList[offset +
 * position], and getCount is one more than windowSize, which expandWindow grows. Fragments that
 * instantiateItem adds and destroyItem removes are batched into one shared transaction, which
 * finishUpdate commits, so the pager's startUpdate, instantiate and destroy, finishUpdate order
 * must hold. A destroyed page leaves its saved instance state at its index, and a later
 * instantiateItem for that index reapplies it. saveState and restoreState carry those states under
 * "states" and live fragments under "f" plus their index.
 */
package tw.mivetra.easyreader.ui.novel;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A fragment state pager adapter that pages through a window of a data list.
 */
public abstract class MyFragmentStatePagerAdapter<T> extends PagerAdapter {

    private final FragmentManager fragmentManager;
    private FragmentTransaction currentTransaction = null;

    /**
     * Index-aligned with page positions; an entry stays null until its page is destroyed, then
     * holds that page's saved state, or null if the fragment was not added.
     */
    private ArrayList<Fragment.SavedState> savedStates = new ArrayList<>();
    /**
     * Index-aligned with page positions; null marks a page that has no live fragment right now.
     */
    private ArrayList<Fragment> fragments = new ArrayList<>();
    private Fragment primaryFragment = null;

    /**
     * When false, instantiateItem never reuses a cached fragment, saveState writes no "states"
     * array, and restoreState removes restored fragments instead of keeping them.
     */
    private boolean keepStates = true;

    private int windowSize;
    private int offset;

    private List<T> dataList;

    public MyFragmentStatePagerAdapter(FragmentManager fm, boolean keepStates) {
        fragmentManager = fm;
        dataList = new ArrayList<>();
        windowSize = 0;
        // The window starts empty, so getCount returns 1, with offset -1 until setOffset moves it.
        offset = -1;
        this.keepStates = keepStates;
    }

    /**
     * Return the Fragment associated with a specified position.
     */
    public abstract Fragment getItem(int position);

    @Override
    public void startUpdate(@NonNull ViewGroup container) {
        // Fragments are added into the container by its id, so a container without an id cannot
        // host them.
        if (container.getId() == View.NO_ID) {
            throw new IllegalStateException("ViewPager with adapter " + this + " requires a view id");
        }
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // Reuse the fragment already instantiated for this position.
        if (keepStates && fragments.size() > position) {
            Fragment f = fragments.get(position);
            if (f != null) {
                return f;
            }
        }

        // The transaction is opened lazily and shared by every add and remove until finishUpdate
        // commits it.
        if (currentTransaction == null) {
            currentTransaction = fragmentManager.beginTransaction();
        }

        Fragment fragment = getItem(position);

        // A state saved when this position was destroyed earlier goes into the new fragment before
        // it is added.
        if (savedStates.size() > position) {
            Fragment.SavedState fss = savedStates.get(position);
            if (fss != null) {
                fragment.setInitialSavedState(fss);
            }
        }
        // Pads with nulls so set(position) stays in range; for example, size 2 and position 4 adds
        // three nulls.
        while (fragments.size() <= position) {
            fragments.add(null);
        }
        // New pages start with menu and user-visible hint off; setPrimaryItem turns them on for
        // the current page only.
        fragment.setMenuVisibility(false);
        fragment.setUserVisibleHint(false);
        fragments.set(position, fragment);
        currentTransaction.add(container.getId(), fragment);

        return fragment;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        Fragment fragment = (Fragment) object;

        if (currentTransaction == null) {
            currentTransaction = fragmentManager.beginTransaction();
        }
        while (savedStates.size() <= position) {
            savedStates.add(null);
        }
        // Only an attached fragment can have its state saved; otherwise null overwrites any older
        // state kept at this index.
        savedStates.set(position, fragment.isAdded() ? fragmentManager.saveFragmentInstanceState(fragment) : null);
        fragments.set(position, null);

        currentTransaction.remove(fragment);
    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        Fragment fragment = (Fragment) object;
        // Flags change only when the primary page changes: the old page is turned off before the
        // new one is turned on.
        if (fragment != primaryFragment) {
            if (primaryFragment != null) {
                primaryFragment.setMenuVisibility(false);
                primaryFragment.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            primaryFragment = fragment;
        }
    }

    @Override
    public void finishUpdate(@NonNull ViewGroup container) {
        if (currentTransaction != null) {
            // Runs the batched adds and removes synchronously; state loss is allowed so a commit
            // after the host saved its state does not throw.
            currentTransaction.commitNowAllowingStateLoss();
            currentTransaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return ((Fragment) object).getView() == view;
    }

    @Override
    public Parcelable saveState() {
        Bundle state = null;
        // Saved states go in first as one array, then each attached fragment under its own key in
        // the same bundle.
        if (keepStates && savedStates.size() > 0) {
            state = new Bundle();
            Fragment.SavedState[] fss = new Fragment.SavedState[savedStates.size()];
            savedStates.toArray(fss);
            state.putParcelableArray("states", fss);
        }
        for (int i = 0; i < fragments.size(); i++) {
            Fragment f = fragments.get(i);
            if (f != null && f.isAdded()) {
                if (state == null) {
                    state = new Bundle();
                }
                // restoreState parses the index back from the characters after "f"; for example,
                // "f3" restores page 3.
                String key = "f" + i;
                fragmentManager.putFragment(state, key, f);
            }
        }
        return state;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        if (state != null) {
            Bundle bundle = (Bundle) state;
            bundle.setClassLoader(loader);
            Parcelable[] fss = bundle.getParcelableArray("states");
            // Both lists are rebuilt from the bundle, so no entries from before the restore
            // survive.
            savedStates.clear();
            fragments.clear();
            if (fss != null) {
                for (int i = 0; i < fss.length; i++) {
                    savedStates.add((Fragment.SavedState) fss[i]);
                }
            }
            Iterator<String> keys = bundle.keySet().iterator();
            FragmentTransaction trans = null;
            while (keys.hasNext()) {
                String key = keys.next();
                // Only fragment keys are handled here; the "states" key does not start with "f"
                // and is skipped.
                if (key.startsWith("f")) {
                    int index = Integer.parseInt(key.substring(1));
                    Fragment f = fragmentManager.getFragment(bundle, key);
                    if (f != null) {
                        // keep restored fragments when states are kept, otherwise drop them
                        if (keepStates) {
                            while (fragments.size() <= index) {
                                fragments.add(null);
                            }
                            f.setMenuVisibility(false);
                            fragments.set(index, f);
                            continue;
                        }
                        if (trans == null) {
                            trans = fragmentManager.beginTransaction();
                        }
                        trans.remove(f);
                    }
                }
            }
            if (trans != null) {
                // Unlike finishUpdate, this removal commits asynchronously.
                trans.commitAllowingStateLoss();
            }
        }
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // notifyDataSetChanged never removes or moves existing pages; only the page count changes.
        return POSITION_UNCHANGED;
    }

    public int getWindowSize() {
        return windowSize;
    }

    public int getOffset() {
        return offset;
    }

    public void setDataList(List<T> dataList) {
        // Resetting the window to 0 leaves a single page while the offset is kept.
        windowSize = 0;
        this.dataList = dataList;
        notifyDataSetChanged();
    }

    protected final List<T> getDataList() {
        return dataList;
    }

    @Override
    public int getCount() {
        // For example, windowSize 3 gives 4 pages: positions 0 through 3 from the offset.
        return windowSize + 1;
    }

    /**
     * tell the adapter to expand the window, bounded by the data list
     *
     * @param positionOffset the number of items to add to the window
     */
    public void expandWindow(int positionOffset) {
        // For example, with size 10, offset 6, window 2 and positionOffset 5: newSize 7 stays within
        // 10, then 6 + 7 > 10 cuts it to 4, giving 5 pages, and the last page's getDataItem
        // returns null.
        int newSize = windowSize + positionOffset;
        if (newSize > dataList.size()) {
            newSize = dataList.size();
        }
        if (offset + newSize > dataList.size()) {
            newSize = dataList.size() - offset;
        }
        windowSize = newSize;
        notifyDataSetChanged();
    }

    public void setOffset(int pos) {
        // Unlike setDataList, this does not notify the pager; a later expandWindow or setDataList
        // call does.
        windowSize = 0;
        offset = pos;
    }

    /**
     * @param position position in the window
     * @return the data wrapped by the window of specified position, or null if out-bound
     */
    public Object getDataItem(int position) {
        // Out-of-range pages yield null; for example, offset 6, size 10 and position 4 gives 10 >=
        // 10, so null.
        if ((offset + position) >= dataList.size() || position < 0) {
            return null;
        }
        return dataList.get(offset + position);
    }
}
