/*
 * Holds an ordered list of Tab objects and the index of the current one (-1 when empty), and
 * shares a ThumbnailCache with the other model. createTab, select, removeTab and moveTab keep that
 * index on the same tab across insertions, moves and removals. Each step broadcasts a numbered
 * notification with a Bundle of ids. An animated close only broadcasts at once; the removal is
 * posted to the main looper, so it runs after main-thread handlers have taken the closing
 * notification.
 */
package com.drarivik.browser.content.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.drarivik.browser.content.widget.multiwindowdata.ThumbnailCache;

import java.util.ArrayList;

/**
 * The ordered tabs of one kind (standard or incognito) and which of them is current. Each change
 * is broadcast to the notification handlers.
 */
public class TabModel {
    /**
     * How a tab came to be opened.
     */
    public enum TabLaunchType {
        FROM_LINK, FROM_LONGPRESS, FROM_MENU, FROM_OVERVIEW
    }

    /**
     * Why a tab became current.
     */
    public enum TabSelectionType {
        FROM_CLOSE, FROM_NEW, FROM_USER
    }

    private final Context mContext;
    private final boolean mIncognito;
    private final ThumbnailCache mThumbnailCache;
    private final ArrayList<Tab> mTabs = new ArrayList<Tab>();
    /**
     * Bound to the main looper, which queues the removals of animated closes.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * -1 exactly while there is no current tab.
     */
    private int mIndex = -1;

    public TabModel(Context context, boolean incognito, ThumbnailCache thumbnailCache) {
        mContext = context;
        mIncognito = incognito;
        mThumbnailCache = thumbnailCache;
    }

    public boolean isIncognito() {
        return mIncognito;
    }

    public ThumbnailCache getThumbnailCache() {
        return mThumbnailCache;
    }

    public int getCount() {
        return mTabs.size();
    }

    public int index() {
        return mIndex;
    }

    /**
     * @return the tab at that position, or null.
     */
    public Tab getTab(int index) {
        return index >= 0 && index < mTabs.size() ? mTabs.get(index) : null;
    }

    public Tab getCurrentTab() {
        return getTab(mIndex);
    }

    public int getTabIndexById(int id) {
        for (int i = 0; i < mTabs.size(); i++) {
            if (mTabs.get(i).getId() == id) return i;
        }
        return -1;
    }

    public Tab getTabById(int id) {
        return getTab(getTabIndexById(id));
    }

    /**
     * Opens a tab on the URL at that position (the end when out of range).
     * @param sourceTab The tab it was opened from, or null.
     * @param willBeSelected Whether the new tab becomes current.
     */
    public Tab createTab(String url, int position, Tab sourceTab, TabLaunchType type,
            boolean willBeSelected, boolean useTextureView) {
        // -1 in the notifications means there is no source tab.
        int sourceId = sourceTab == null ? -1 : sourceTab.getId();
        Bundle creating = new Bundle();
        creating.putInt("sourceTabId", sourceId);
        creating.putString("type", type.name());
        creating.putBoolean("willBeSelected", willBeSelected);
        // Notification 48 goes out before the tab exists, so its bundle carries no tabId.
        ChromeNotificationCenter.broadcastNotification(48, creating);

        Tab tab = new Tab(mContext, url, mIncognito, useTextureView);
        // Clamps to the end: with 3 tabs, position -1 or 7 becomes 3.
        if (position < 0 || position > mTabs.size()) position = mTabs.size();
        mTabs.add(position, tab);
        // Keeps the current tab current: with [A,B,C] and B at index 1, inserting at 1 gives
        // [A,X,B,C], and the index becomes 2.
        if (mIndex >= position) mIndex++;

        Bundle created = new Bundle();
        created.putInt("tabId", tab.getId());
        created.putInt("sourceTabId", sourceId);
        created.putString("type", type.name());
        created.putBoolean("incognito", mIncognito);
        created.putBoolean("willBeSelected", willBeSelected);
        ChromeNotificationCenter.broadcastNotification(2, created);

        // The first tab in an empty model always becomes current, whatever willBeSelected says.
        if (willBeSelected || mIndex == -1) select(position, TabSelectionType.FROM_NEW);
        return tab;
    }

    /**
     * Makes the tab at that position current, as the user's choice.
     */
    public void setIndex(int index) {
        select(index, TabSelectionType.FROM_USER);
    }

    private void select(int index, TabSelectionType type) {
        // Out-of-range indexes are ignored silently. Selecting the index that is already current
        // still broadcasts notification 3.
        if (index < 0 || index >= mTabs.size()) return;
        Tab last = getCurrentTab();
        mIndex = index;
        Bundle data = new Bundle();
        data.putInt("tabId", mTabs.get(index).getId());
        data.putInt("lastId", last == null ? -1 : last.getId());
        data.putString("type", type.name());
        ChromeNotificationCenter.broadcastNotification(3, data);
    }

    public boolean closeTab(Tab tab) {
        return closeTab(tab, false);
    }

    /**
     * Closes the tab; the one after it (else before it) becomes current if it was.
     * @param animate Whether the switcher shows it closing: the tab then stays in the model until
     *                the handlers of the closing notification have run.
     */
    public boolean closeTab(final Tab tab, boolean animate) {
        // A tab that is not in this model returns false, and no notification is sent.
        if (!mTabs.contains(tab)) return false;
        Bundle closing = new Bundle();
        closing.putInt("tabId", tab.getId());
        closing.putBoolean("animate", animate);
        ChromeNotificationCenter.broadcastNotification(36, closing);
        if (animate) {
            // The Runnable joins the main queue behind the closing messages already sent to
            // main-looper handlers.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeTab(tab);
                }
            });
        } else {
            removeTab(tab);
        }
        return true;
    }

    private void removeTab(Tab tab) {
        int index = mTabs.indexOf(tab);
        // A second close of the same tab posts a second removal, which finds nothing here and
        // returns.
        if (index < 0) return;
        Tab current = getCurrentTab();
        mTabs.remove(index);
        tab.destroy();
        // Its thumbnail and file go too; a running close animation keeps the texture it pinned.
        mThumbnailCache.remove(tab.getId());
        if (mTabs.isEmpty()) {
            mIndex = -1;
        } else if (current == tab) {
            // The index is cleared first so that select reports lastId -1 rather than the closed
            // tab. Example: with [A,B,C] and B current, closing B selects index 1, which is C;
            // with C current, min(2, 1) selects B.
            mIndex = -1;
            select(Math.min(index, mTabs.size() - 1), TabSelectionType.FROM_CLOSE);
        } else {
            // The current tab may have shifted down by one; it is found again by identity.
            mIndex = mTabs.indexOf(current);
        }

        Tab next = getCurrentTab();
        Bundle closed = new Bundle();
        closed.putInt("tabId", tab.getId());
        closed.putInt("nextId", next == null ? -1 : next.getId());
        ChromeNotificationCenter.broadcastNotification(5, closed);
    }

    /**
     * Moves the tab with that id to a new position; the current tab stays current.
     */
    public void moveTab(int id, int newIndex) {
        int index = getTabIndexById(id);
        if (index < 0 || newIndex < 0 || newIndex >= mTabs.size() || index == newIndex) return;
        Tab current = getCurrentTab();
        // The tab ends at newIndex in the final list: moving A from 0 to 2 in [A,B,C,D] gives
        // [B,C,A,D].
        mTabs.add(newIndex, mTabs.remove(index));
        mIndex = mTabs.indexOf(current);
        Bundle data = new Bundle();
        data.putInt("tabId", id);
        data.putInt("toPosition", newIndex);
        data.putBoolean("incognito", mIncognito);
        ChromeNotificationCenter.broadcastNotification(4, data);
    }
}
