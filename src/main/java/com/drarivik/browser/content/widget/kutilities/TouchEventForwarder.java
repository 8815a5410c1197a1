package com.drarivik.browser.content.widget.kutilities;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;
import java.util.List;

/**
 * Routes touch events to the nearest of a set of views that are shown, clamping
 * the event location into that view's bounds.
 */
public class TouchEventForwarder {
    private final ViewGroup mSource;
    private final List<View> mTargets;

    /**
     * Builds a forwarder with <b>source</b> that dispatches to <b>targets</b>.
     * @param source The source of the touch events.
     * @param targets The targets for the touch event. Only one will handle the event once it
     * is received.
     */
    public TouchEventForwarder(ViewGroup source, View... targets) {
        mSource = source;
        // Arrays.asList gives a fixed-size list backed by the targets array.
        mTargets = Arrays.asList(targets);
    }

    private static float dxToRect(Rect rect, float x) {
        // Signed offset that moves x onto the nearest edge, or 0 when inside. With left=10,
        // right=50 and x=60 it gives -10.
        return (x < rect.left) ? (rect.left - x) : ((x > rect.right) ? (rect.right - x) : 0);
    }

    private static float dyToRect(Rect rect, float y) {
        return (y < rect.top) ? (rect.top - y) : ((y > rect.bottom) ? (rect.bottom - y) : 0);
    }

    public boolean onTouchEvent(MotionEvent ev) {
        View best = null;
        float bestDistance = 0;
        float bestX = 0;
        float bestY = 0;

        for (View target : mTargets) {
            if (target.isShown()) {
                Rect targetBounds = new Rect(0, 0, target.getWidth(), target.getHeight());
                // Converts the target's bounds into mSource's coordinates, where the event's x and
                // y are compared.
                mSource.offsetDescendantRectToMyCoords(target, targetBounds);
                final float x = ev.getX();
                final float y = ev.getY();
                final float dx = dxToRect(targetBounds, x);
                final float dy = dyToRect(targetBounds, y);
                // Manhattan distance. On a tie the earlier target in the list is kept.
                final float distance = Math.abs(dx) + Math.abs(dy);
                if (best == null || distance < bestDistance) {
                    best = target;
                    bestDistance = distance;
                    // In the target's own coordinates, where it reads the event.
                    bestX = x + dx - targetBounds.left;
                    bestY = y + dy - targetBounds.top;
                }
            }
        }
        if (best == null) {
            return false;
        }
        // The caller's event is changed in place, clamped into the chosen target's bounds and
        // moved into its coordinates.
        ev.setLocation(bestX, bestY);
        return best.onTouchEvent(ev);
    }
}
