/*
 * Lays out the current model's tabs as an overlapping, scrollable stack and drives its animations.
 * Show shrinks the current page into its card while the others fade in. A click either slides a
 * card out to close it or grows it to full screen to select it. Every model event rebuilds all
 * cards from the model. Card positions come only from mScroll and the card size, through cardTop
 * and maxScroll, and every scroll change goes through scrollTo so positions and the thumbnail
 * request list stay in step. Tilt scrolling is allowed only from the end of show until hiding
 * starts.
 */
package com.drarivik.browser.content.widget.multiwindowui.layouts.stack;

import android.content.Context;

import com.drarivik.browser.content.widget.ChromeNotificationCenter;
import com.drarivik.browser.content.widget.kutilities.MathUtils;
import com.drarivik.browser.content.widget.multiwindowui.GLLayoutHost;
import com.drarivik.browser.content.widget.multiwindowui.GLLayoutRenderer;
import com.drarivik.browser.content.widget.multiwindowui.GLTab;
import com.drarivik.browser.content.widget.multiwindowui.GLTabModel;
import com.drarivik.browser.content.widget.multiwindowui.GLTabsLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's tab overview: the current model's tabs as a vertical stack. A card is a GLTab at
 * its normal size drawn at STACK_SCALE; each card starts SPACING of a card's height below the one
 * before, so later cards lie over the lower part of earlier ones.
 */
public class GLTabStackLayout extends GLTabsLayout {
    private static final float STACK_SCALE = 0.8f;
    private static final float SPACING = 0.35f;
    /**
     * Pixels scrolled for one unit of tilt.
     */
    private static final float TILT_SCROLL_SCALE = 1.0f;
    private static final long SHOW_DURATION_MS = 300;
    private static final long SELECT_DURATION_MS = 250;
    private static final long CLOSE_DURATION_MS = 200;

    // The current model's cards in model order; later ones are drawn over earlier ones.
    private final ArrayList<GLTab> mCards = new ArrayList<GLTab>();
    // Cards animating out after a close; drawn until the animation ends.
    private final ArrayList<GLTab> mClosingCards = new ArrayList<GLTab>();
    // The card growing to full screen while the layout hides.
    private GLTab mSelectedCard;
    /**
     * The ids last sent to the thumbnail cache, kept so that an unchanged list is not sent again.
     */
    private List<Integer> mVisibleIds = new ArrayList<Integer>();
    /**
     * Pixels the stack is scrolled up; scrollTo keeps it between 0 and maxScroll.
     */
    private float mScroll;
    // A card's normal size, unscaled.
    private float mCardWidth;
    /**
     * Both sizes are taken from the last card built, so they keep their previous values when the
     * model is empty.
     */
    private float mCardHeight;
    // True from show until the show animation ends; then 13 is broadcast.
    private boolean mShowAnimating;
    // Read on the UI thread through isListeningTiltScroll.
    private volatile boolean mListeningTilt;

    public GLTabStackLayout(Context context, GLLayoutHost host) {
        super(context, host);
    }

    private float cardWidth() {
        return mCardWidth * STACK_SCALE;
    }

    private float cardHeight() {
        return mCardHeight * STACK_SCALE;
    }

    /**
     * The side margin also serves as the top margin of the first card in cardTop, so the stack
     * starts as far from the top as from the sides.
     */
    private float cardLeft() {
        return (mWidth - cardWidth()) / 2;
    }

    /**
     * Example: mWidth 1000 and a 1000 by 1500 card give an 800 by 1200 drawn card, a left of 100
     * and a step of 1200 * 0.35 = 420. With no scroll, card 2 then sits at y 940.
     */
    private float cardTop(int index) {
        return cardLeft() + index * cardHeight() * SPACING - mScroll;
    }

    /**
     * The scroll that shows the last card whole with the same margin below as above the first.
     */
    private float maxScroll() {
        // Example with the numbers above, five cards and a 1600-pixel-high surface: 4 * 420 + 1200
        // + 200 = 3080, so the scroll may reach 1480. A stack shorter than the surface gives 0.
        float stackHeight = (mCards.size() - 1) * cardHeight() * SPACING + cardHeight()
                + 2 * cardLeft();
        return Math.max(0, stackHeight - mHeight);
    }

    private void scrollTo(float scroll) {
        // Every scroll change passes through here, including the one in a rebuild, so the value is
        // clamped and the positions and visible ids follow.
        mScroll = MathUtils.clamp(scroll, 0, maxScroll());
        positionCards();
    }

    private void positionCards() {
        for (int i = 0; i < mCards.size(); i++) {
            GLTab card = mCards.get(i);
            // The selected card is left to its grow animation rather than snapped back into the
            // stack.
            if (card == mSelectedCard) continue;
            card.setScale(STACK_SCALE);
            card.setX(cardLeft());
            card.setY(cardTop(i));
        }
        updateVisibleIds();
        requestRender();
    }

    /**
     * Requests thumbnails for the cards on screen, the one nearest the current tab first.
     */
    private void updateVisibleIds() {
        GLTabModel model = mGLTabModelSelector.getCurrentModel();
        // A model with no current tab reports index -1, which is searched as if it were index 0.
        int current = Math.max(0, model.getCurrentTabIndex());
        List<Integer> ids = new ArrayList<Integer>();
        // Checks indices in widening rings around the current one: with current 2, the order tried
        // is 2, 3, 1, 4, 0 and so on. Cards off screen are skipped.
        for (int distance = 0; distance < mCards.size(); distance++) {
            addIfVisible(ids, current + distance);
            if (distance > 0) addIfVisible(ids, current - distance);
        }
        // The cache is told only when the list actually changes, and a change of order counts.
        if (!ids.equals(mVisibleIds)) {
            mVisibleIds = ids;
            getGLThumbnailCache().updateVisibleIds(ids);
        }
    }

    private void addIfVisible(List<Integer> ids, int index) {
        if (index < 0 || index >= mCards.size()) return;
        float top = cardTop(index);
        // A card counts as visible when any part of it lies between 0 and mHeight.
        if (top < mHeight && top + cardHeight() > 0) ids.add(mCards.get(index).getId());
    }

    /**
     * Builds a card for each tab of the current model, keeping the scroll within the new ends.
     */
    private void rebuildCards() {
        // Every card is rebuilt from scratch, so per-card state is not carried over. Cards still
        // sliding out are held separately in mClosingCards.
        mCards.clear();
        GLTabModel model = mGLTabModelSelector.getCurrentModel();
        for (int i = 0; i < model.getCount(); i++) {
            GLTab card = createGLTabFromTabId(model.getTabId(i), model.isIncognito(), NEED_TITLE,
                    SHOW_CLOSE_BUTTON);
            // Cards take their stack shape (full-card factor 0), with a border and full opacity.
            // The scrollTo at the end places them.
            card.setToFullCard(0.f);
            mCardWidth = card.getCardWidth();
            mCardHeight = card.getCardHeight();
            card.setAlpha(1.f);
            card.setBorderAlpha(1.f);
            card.setDrawBorder(true);
            indicateStallIfNeeded(card);
            mCards.add(card);
        }
        // Re-clamps the old scroll against the new card count, which also positions the new cards.
        scrollTo(mScroll);
    }

    private GLTab findCard(int id) {
        for (GLTab card : mCards) {
            if (card.getId() == id) return card;
        }
        return null;
    }

    @Override
    public void show(boolean animate) {
        super.show(animate);
        mSelectedCard = null;
        mClosingCards.clear();
        mListeningTilt = false;
        // Leftover animations are finished before the cards are rebuilt and new animations are
        // added.
        forceAnimationToFinish();
        rebuildCards();
        // Show starts with the current card at the top. The index is -1 when the model has no
        // current tab.
        int current = scrollToCurrent();

        GLTab currentCard = current >= 0 ? mCards.get(current) : null;
        // Without animation, or with no current card to shrink, tilt scrolling is enabled at once.
        if (!animate || currentCard == null) {
            showDone();
            return;
        }
        // The current page shrinks into its card while the others fade in.
        mShowAnimating = true;
        for (GLTab card : mCards) {
            if (card != currentCard) {
                addToAnimation(card, GLTab.Property.ALPHA, 0.f, 1.f, SHOW_DURATION_MS, 0);
            }
        }
        // The current card moves from full screen at the origin to its stack position, using the
        // scroll that scrollToCurrent just set.
        addToAnimation(currentCard, GLTab.Property.SCALE, 1.f, STACK_SCALE, SHOW_DURATION_MS, 0);
        addToAnimation(currentCard, GLTab.Property.X, 0.f, cardLeft(), SHOW_DURATION_MS, 0);
        addToAnimation(currentCard, GLTab.Property.Y, 0.f, cardTop(current), SHOW_DURATION_MS,
                0);
    }

    /**
     * Puts the current card at the top of the screen as far as the ends allow.
     * @return the current card's index.
     */
    private int scrollToCurrent() {
        int current = mGLTabModelSelector.getCurrentModel().getCurrentTabIndex();
        // Example: current index 3 with a step of 420 asks for a scroll of 1260, which scrollTo
        // clamps to maxScroll.
        scrollTo(Math.max(0, current) * cardHeight() * SPACING);
        return current;
    }

    private void showDone() {
        mShowAnimating = false;
        mListeningTilt = true;
        // 13: tilt scrolling allowed
        ChromeNotificationCenter.broadcastImmediateNotification(13);
    }

    @Override
    protected void onAnimationFinished() {
        // By now closing cards have finished sliding out and the selected card has finished
        // growing. The closing cards are dropped and the selected card is snapped to its full card
        // shape. Show completion is reported here as well.
        mClosingCards.clear();
        if (mSelectedCard != null) mSelectedCard.setToFullCard(1.f);
        if (mShowAnimating) showDone();
    }

    @Override
    public void startHiding(int id) {
        // Tilt is turned off and any pending show completion is cancelled, so showDone cannot run
        // after the hide starts.
        mListeningTilt = false;
        mShowAnimating = false;
        super.startHiding(id);
    }

    @Override
    public boolean isListeningTiltScroll() {
        return mListeningTilt;
    }

    @Override
    public void drag(long time, float x, float y, float dx, float dy) {
        if (isHiding()) return;
        // A finger moving up (dy < 0) brings later cards up.
        scrollTo(mScroll - dy);
    }

    @Override
    public void onTiltScroll(float delta) {
        // Tilt deltas are dropped until showDone has run and again once hiding begins.
        if (!mListeningTilt) return;
        scrollTo(mScroll + delta * TILT_SCROLL_SCALE);
    }

    @Override
    public void click(float x, float y) {
        if (isHiding()) return;
        // Front to back: later cards lie over earlier ones.
        for (int i = mCards.size() - 1; i >= 0; i--) {
            GLTab card = mCards.get(i);
            // updateSnap is called before the bounds are read, the same step drawCard takes before
            // drawing.
            card.updateSnap();
            if (!card.getCardBounds().contains(x, y)) continue;
            // The close button counts only inside the card's bounds, and the first card found,
            // which is the frontmost, takes the click.
            if (card.getCloseButtonBounds().contains(x, y)) {
                closeCard(i);
            } else {
                tabSelecting(card.getId());
            }
            return;
        }
    }

    /**
     * Takes the card out of the stack and the GL model, and closes its tab in the real model.
     */
    private void closeCard(int index) {
        GLTab card = mCards.get(index);
        int id = card.getId();
        int currentId = mGLTabModelSelector.getCurrentTabId();
        int nextId = currentId;
        if (id == currentId) {
            // The card after it becomes current, else the one before, else none.
            int next = index + 1 < mCards.size() ? index + 1 : index - 1;
            nextId = next >= 0 ? mCards.get(next).getId() : -1;
        }
        // Order matters: the GL model closes first, then the close is propagated, and the card is
        // queued for its slide-out before rebuildCards replaces mCards from the updated model.
        mGLTabModelSelector.closeTab(id, nextId);
        propagateTabClosing();
        animateOut(card);
        rebuildCards();
    }

    private void animateOut(GLTab card) {
        mClosingCards.add(card);
        // The card slides right by one surface width from where it stands and fades out. It stays
        // in mClosingCards until onAnimationFinished.
        addToAnimation(card, GLTab.Property.X, card.getX(), card.getX() + mWidth,
                CLOSE_DURATION_MS, 0);
        addToAnimation(card, GLTab.Property.ALPHA, 1.f, 0.f, CLOSE_DURATION_MS, 0);
    }

    @Override
    public void tabSelecting(int id) {
        super.tabSelecting(id);
        // The card is found by the selector's current id after the superclass has handled the
        // selection, not by the id passed in. If no card matches, nothing grows.
        mSelectedCard = findCard(mGLTabModelSelector.getCurrentTabId());
        if (mSelectedCard == null) return;
        // The picked card grows to fill the surface; the frame loop finishes the hide after.
        addToAnimation(mSelectedCard, GLTab.Property.SCALE, STACK_SCALE, 1.f,
                SELECT_DURATION_MS, 0);
        addToAnimation(mSelectedCard, GLTab.Property.X, mSelectedCard.getX(), 0.f,
                SELECT_DURATION_MS, 0);
        addToAnimation(mSelectedCard, GLTab.Property.Y, mSelectedCard.getY(), 0.f,
                SELECT_DURATION_MS, 0);
    }

    @Override
    public void tabClosing(int id) {
        // Looked up before super.tabClosing, while the card is still in mCards.
        GLTab card = findCard(id);
        super.tabClosing(id);
        if (card != null) animateOut(card);
        rebuildCards();
    }

    @Override
    public void tabClosed(int id, int nextId) {
        super.tabClosed(id, nextId);
        rebuildCards();
    }

    @Override
    public void tabCreated(int id, int index, int sourceId, boolean incognito,
            boolean addedInBackground) {
        super.tabCreated(id, index, sourceId, incognito, addedInBackground);
        rebuildCards();
    }

    @Override
    public void tabMoved(int id, int newIndex, boolean incognito) {
        super.tabMoved(id, newIndex, incognito);
        rebuildCards();
    }

    @Override
    public void tabModelSwitched(boolean incognito) {
        super.tabModelSwitched(incognito);
        // A newly selected model starts at the top of its stack.
        mScroll = 0;
        rebuildCards();
    }

    @Override
    protected void notifySizeChanged(int width, int height, int orientation) {
        // With no cards there is nothing to lay out, and show rebuilds the cards anyway.
        if (mCards.isEmpty()) return;
        // The cards are sized to the layout: lay them out afresh, past a show animation whose
        // ends were set for the old size.
        forceAnimationToFinish();
        rebuildCards();
        // A show cut short by a resize is completed at once: the current card is put at the top
        // and tilt scrolling is enabled.
        if (mShowAnimating) {
            scrollToCurrent();
            showDone();
        }
    }

    @Override
    public void cleanupInstanceData() {
        super.cleanupInstanceData();
        mCards.clear();
        mClosingCards.clear();
        mSelectedCard = null;
        // With a fresh empty list, the next non-empty visible list is always sent.
        mVisibleIds = new ArrayList<Integer>();
        mListeningTilt = false;
    }

    @Override
    public void deleteInstanceTexturesAndScheduleReload() {
        super.deleteInstanceTexturesAndScheduleReload();
        for (GLTab card : mCards) deleteGLTabTexturesAndScheduleReload(card);
    }

    private void drawCard(GLLayoutRenderer renderer, GLTab card) {
        card.updateSnap();
        card.updateTexture(getFreezeTextureSource());
        card.draw(renderer, GLTab.RenderMode.ALL);
    }

    @Override
    protected void drawLayout(GLLayoutRenderer renderer) {
        drawBackground(renderer);
        if (renderer == null || renderer.shouldCancelDraw()) return;
        // Back to front, the picked card last so it grows over the others.
        for (GLTab card : mCards) {
            if (card != mSelectedCard) drawCard(renderer, card);
        }
        // Closing cards are drawn over the stack while they slide out.
        for (GLTab card : mClosingCards) drawCard(renderer, card);
        if (mSelectedCard != null) drawCard(renderer, mSelectedCard);
    }
}
