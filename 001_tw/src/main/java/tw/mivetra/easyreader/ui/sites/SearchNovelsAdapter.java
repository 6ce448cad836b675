/*
 * Switches the novel list to DiffUtil updates for search results, with a callback that matches
 * items by Novel equality. Group rows count as changed when their child count or expanded flag
 * differs.
 */
package tw.mivetra.easyreader.ui.sites;

import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.DiffUtil;

import java.util.List;

import tw.mivetra.easyreader.dao.Novel;

public class SearchNovelsAdapter extends NovelsAdapter {

    public SearchNovelsAdapter(LifecycleOwner o, BaseNovelsVM vm) {
        super(o, vm);
    }

    @Override
    protected boolean useDiffUtil() {
        return true;
    }

    @Override
    protected DiffUtil.Callback createDiffCallback(final List oldList, final List newList) {
        return new DataDiffCallback(oldList, newList);
    }

    /**
     * Two null entries count as the same item and as unchanged, while one null against a non-null
     * entry counts as different. Item identity is Novel.equals.
     */
    static class DataDiffCallback extends DiffUtil.Callback {

        List newList;
        List oldList;

        DataDiffCallback(List oldList, List newList) {
            this.oldList = oldList;
            this.newList = newList;
        }

        @Override
        public int getOldListSize() {
            return oldList.size();
        }

        @Override
        public int getNewListSize() {
            return newList.size();
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            Novel o1 = (Novel)oldList.get(oldItemPosition);
            Novel o2 = (Novel)newList.get(newItemPosition);
            if (o1 == null && o2 == null) {
                return true;
            } else if (o1 == null || o2 == null) {
                return false;
            }
            return o1.equals(o2);
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            Novel o1 = (Novel) oldList.get(oldItemPosition);
            Novel o2 = (Novel) newList.get(newItemPosition);
            if (o1 == null && o2 == null) {
                return true;
            } else if (o1 == null || o2 == null) {
                return false;
            }

            // Example: a group with 4 novels that goes from collapsed to expanded reports changed
            // contents and is rebound. A non-group row that passes areItemsTheSame is never
            // reported as changed.
            if (o1.isGroup) {
                return o1.novels.size() == o2.novels.size()
                        && o1.expanded == o2.expanded;
            }

            return true;
        }
    }

}
