/*
 * Chooses and drives the phone layouts: a stack layout for the tab overview, an open-tab layout
 * used to animate tab creation and closing, and a side-swipe layout. In the foreground,
 * onTouchEvent turns pinches into onPinch calls and feeds a GestureDetector whose callbacks
 * forward down, fling, scroll, long press and tap to the active layout. In other states the base
 * class handles the event. Tab-model notifications arrive as Message objects in
 * handleNotificationMessage. It dispatches them to private helpers that cache thumbnails, show a
 * layout with startShowing followed by finalizeShowing, or forward the change to the active
 * layout. A TiltScrollAdapter is paused and resumed under separate Requirement values as focus,
 * visibility, touch and the active layout change.
 */
package com.drarivik.browser.content.widget.multiwindowui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Message;
import android.view.Display;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.WindowManager;

import com.drarivik.browser.content.widget.ChromeNotificationCenter;
import com.drarivik.browser.content.widget.ChromeViewHolder;
import com.drarivik.browser.content.widget.OverviewLayout;
import com.drarivik.browser.content.widget.Tab;
import com.drarivik.browser.content.widget.TabModel.TabLaunchType;
import com.drarivik.browser.content.widget.TabModel.TabSelectionType;
import com.drarivik.browser.content.widget.TabModelSelector;
import com.drarivik.browser.content.widget.multiwindowui.GLLayoutHost;
import com.drarivik.browser.content.widget.multiwindowui.TabTitleBitmapFactory;
import com.drarivik.browser.content.widget.multiwindowui.ThreadCheck;
import com.drarivik.browser.content.widget.multiwindowui.TiltScrollAdapter;
import com.drarivik.browser.content.widget.multiwindowui.TiltScrollAdapter.Requirement;
import com.drarivik.browser.content.widget.multiwindowui.TiltScrollListener;
import com.drarivik.browser.content.widget.multiwindowui.layouts.GLTabOpenLayout;
import com.drarivik.browser.content.widget.multiwindowui.layouts.GLSideSwitchLayout;
import com.drarivik.browser.content.widget.multiwindowui.layouts.stack.GLTabStackLayout;

/**
 * Picks which {@link LayoutAction} to show on phones (e.g. the stack layout).  It shares some common actions among
 * the layouts like models and context changes, and also handles {@link MotionEvent} processing.  Touch events get
 * sent here first and are conditionally forwarded onto the {@link #getActiveLayout()}.
 */
public class LayoutManagerPhone extends LayoutManager implements OverviewLayout, TiltScrollListener {
    /**
     * The only layout whose changes overviewNotify broadcasts, and the one overviewVisible tests
     * for.
     */
    private LayoutAction mStackLayout;
    /**
     * Shown by tabCreating and tabClosing when no layout is visible in the foreground and
     * animations are enabled.
     */
    private LayoutAction mOpenTabLayout;

    /** Whether or not layout animations can be played at this time. */
    private boolean mEnableAnimations = true;

    /**
     * Paused and resumed per Requirement. ENABLED is set by setTiltControlsEnabled; ALLOWED by
     * setTiltControlsAllowed and startHiding; VISIBLE by finalizeShowing and doneHiding; FOCUSED
     * by onHostFocusChanged; NOT_TOUCHED passively around each touch stream.
     */
    private TiltScrollAdapter mTiltScrollAdapter;
    /**
     * Separate factories for normal and incognito titles; both are rebuilt in onContextChanged so
     * they use the new context.
     */
    private TabTitleBitmapFactory mStandardTitleBitmapFactory;
    private TabTitleBitmapFactory mIncognitoTitleBitmapFactory;
    /**
     * Turns single-pointer touch streams into layout calls; onTouchEvent switches long press off
     * while more than one pointer is down.
     */
    private GestureDetector mGesture;

    /**
     * Creates the stack, open-tab and side-swipe layouts, the {@link TiltScrollAdapter}, the title bitmap factories
     * and the gesture detector.
     *
     * @param host The current instance of the {@link LayoutManagerHost}.
     */
    public LayoutManagerPhone(LayoutManagerHost host) {
        super(host);

        Context context = host.getContext();
        GLLayoutHost glLayoutHost = host.getGLLayoutHost();

        // Each layout is wrapped by the host into a LayoutAction, and all of them share one
        // GLLayoutHost.
        mStackLayout = host.createLayoutAction(new GLTabStackLayout(context, glLayoutHost));

        mOpenTabLayout = host.createLayoutAction(new GLTabOpenLayout(context, glLayoutHost));

        // mSideSwipeLayout is not declared here, so this assignment fills the field inherited from
        // LayoutManager.
        mSideSwipeLayout = host.createLayoutAction(new GLSideSwitchLayout(context, glLayoutHost));

        // This object is passed as the TiltScrollListener, so onTiltScroll receives the adapter's
        // tilt values.
        mTiltScrollAdapter = new TiltScrollAdapter(context, this);
        mStandardTitleBitmapFactory = new TabTitleBitmapFactory(context, false);
        mIncognitoTitleBitmapFactory = new TabTitleBitmapFactory(context, true);

        // Every callback does nothing when no layout is active.
        mGesture = new GestureDetector(context, new SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                if (getActiveLayout() != null) {
                    getActiveLayout().onDown(e.getEventTime(), e.getX(), e.getY());
                }
                // Returning true reports the down event as handled.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (getActiveLayout() != null) {
                    // The fling is given e1's position, where the gesture began, together with
                    // e2's time, which is when it ended.
                    getActiveLayout().fling(e2.getEventTime(), e1.getX(), e1.getY(), velocityX, velocityY);
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (getActiveLayout() != null) {
                    getActiveLayout().onLongPress(e.getX(), e.getY());
                }
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (getActiveLayout() != null) {
                    // GestureDetector reports distance as the previous position minus the current
                    // one, so it is negated to get the movement. A finger moving 10 px right gives
                    // distanceX = -10, and the layout drags by +10.
                    getActiveLayout().drag(e2.getEventTime(),
                        e2.getX(), e2.getY(), -distanceX, -distanceY);
                }
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (getActiveLayout() != null) {
                    getActiveLayout().click(e.getX(), e.getY());
                }
                return true;
            }
        });
    }

    @Override
    public void setModelSelector(TabModelSelector selector) {
        super.setModelSelector(selector);
        // Runs after super.setModelSelector, so the stack and open-tab layouts receive the GL
        // model selector and thumbnail cache the base class holds.
        mStackLayout.setModelSelector(mGLModelSelector, mThumbnailCache);
        mOpenTabLayout.setModelSelector(mGLModelSelector, mThumbnailCache);
    }

    @Override
    public boolean shouldCatchTouchEvent() {
        // Touches are caught in every visibility state except HIDDEN.
        return getVisibilityState() != VisibilityState.HIDDEN;
    }

    @Override
    public void setTiltControlsEnabled(boolean enabled) {
        if (enabled) {
            mTiltScrollAdapter.resume(Requirement.ENABLED);
        } else {
            mTiltScrollAdapter.pause(Requirement.ENABLED);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Starts as consumed; only the non-foreground path can report otherwise.
        boolean consumed = true;

        if (getVisibilityState() == VisibilityState.FOREGROUND) {
            if (e.getActionMasked() == MotionEvent.ACTION_UP || e.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                // If we're going to be losing this stream, reset the tilt pause
                // hold.
                mTiltScrollAdapter.passiveResume(Requirement.NOT_TOUCHED);
            } else if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                // A new stream holds tilt off through NOT_TOUCHED until the matching up or cancel
                // resumes it.
                mTiltScrollAdapter.passivePause(Requirement.NOT_TOUCHED);
            }
            // If this is a multi-touch event
            if (e.getPointerCount() > 1) {
                // Only the first two pointers are used. The last argument is true when the event
                // is ACTION_POINTER_DOWN, meaning another finger has just landed.
                LayoutAction activeLayout =  getActiveLayout();
                // Send the pinch event that includes two pressed points
                activeLayout.onPinch(e.getX(0), e.getY(0), e.getX(1), e.getY(1),
                                        e.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN);
                // Turn off the gesture detector so we don't have to watch out
                // for starting down without issuing up and other attempts to
                // detect events that aren't there anymore.
                mGesture.setIsLongpressEnabled(false);
            } else {
                mGesture.setIsLongpressEnabled(true);
            }

            // Pass the event to the gesture detector
            mGesture.onTouchEvent(e);
            // Checked after the detector has seen the event, so the layout's gesture callbacks for
            // this event run before onUpOrCancel.
            if (e.getActionMasked() == MotionEvent.ACTION_UP || e.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                getActiveLayout().onUpOrCancel();
            }
        } else {
            // Outside the foreground the base class decides whether the event is consumed.
            consumed = super.onTouchEvent(e);
        }

        return consumed;
    }

    @Override
    protected void setLayout(LayoutAction layout) {
        // Ordinary layout switches go through the two-argument form with the overview broadcast
        // on.
        setLayout(layout, true);
    }

    /**
     * After the base switch, overviewNotify checks whichever layout is then active and broadcasts
     * type 0 only if it is the stack layout; passing false skips the broadcast.
     */
    protected void setLayout(LayoutAction layout, boolean notifyOverview) {
        super.setLayout(layout);
        if (notifyOverview) {
            overviewNotify(0);
        }
    }

    @Override
    protected void onContextChanged(Context context) {
        super.onContextChanged(context);
        mStandardTitleBitmapFactory = new TabTitleBitmapFactory(context, false);
        mIncognitoTitleBitmapFactory = new TabTitleBitmapFactory(context, true);
    }

    /**
     * Forwards a switch of the current tab model to the active layout.
     * @param incognito whether the incognito model is now current
     */
    private void tabModelSwitched(boolean incognito) {
        if (getActiveLayout() != null) {
            getActiveLayout().tabModelSwitched(incognito);
        }
    }

    private void tabMoved(int tabId, int newIndex, boolean incognito) {
        if (getActiveLayout() != null) {
            getActiveLayout().tabMoved(tabId, newIndex, incognito);
        }
    }

    @Override
    public void hideOverview(boolean animate) {
        // Acts only when a layout is active in the foreground. With animate set, tabSelecting(-1)
        // is sent to the active layout. Without it, hiding starts and completes at once.
        if (getActiveLayout() != null) {
            if (getVisibilityState() == VisibilityState.FOREGROUND) {
                if (animate)
                    getActiveLayout().tabSelecting(-1);
                else {
                    startHiding();
                    doneHiding();
                }
            }
        }
    }

    @Override
    public void showOverview() {
        // Showing the stack layout is finalized immediately, which lets finalizeShowing resume
        // tilt under VISIBLE.
        startShowing(mStackLayout, true);
        finalizeShowing();
    }

    @Override
    public void startHiding() {
        super.startHiding();

        if (mTiltScrollAdapter != null) {
            mTiltScrollAdapter.pause(Requirement.ALLOWED);
        }

        // Broadcasts type 15 only if the stack layout is active.
        overviewNotify(15);
    }

    @Override
    public void doneHiding() {
        mTiltScrollAdapter.pause(Requirement.VISIBLE);
        // Read before super.doneHiding, so the type 1 notification is checked against the layout
        // that was showing when hiding finished.
        LayoutAction activeLayout = getActiveLayout();
        super.doneHiding();
        overviewNotify(activeLayout, 1);
    }

    @Override
    public boolean overviewVisible() {
        // True only while the stack layout is the active layout and the state is FOREGROUND.
        return getVisibilityState() == VisibilityState.FOREGROUND && getActiveLayout() == mStackLayout;
    }

    @Override
    protected void finalizeShowing() {
        super.finalizeShowing();
        // Tilt is resumed under VISIBLE only if a layout ended up visible.
        if (layoutVisible()) {
            mTiltScrollAdapter.resume(Requirement.VISIBLE);
        }
    }

    @Override
    public void onTiltScroll(float tiltValue) {
        // Tilt values are delivered only while a layout is visible.
        if (layoutVisible()) {
            getActiveLayout().onTiltScroll(tiltValue);
        }
    }

    @Override
    protected void handleNotificationMessage(Message msg){
        // Each case reads its fields from msg.getData(), and the cases handled are exactly the ids
        // in NOTIFICATIONS.
        switch (msg.what) {
            case 13:
                // Tilt controls are allowed again only when the stack layout is active.
                if (getActiveLayout() == mStackLayout) {
                    setTiltControlsAllowed(true);
                }
                break;
            case 36:
                // Without the animate flag, nothing is done for this notification.
                if (msg.getData().getBoolean("animate")) {
                    tabClosing(msg.getData().getInt("tabId"));
                }
                break;
            case 2:
                // Enum valueOf throws if type is missing or names no TabLaunchType. When absent,
                // incognito defaults to false and willBeSelected to true.
                TabLaunchType type = TabLaunchType.valueOf(msg.getData().getString("type"));
                int tabId = msg.getData().getInt("tabId");
                int sourceId = msg.getData().getInt("sourceTabId");
                boolean incognito = msg.getData().getBoolean("incognito", false);
                boolean willBeSelected = msg.getData().getBoolean("willBeSelected", true);
                // A long-press tab that will not be selected is added in background mode.
                // Overview, menu, link and selected long-press tabs are added normally. Any other
                // launch type is ignored.
                if (type == TabLaunchType.FROM_LONGPRESS && !willBeSelected) {
                    tabCreated(tabId, sourceId, incognito, true);
                } else if (type == TabLaunchType.FROM_OVERVIEW || type == TabLaunchType.FROM_MENU ||
                        type == TabLaunchType.FROM_LINK || type == TabLaunchType.FROM_LONGPRESS) {
                    tabCreated(tabId, sourceId, incognito, false);
                }
                break;
            case 48:
                type = TabLaunchType.valueOf(msg.getData().getString("type"));
                willBeSelected = msg.getData().getBoolean("willBeSelected", true);
                if (type == TabLaunchType.FROM_LONGPRESS && !willBeSelected
                        || type == TabLaunchType.FROM_OVERVIEW || type == TabLaunchType.FROM_MENU
                        || type == TabLaunchType.FROM_LINK || type == TabLaunchType.FROM_LONGPRESS) {
                    // Runs for any long-press, overview, menu or link launch, and passes only the
                    // source tab id.
                    tabCreating(msg.getData().getInt("sourceTabId"));
                }
                break;
            case 3:
                String selectionType = msg.getData().getString("type");
                int id = msg.getData().getInt("tabId");
                TabSelectionType tabSelectionType = TabSelectionType.valueOf(selectionType);
                // Selections caused by closing a tab or by creating one are not forwarded to the
                // layout.
                if (tabSelectionType == TabSelectionType.FROM_CLOSE || tabSelectionType == TabSelectionType.FROM_NEW)
                    break;
                tabSelected(id);
                break;
            case 5:
                // A nextId of -1 means no tab is left; tabClosed treats that case specially.
                tabClosed(msg.getData().getInt("tabId"), msg.getData().getInt("nextId"));
                break;
            case 43:
                incognito = msg.getData().getBoolean("incognito");
                closeAllTabsRequest(incognito);
                break;
            case 12:
                incognito = msg.getData().getBoolean("incognito");
                tabModelSwitched(incognito);
                break;
            case 4:
                tabId = msg.getData().getInt("tabId");
                int toPosition = msg.getData().getInt("toPosition");
                boolean movedIncognito = msg.getData().getBoolean("incognito");
                tabMoved(tabId, toPosition, movedIncognito);
                break;
        }
    }

    /**
     * Ids returned by getNotificationsToRegisterFor; each one has a case in
     * handleNotificationMessage.
     */
    private static final int[] NOTIFICATIONS = new int[] {
            13,
            48,
            2,
            3,
            36,
            5,
            43,
            12,
            4
    };

    @Override
    protected int[] getNotificationsToRegisterFor() {
        return NOTIFICATIONS;
    }

    private void tabSelected(int id) {
        if (getActiveLayout() != null) {
            getActiveLayout().tabSelected(id);
        }
    }

    private void tabCreated(int id, int sourceId, boolean incognito,
                            boolean tabAddedInBackgroundMode) {
        if (layoutVisible()) {
            // The index is looked up in the model matching the incognito flag. It is used both for
            // the layout call and to fetch the Tab that receives focus.
            int currentModelIndex = mModelSelector.getModel(incognito).getTabIndexById(id);
            getActiveLayout().tabCreated(id, currentModelIndex, sourceId, incognito,
                    tabAddedInBackgroundMode);
            // Focus moves to the new tab's view only when the tab was not added in background
            // mode.
            if (!tabAddedInBackgroundMode) {
                Tab tab = mModelSelector.getModel(incognito).getTab(currentModelIndex);
                if (tab != null && tab.getView() != null) {
                    tab.getView().requestFocus();
                }
            }
        }
    }

    private void tabCreating(int sourceId) {
        // The host is invalidated first when it is a GLUIFunctorView.
        if (mHost instanceof GLUIFunctorView) {
            ((GLUIFunctorView) mHost).internalInvalidate();
        }
        // Cache the source tab's thumbnail before the new tab appears.
        Tab sourceTab = getTabById(sourceId);
        if (sourceTab != null) {
            mThumbnailCache.cacheTabThumbnail(sourceTab);
        }
        // If a layout is in the foreground, it handles the creation itself. If not, and animations
        // are enabled, the open-tab layout is shown, told about the creation and finalized. With
        // animations disabled, only the thumbnail is cached.
        if (layoutVisible() && getVisibilityState() == VisibilityState.FOREGROUND) {
            getActiveLayout().tabCreating(sourceId);
        } else if (mEnableAnimations) {
            startShowing(mOpenTabLayout, false);
            getActiveLayout().tabCreating(sourceId);
            finalizeShowing();
        }
    }

    private void overviewNotify(int type) {
        overviewNotify(getActiveLayout(), type);
    }

    /**
     * Sends a broadcast notification for the overview.
     * @param layout the layout that initiated the notification
     * @param type the type of notification to send.
     */
    private void overviewNotify(LayoutAction layout, int type) {
        // Only notifications coming from the stack layout are broadcast; for other layouts,
        // including null, nothing is sent.
        if (layout == mStackLayout) {
            ChromeNotificationCenter.broadcastImmediateNotification(type);
        }
    }


    private void closeAllTabsRequest(final boolean incognito) {
        // The visible layout handles close-all itself only if handleCloseAll returns true. In
        // every other case all tabs of the chosen model are closed directly in the GL models.
        if (layoutVisible() && getActiveLayout().handleCloseAll()) {
            getActiveLayout().tabsAllClosing(incognito);
        } else {
            // Hidden, the GL models may be stale: refresh them as startShowing does.
            if (!layoutVisible()) mGLModelSelector.init();
            // The GL models are the GL thread's; propagateTabClosing asserts it runs there.
            mHost.executeOnGLThread(new Runnable() {
                @Override
                public void run() {
                    // Closing comes before propagateTabClosing, so the propagation sees the tabs
                    // that were just closed.
                    mGLModelSelector.closeAllTabs(incognito);
                    mGLModelSelector.propagateTabClosing(mThumbnailCache);
                }
            });
        }
    }

    private void tabClosing(int id) {
        Tab tab = getTabById(id);
        if (tab != null) {
            // The thumbnail is cached and its texture pinned before any closing animation starts.
            // If the id matches no tab, nothing happens.
            mThumbnailCache.cacheTabThumbnail(tab);
            mThumbnailCache.pinTexture(id);

            if (layoutVisible() && getVisibilityState() == VisibilityState.FOREGROUND) {
                getActiveLayout().tabClosing(id);
            } else if (mEnableAnimations) {
                startShowing(mOpenTabLayout, false);
                getActiveLayout().tabClosing(id);
                finalizeShowing();
            }
        }
    }

    private void tabClosed(int id, int nextId) {
        // Example: tabClosed(5, -1) after the last tab closes sets allClosed, while tabClosed(5,
        // 8) means tab 8 is now current.
        boolean allClosed = nextId == -1;
        if (layoutVisible()) {
            // Switch to the stack layout once the last tab has been closed.
            if (getActiveLayout() != mStackLayout && allClosed) {
                setNextLayout(mStackLayout);
            }

            // Runs after any setNextLayout call, so the active layout still gets the close event.
            getActiveLayout().tabClosed(id, nextId);

            // If this is not the last tab in the model, give the new current tab focus.
            Tab currentTab = getTabById(nextId);
            // Focus is given only when the next tab exists and has a view.
            if (currentTab != null && currentTab.getView() != null) {
                currentTab.getView().requestFocus();
            }
        } else {
            // While hidden, only closing the last tab brings up the stack layout, and only if
            // animations are enabled.
            if (allClosed && mEnableAnimations) {
                startShowing(mStackLayout, true);
                finalizeShowing();
            }
        }
    }

    @Override
    public Bitmap getTitleBitmap(Tab tab) {
        // The factory is chosen by the tab's incognito flag and builds the bitmap from the tab's
        // title and favicon.
        assert ThreadCheck.ui() : "UI thread expected";
        TabTitleBitmapFactory factory = tab.isIncognito()
                ? mIncognitoTitleBitmapFactory : mStandardTitleBitmapFactory;
        return factory.create(mHost.getContext(), tab.getTitle(), tab.getFavicon());
    }

    public void setTiltControlsAllowed(boolean state) {
        if (state) {
            // ALLOWED is also paused by startHiding and turned back on by notification 13 while
            // the stack layout is active.
            mTiltScrollAdapter.resume(Requirement.ALLOWED);
        } else {
            mTiltScrollAdapter.pause(Requirement.ALLOWED);
        }
    }

    @Override
    public void setChromeViewHolder(ChromeViewHolder chromeView) {
    }

    /**
     * Cleans up the instance data of the open-tab and stack layouts.  Must run on the GL thread.
     */
    @Override
    public void cleanupLayout() {
        super.cleanupLayout();
        assert ThreadCheck.gl() : "GL thread expected";
        // Cleans the instance data of both layouts returned by getLayoutToRender after the base
        // cleanup.
        mOpenTabLayout.getLayoutToRender().cleanupInstanceData();
        mStackLayout.getLayoutToRender().cleanupInstanceData();
    }

    /**
     * Erases all internal textures associated with the {@link LayoutManager} and schedules them for reload.
     */
    @Override
    public void deleteAllTexturesAndScheduleReload() {
        assert ThreadCheck.gl() : "GL thread expected";
        super.deleteAllTexturesAndScheduleReload();
        // The base textures are dropped first, then each layout's own instance textures.
        mStackLayout.deleteInstanceTexturesAndScheduleReload();
        mOpenTabLayout.deleteInstanceTexturesAndScheduleReload();
    }

    @Override
    public void onHostFocusChanged(boolean gained) {
        super.onHostFocusChanged(gained);
        if (gained) {
            // FOCUSED follows the host's focus, after the base class has handled the change.
            mTiltScrollAdapter.resume(Requirement.FOCUSED);
        } else {
            mTiltScrollAdapter.pause(Requirement.FOCUSED);
        }
    }

    @Override
    public boolean isListening() {
        // Tilt is wanted only while a layout is visible and that layout reports it listens for
        // tilt scrolling.
        return layoutVisible() && getActiveLayout().isListeningTiltScroll();
    }

    /**
     * Returns Surface.ROTATION_0 when the context, window manager or default display is
     * unavailable.
     */
    private int getRotation() {
        Context context = mHost.getContext();
        if (context != null) {
            WindowManager winMgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (winMgr != null) {
                Display display = winMgr.getDefaultDisplay();
                if (display != null) {
                    return display.getRotation();
                }
            }
        }
        return Surface.ROTATION_0;
    }

    @Override
    public void sizeChanged(int width, int height) {
        super.sizeChanged(width, height);
        // Rotation is read again on every size change and passed to the tilt adapter.
        mTiltScrollAdapter.onRotationChange(getRotation());
    }

    @Override
    public void setEnableAnimations(boolean enable) {
        // When false, tabCreating, tabClosing and tabClosed no longer show a layout while none is
        // visible in the foreground.
        mEnableAnimations = enable;
    }

    public LayoutAction getStackLayout() {
        return mStackLayout;
    }
}
