package com.drarivik.browser.content.widget.multiwindowui;

import com.drarivik.browser.content.widget.Tab;
import com.drarivik.browser.content.widget.TabModel;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A class that represents a model of the tab ids of a TabModel.
 */
public class GLTabModel {
    private static final boolean assertionsOff = !GLTabModel.class.desiredAssertionStatus();

    /**
     * Ids removed since the last flushRemovedIds call, in removal order; null when there are none.
     */
    private ArrayList<Integer> mRemovedIds;

    /**
     * Tab ids in display order; addTab keeps them unique. init must run before any other call.
     */
    private int[] mTabIds;
    private boolean mIsIncognito;
    private int mCurrentTabId;
    /**
     * Kept equal to the index of mCurrentTabId in mTabIds; both are -1 when no tab is current.
     */
    private int mCurrentTabIndex;

    /**
     * Returns a new array one shorter, e.g. removeAt({4, 7, 9}, 1) gives {4, 9}. The index must be
     * in range.
     */
    private static int[] removeAt(int[] old, int index) {
        if (!assertionsOff && index < 0) {
            throw new AssertionError();
        }

        if (!assertionsOff && index >= old.length) {
            throw new AssertionError();
        }


        int[] ret = new int[old.length - 1];
        for (int i = 0; i < index; i++) {
            ret[i] = old[i];
        }

        for (int i = index; i < ret.length; i++) {
            ret[i] = old[i + 1];
        }

        return ret;
    }

    /**
     * Removes the tab at the given index and updates the current tab.
     * @param index The index of the tab to remove.
     * @param currentTabId The id of the tab to make current, if it is still in the model.
     * @return True if there was a tab to remove.
     */
    private boolean removeTabByIndex(int index, int currentTabId) {
        if (index == -1 || index < 0 || index >= mTabIds.length) return false;

        // Record the removal so that we can destroy the actual objects later when on the UI
        // thread.
        if (mRemovedIds == null) {
            mRemovedIds = new ArrayList<Integer>();
        }
        mRemovedIds.add(mTabIds[index]);

        mTabIds = removeAt(mTabIds, index);
        // Looked up after the removal so the index is valid in the shorter array.
        int tabIndex = getTabIndex(currentTabId);
        if (tabIndex != -1) {
            mCurrentTabIndex = tabIndex;
            mCurrentTabId = currentTabId;
        } else if (mCurrentTabIndex == index) {
            if (mTabIds.length > 0) {
                mCurrentTabIndex = 0;
                mCurrentTabId = mTabIds[0];
            } else {
                mCurrentTabIndex = -1;
                mCurrentTabId = -1;
            }
        } else if (mCurrentTabIndex > index) {
            mCurrentTabIndex--;
            if (!assertionsOff && mCurrentTabId != mTabIds[mCurrentTabIndex]) {
                throw new AssertionError();
            }
        }

        return true;
    }

    /**
     * Adds a Tab to the model.
     * @param tabId The id of the Tab to add
     * @param position The position in the TabList to add the Tab to.
     * @param setAsCurrent Set this as the new current tab.
     */
    public void addTab(int tabId, int position, boolean setAsCurrent) {
        // An existing id is not added twice; it is only moved and optionally made current.
        int currentIndex = getTabIndex(tabId);
        if (currentIndex == -1) {
            // New ids are appended first and then moved; an out-of-range position leaves them at
            // the end.
            mTabIds = Arrays.copyOf(mTabIds, mTabIds.length + 1);
            currentIndex = mTabIds.length - 1;
            mTabIds[currentIndex] = tabId;
        }

        if (setAsCurrent) {
            mCurrentTabId = tabId;
            mCurrentTabIndex = currentIndex;
        }

        // moveTab recomputes the current index by id, so setting it before the move stays
        // consistent.
        moveTab(tabId, position);
    }


    /**
     * @param tabId The id of the Tab to look for.
     * @return      Whether or not the GLTabModel contains a particular tab.
     */
    public boolean contains(int tabId) {
        return getTabIndex(tabId) != -1;
    }

    /**
     * @return A list of Tab ids to be destroyed on the UI thread, or null if no Tabs
     *         were removed.
     */
    public ArrayList<Integer> flushRemovedIds() {
        // Hands over the list and starts afresh, so each removal is reported once.
        ArrayList<Integer> removedIds = mRemovedIds;
        mRemovedIds = null;
        return removedIds;
    }

    /**
     * @return The current number of Tabs in the model.
     */
    public int getCount() {
        return mTabIds.length;
    }

    /**
     * @return The Tab id of the current Tab for this model.
     */
    public int getCurrentTabId() {
        return mCurrentTabId;
    }

    /**
     * @return The current index.
     */
    public int getCurrentTabIndex() {
        return mCurrentTabIndex;
    }

    /**
     * @param index The index to look up.
     * @return The id of the tab at a particular index.
     */
    public int getTabId(int index) {
        if (index < 0 || index >= mTabIds.length) return -1;
        return mTabIds[index];
    }

    /**
     * @param tabId The id of the Tab to find the index of.
     * @return The index of the tab.
     */
    public int getTabIndex(int tabId) {
        // -1 is the no-tab marker and never matches.
        if (tabId == -1) return -1;
        for (int i = 0; i < mTabIds.length; i++) {
            if (tabId == mTabIds[i]) return i;
        }
        return -1;
    }

    /**
     * Initializes the model based on the passed in TabModel.
     * @param tabs The TabModel to pull the tabs and the current tab from.
     */
    public void init(TabModel tabs) {
        mIsIncognito = tabs.isIncognito();
        final int tabCount = tabs.getCount();
        mTabIds = new int[tabCount];
        for (int i = 0; i < tabCount; i++) {
            final Tab tab = tabs.getTab(i);
            mTabIds[i] = tab.getId();
        }

        final Tab currTab = tabs.getCurrentTab();
        mCurrentTabId = currTab != null ? currTab.getId() : -1;
        // Taken from the TabModel's own index, not searched in mTabIds.
        mCurrentTabIndex = currTab != null ? tabs.index() : -1;
    }

    /**
     * @return          Whether or not this GLTabModel is for incognito Tabs.
     */
    public boolean isIncognito() {
        return mIsIncognito;
    }

    /**
     * Moves a tab in the list.
     * @param tabId The Tab id of the tab to move.
     * @param dst The destination index. moveTab is a noop if this is out of range
     */
    public void moveTab(int tabId, int dst) {
        if (dst < 0 || dst >= mTabIds.length) return;

        int src = getTabIndex(tabId);
        if (src == -1 || src == dst) return;

        if (src < dst) {
            // Shifts the tabs between src and dst one step toward src, e.g. moving index 0 to 2 in
            // {4, 7, 9} gives {7, 9, 4}.
            for (int i = src; i < dst; i++) mTabIds[i] = mTabIds[i + 1];
        } else {
            for (int i = src; i > dst; i--) mTabIds[i] = mTabIds[i - 1];
        }
        mTabIds[dst] = tabId;
        // Any move can shift the current tab, so its index is looked up again by id.
        mCurrentTabIndex = getTabIndex(mCurrentTabId);
    }

    /**
     * Removes all tabs from the model.
     */
    public void removeAllTabs() {
        if (mRemovedIds == null) {
            // Ids from earlier removals that were not flushed yet are kept.
            mRemovedIds = new ArrayList<Integer>(mTabIds.length);
        }

        for (int i = 0; i < mTabIds.length; i++) {
            mRemovedIds.add(mTabIds[i]);
        }
        mCurrentTabIndex = -1;
        mCurrentTabId = -1;
        mTabIds = new int[0];
    }


    /**
     * Removes a tab from the model.
     * @param tabId The Tab id of the tab  to remove.
     * @return True if there was a tab to remove.
     */
    public boolean removeTabById(int tabId, int currentTabId) {
        return removeTabByIndex(getTabIndex(tabId), currentTabId);
    }

    /**
     * Sets the current Tab for this model.
     * @param tabId The id of the tab to set as the current tab.
     * @return true if the model contains the tab, false otherwise.
     */
    public boolean setCurrentTabId(int tabId) {
        int currentTabIndex = getTabIndex(tabId);
        if (currentTabIndex != -1) {
            mCurrentTabId = tabId;
            mCurrentTabIndex = currentTabIndex;
            return true;
        }

        return false;
    }

    /**
     * Sets the current Tab index for this model.
     * @param index The index of the tab to set as the current tab.
     * @return true if index is in range, false otherwise.
     */
    public boolean setCurrentTabIndex(int index) {
        if (index >= 0 && index < getCount()) {
            mCurrentTabIndex = index;
            mCurrentTabId = getTabId(index);
            return true;
        }

        return false;
    }
}
