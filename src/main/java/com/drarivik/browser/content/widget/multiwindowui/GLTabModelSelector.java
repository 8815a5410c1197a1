package com.drarivik.browser.content.widget.multiwindowui;

import android.os.Handler;

import com.drarivik.browser.content.widget.Tab;
import com.drarivik.browser.content.widget.TabModel;
import com.drarivik.browser.content.widget.TabModelSelector;
import com.drarivik.browser.content.widget.multiwindowdata.GLThumbnailCache;
import com.drarivik.browser.content.widget.multiwindowdata.ThumbnailCache;

import java.util.ArrayList;

/**
 * A model for multiple TabLists that keeps track of which TabList is current.
 * This class queues work back on the UI thread when it needs to touch the real object.
 */
public class GLTabModelSelector {
    private static final boolean assertionsOff = !GLTabModelSelector.class.desiredAssertionStatus();
    protected static final String TAG = GLTabModelSelector.class.getSimpleName();

    /**
     * Index 0 holds the standard tabs and index 1 the incognito tabs; mCurrentTabModelIndex
     * selects one.
     */
    private final GLTabModel[] mGLTabModels = new GLTabModel[2];
    private final TabModelSelector mModelSelector;
    private final Handler mHandler;
    private int mCurrentTabModelIndex;

    /**
     * Built on the GL thread from a snapshot of the GL-side state, then run on the UI thread to
     * apply it to the TabModelSelector. Later GL-side changes do not reach a pending run.
     */
    public class PropagateRunnable implements Runnable {
        private final int mCurrentTabId;
        private final int mCurrentTabIndex;
        private final ArrayList<Integer> mRemovedIdsIncognito;
        private final ArrayList<Integer> mRemovedIdsStandard;
        private final boolean mIsIncognitoSelected;
        private GLThumbnailCache mGLThumbnailCache;

        /**
         * Ids no longer in the model are skipped, so an id already closed elsewhere is ignored.
         */
        private void removeIdsFromModel(ArrayList<Integer> ids, boolean incognito) {
            if (!assertionsOff && ids == null) {
                throw new AssertionError();
            }

            TabModel model = mModelSelector.getModel(incognito);
            int size = ids.size();
            for (int i = 0; i < size; i++) {
                Tab tab = model.getTabById(ids.get(i));
                if (tab != null)
                    model.closeTab(tab);
            }
        }

        public PropagateRunnable(GLThumbnailCache cache, boolean isIncognitoSelected,
                                 int currentTabId, int currentTabIndex,
                                 ArrayList<Integer> removedIdsStandard,
                                 ArrayList<Integer> removedIdsIncognito) {
            mIsIncognitoSelected = isIncognitoSelected;
            mCurrentTabId = currentTabId;
            mCurrentTabIndex = currentTabIndex;
            mRemovedIdsStandard = removedIdsStandard;
            mRemovedIdsIncognito = removedIdsIncognito;
            // Runs in the constructor, hence on the GL thread that creates the runnable.
            prePropagateAction(cache);
        }

        private void prePropagateAction(GLThumbnailCache cache) {
            if (!assertionsOff && !ThreadCheck.gl()) {
                throw new AssertionError("GL thread expected");
            }

            // SurfaceTextures are detached only when there is a current tab; the cache is kept so
            // the UI side can re-attach them.
            if (mCurrentTabId != -1) {
                // detach SurfaceTextures
                cache.detachAllSurfaceTexturesFromGL(mCurrentTabId);
                mGLThumbnailCache = cache;
            }
        }

        /**
         * Every propagate step calls this, but clearing the cache means only the first step
         * re-attaches.
         */
        private void preRunAction() {
            if (!assertionsOff && !ThreadCheck.ui()) {
                throw new AssertionError("UI thread expected");
            }

            if (mGLThumbnailCache != null) {
                // re-attach SurfaceTextures
                ((ThumbnailCache) mGLThumbnailCache).tryAttachSurfaceTexturesToUI();
                mGLThumbnailCache = null;
            }
        }

        protected void propagateCurrentModel() {
            preRunAction();
            mModelSelector.selectModel(mIsIncognitoSelected);
        }

        protected void propagateCurrentTab() {
            preRunAction();

            int currTabId = mCurrentTabId;
            final TabModel tabModel = mModelSelector.getModel(mIsIncognitoSelected);
            if (tabModel != null) {
                // Nothing changes when the UI model already has this tab current.
                if (tabModel.getCurrentTab() == null
                        || currTabId != tabModel.getCurrentTab().getId()) {
                    int currTabIndex = mCurrentTabIndex;
                    // With no GL-side index and no UI-side current tab, the last tab is chosen,
                    // e.g. count 5 gives index 4; count 0 selects nothing.
                    if (currTabIndex == -1 && tabModel.getCurrentTab() == null) {
                        final int count = tabModel.getCount();
                        currTabIndex = count == 0 ? -1 : count - 1;
                    }

                    // The GL-side index is applied directly, so both models must order their tabs
                    // the same way.
                    if (currTabIndex != -1) {
                        tabModel.setIndex(currTabIndex);
                        Tab currTab = tabModel.getTab(tabModel.index());
                        // Focus is requested only once the tab has a view.
                        if (currTab != null && currTab.getView() != null) {
                            currTab.requestFocus(false);
                        }
                    }
                }
            }
        }

        protected void propagateTabClosing() {
            preRunAction();

            // Either list is null when that model had no removals.
            if (mRemovedIdsStandard != null) {
                removeIdsFromModel(mRemovedIdsStandard, false);
            }

            if (mRemovedIdsIncognito != null) {
                removeIdsFromModel(mRemovedIdsIncognito, true);
            }
        }

        @Override
        public void run() {
            if (!assertionsOff && !ThreadCheck.ui()) {
                throw new AssertionError("UI thread expected");
            }

            // The model and its current tab are set before any tabs are closed.
            propagateCurrentModel();
            propagateCurrentTab();
            propagateTabClosing();
        }
    }

    private class PropagateModelRunnable extends PropagateRunnable {
        public PropagateModelRunnable(GLThumbnailCache cache, boolean isIncognitoSelected) {
            // Tab id -1 means nothing is detached, so there is nothing to re-attach.
            super(cache, isIncognitoSelected, -1, -1, null, null);
        }

        @Override
        public void run() {
            if (!assertionsOff && !ThreadCheck.ui()) {
                throw new AssertionError("UI thread expected");
            }
            super.propagateCurrentModel();
        }
    }

    private class PropagateCurrentTabRunnable extends PropagateRunnable {
        public PropagateCurrentTabRunnable(GLThumbnailCache cache,
                                           boolean isIncognitoSelected, int currentTabId,
                                           int currentTabIndex) {
            super(cache, isIncognitoSelected, currentTabId, currentTabIndex, null, null);
        }

        @Override
        public void run() {
            if (!assertionsOff && !ThreadCheck.ui()) {
                throw new AssertionError("UI thread expected");
            }
            super.propagateCurrentTab();
        }
    }

    private class PropagateTabClosingRunnable extends PropagateRunnable {
        public PropagateTabClosingRunnable(GLThumbnailCache cache,
                                           ArrayList<Integer> removedIdsStandard,
                                           ArrayList<Integer> removedIdsIncognito) {
            // propagateTabClosing reads neither the incognito flag nor the tab id, and -1 skips
            // the SurfaceTexture detach.
            super(cache, false, -1, -1, removedIdsStandard, removedIdsIncognito);
        }

        @Override
        public void run() {
            if (!assertionsOff && !ThreadCheck.ui()) {
                throw new AssertionError("UI thread expected");
            }
            super.propagateTabClosing();
        }
    }

    /**
     * Creates an instance of the GLTabModel with the specified TabList for both regular and
     * incognito tabs.
     * @param modelSelector The TabModelSelector interface to pull information from.
     */
    public GLTabModelSelector(TabModelSelector modelSelector) {
        if (!assertionsOff && !ThreadCheck.ui()) {
            throw new AssertionError("UI thread expected");
        }

        // The no-argument Handler binds to this thread's looper, which is the UI thread checked
        // above.
        mHandler = new Handler();
        mModelSelector = modelSelector;
        mGLTabModels[0] = new GLTabModel();
        mGLTabModels[1] = new GLTabModel();
        init();
    }

    /**
     * Closes all tabs in the specified model.
     * @param incognito Whether or not incognito tabs should be closed.
     */
    public void closeAllTabs(boolean incognito) {
        // Ids are only recorded here; the real tabs close once propagateTabClosing posts them.
        getGLTabModel(incognito).removeAllTabs();
    }

    /**
     * Closes a Tab in the current model.  If the current model does not contain the specified Tab
     * then the other model is checked.
     * @param tabId The id of the Tab to close.
     * @param currentTabId The id of the Tab to make current afterwards.
     */
    public void closeTab(int tabId, int currentTabId) {
        // The other model is tried only if the id was not found in the current one.
        if (!mGLTabModels[mCurrentTabModelIndex].removeTabById(tabId, currentTabId)) {
            mGLTabModels[1 - mCurrentTabModelIndex].removeTabById(tabId, currentTabId);
        }
    }

    /**
     * Adds a tab to the regular or incognito GLTabModel.
     */
    public void createTab(int tabId, int index, boolean incognito, boolean setAsCurrent) {
        getGLTabModel(incognito).addTab(tabId, index, setAsCurrent);
    }

    /**
     * @return The GLTabModel associated with the current TabModel.
     */
    public GLTabModel getCurrentModel() {
        return mGLTabModels[mCurrentTabModelIndex];
    }

    /**
     * @return The model index for the GLTabModel associated with the current TabModel.
     */
    public int getCurrentModelIndex() {
        return mCurrentTabModelIndex;
    }

    /**
     * @return The Tab id of the current Tab used by the current GLTabModel.
     */
    public int getCurrentTabId() {
        return mGLTabModels[mCurrentTabModelIndex].getCurrentTabId();
    }

    public GLTabModel getGLTabModel(int modelIndex) {
        // Only 0 and 1 are valid.
        if (!assertionsOff && (modelIndex >= 2 || modelIndex < 0)) {
            throw new AssertionError();
        }
        return mGLTabModels[modelIndex];
    }

    public GLTabModel getGLTabModel(boolean incognito) {
        return mGLTabModels[incognito ? 1 : 0];
    }

    /**
     * Returns the corresponding GLTabModel for a given tab id.
     *
     * @param tabId The id of the tab whose model we are interested in
     * @return corresponding GLTabModel for a given tab id or null if tab is not
     *         found.
     */
    public GLTabModel getModelFromTabId(int tabId) {
        if (mGLTabModels[mCurrentTabModelIndex].contains(tabId)) {
            return mGLTabModels[mCurrentTabModelIndex];
        } else if (mGLTabModels[1 - mCurrentTabModelIndex].contains(tabId)) {
            return mGLTabModels[1 - mCurrentTabModelIndex];
        }
        return null;
    }

    /**
     * Creates a PropagateRunnable to be passed to GLTabModelSelector.propagate* methods.
     * This method should be accessed from the GL thread.
     * @return a PropagateRunnable to be passed to GLTabModelSelector.propagate* methods.
     */
    public PropagateRunnable getPropagateRunnable(GLThumbnailCache cache) {
        // Flushes both removal lists, so a later propagateTabClosing will not close these ids
        // again.
        return new PropagateRunnable(cache, isIncognitoSelected(),
                                     getCurrentModel().getCurrentTabId(),
                                     getCurrentModel().getCurrentTabIndex(),
                                     mGLTabModels[0].flushRemovedIds(),
                                     mGLTabModels[1].flushRemovedIds());
    }

    public int getTabId(int index) {
        return mGLTabModels[mCurrentTabModelIndex].getTabId(index);
    }

    public int getTabId(int index, boolean incognito) {
        return getGLTabModel(incognito).getTabId(index);
    }

    /**
     * Initializes the selected model index and both GLTabModels from the TabModelSelector.
     */
    public void init() {
        if (!assertionsOff && !ThreadCheck.ui()) {
            throw new AssertionError("UI thread expected");
        }

        // Used as is to index mGLTabModels, so it must be 0 or 1.
        mCurrentTabModelIndex = mModelSelector.getCurrentModelIndex();
        mGLTabModels[0].init(mModelSelector.getModel(false));
        mGLTabModels[1].init(mModelSelector.getModel(true));
    }

    /**
     * @return Whether or not the currently selected model is the incognito model.
     */
    public boolean isIncognitoSelected() {
        return mCurrentTabModelIndex == 1;
    }

    /**
     * Moves a tab in the list.
     * @param id The id of the Tab to move.
     * @param newIndex The new index of the Tab.
     * @param incognito Whether or not the Tab is in the incognito Model.
     */
    public void moveTab(int id, int newIndex, boolean incognito) {
        getGLTabModel(incognito).moveTab(id, newIndex);
    }

    /**
     * Posts a PropagateRunnable to the UI thread to propagate the current tab changes to TabModels.
     * This method should be accessed from the GL thread.
     */
    public void propagateCurrentTab(GLThumbnailCache cache) {
        if (!assertionsOff && !ThreadCheck.gl()) {
            throw new AssertionError("GL thread expected");
        }
        // Current id and index are read now on the GL thread; the UI thread applies these values
        // even if the GL model changes before the post runs.
        mHandler.post(new PropagateCurrentTabRunnable(
                cache, isIncognitoSelected(), getCurrentModel().getCurrentTabId(),
                getCurrentModel().getCurrentTabIndex()));
    }

    /**
     * Posts a PropagateRunnable to the UI thread to propagate the current model changes to the
     * TabModelSelector.
     * This method should be accessed from the GL thread.
     */
    public void propagateModel(GLThumbnailCache cache) {
        if (!assertionsOff && !ThreadCheck.gl()) {
            throw new AssertionError("GL thread expected");
        }
        mHandler.post(new PropagateModelRunnable(cache, isIncognitoSelected()));
    }

    /**
     * Posts a PropagateRunnable to the UI thread to close the removed Tabs.
     * This method should be accessed from the GL thread.
     */
    public void propagateTabClosing(GLThumbnailCache cache) {
        if (!assertionsOff && !ThreadCheck.gl()) {
            throw new AssertionError("GL thread expected");
        }

        ArrayList<Integer> removedIdsStandard = mGLTabModels[0].flushRemovedIds();
        ArrayList<Integer> removedIdsIncognito = mGLTabModels[1].flushRemovedIds();
        // When neither model had removals nothing is posted and nothing is detached.
        if (removedIdsStandard != null || removedIdsIncognito != null) {
            mHandler.post(new PropagateTabClosingRunnable(cache, removedIdsStandard,
                                                          removedIdsIncognito));
        }
    }

    /**
     * Sets the TabModel for the selector to use.
     * @param incognito Whether or not to set the selected tab model to the incognito tab model.
     */
    public void selectModel(boolean incognito) {
        // Only the GL-side state changes; propagateModel carries it to the UI.
        mCurrentTabModelIndex = incognito ? 1 : 0;
    }

    /**
     * Sets the current tab in the current model.  If the current model does not contain the Tab
     * then the other model is checked.  If the model does change then the selected model is
     * changed to reflect this.
     * @param tabId The id of the Tab to make the current Tab.
     * @return      The Tab id of the current Tab.
     */
    public int setCurrentTabId(int tabId) {
        // -1 leaves the selection unchanged.
        if (tabId == -1) return getCurrentTabId();

        // If neither model holds the id, the selection stays and the previous current id is
        // returned.
        if (!mGLTabModels[mCurrentTabModelIndex].setCurrentTabId(tabId)) {
            int otherModelIndex = 1 - mCurrentTabModelIndex;
            if (mGLTabModels[otherModelIndex].setCurrentTabId(tabId)) {
                mCurrentTabModelIndex = otherModelIndex;
            }
        }
        return getCurrentTabId();
    }
}
