package com.drarivik.browser.content.widget;

/**
 * A layout that can display an overview switcher.
 */
public interface OverviewLayout {
    /**
     * Kinds of overview animation a layout may be asked to run.
     */
    public enum OverviewAnimationType {
        ENTER_STACK,
        NEW_TAB_OPENED,
        TAB_FOCUSED,
        VIEW_MORE,
        REACH_TOP,
        DISCARD,
        UNDISCARD,
        START_PINCH,
        FULL_ROLL,
        NONE
    }

    /**
     * Whether the overview panel is currently visible.
     */
    public boolean overviewVisible();

    /**
     * Called to tell the layout to show the overview panel.
     */
    public void showOverview();

    /**
     * Called to tell the layout to hide the overview panel.
     * @param animate Whether to animate the hiding.
     */
    public void hideOverview(boolean animate);

    /**
     * Updates the layout with the holder its views are bound through.
     * @param chromeViewHolder The holder to use.
     */
    public void setChromeViewHolder(ChromeViewHolder chromeViewHolder);

    /**
     * @param modelSelector TabModelSelector instance used to model and observe the changes in the
     *                      tab list.
     */
    public void setModelSelector(TabModelSelector modelSelector);

    /**
     * If the layout supports tilt controls, set the enabled state.
     * @param enabled Whether or not tilt controls should be enabled.
     */
    public void setTiltControlsEnabled(boolean enabled);

    /**
     * Called to turn on/off animations throughout the scene.
     * @param useAnimations Whether or not to use Android Animations for the scene.
     */
    public void setEnableAnimations(boolean useAnimations);
}
