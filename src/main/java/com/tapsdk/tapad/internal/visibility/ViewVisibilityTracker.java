package com.tapsdk.tapad.internal.visibility;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Watches the views added to it within one activity. After each change of the activity's view tree
 * it works out which of them are at least half on screen and hands both groups to the listener.
 */
public class ViewVisibilityTracker<T> {
    private final Map<View, TrackingInfo<T>> trackedViews = new LinkedHashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Rect visibleRect = new Rect();
    private VisibilityListener visibilityListener;
    /**
     * Many changes within one frame lead to one check.
     */
    private boolean checkScheduled = false;
    private final Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            checkScheduled = false;
            checkVisibility();
        }
    };

    public ViewVisibilityTracker(Activity activity) {
        activity.getWindow().getDecorView().getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                scheduleCheck();
                return true;
            }
        });
    }

    public void setVisibilityListener(VisibilityListener visibilityListener) {
        this.visibilityListener = visibilityListener;
    }

    /**
     * Starts tracking view with data. Adding a view again starts a new tracking of it, with a new
     * TrackingInfo.
     */
    public void addView(View view, T data, TrackingPosition position) {
        trackedViews.put(view, new TrackingInfo<>(view, data, position));
        scheduleCheck();
    }

    public void removeView(View view) {
        trackedViews.remove(view);
    }

    private void scheduleCheck() {
        if (checkScheduled) return;
        checkScheduled = true;
        handler.post(checkRunnable);
    }

    private void checkVisibility() {
        if (visibilityListener == null) return;
        Set<TrackingInfo<?>> visible = new HashSet<>();
        Set<TrackingInfo<?>> invisible = new HashSet<>();
        for (TrackingInfo<T> trackingInfo : trackedViews.values()) {
            if (isHalfVisible(trackingInfo.view)) {
                visible.add(trackingInfo);
            } else {
                invisible.add(trackingInfo);
            }
        }
        visibilityListener.onVisibilityChanged(visible, invisible);
    }

    /**
     * True when the view is shown and at least half of its area lies on screen, clipped by its
     * parents.
     */
    private boolean isHalfVisible(View view) {
        if (!view.isShown()) return false;
        long area = (long) view.getWidth() * view.getHeight();
        if (area <= 0 || !view.getGlobalVisibleRect(visibleRect)) return false;
        long visibleArea = (long) visibleRect.width() * visibleRect.height();
        return visibleArea * 2 >= area;
    }

    public interface VisibilityListener {
        void onVisibilityChanged(Set<TrackingInfo<?>> visibleTrackingInfoSet, Set<TrackingInfo<?>> invisibleTrackingInfoSet);
    }

    /**
     * One object per tracked view for as long as it is tracked, so that passes can be compared by
     * identity.
     */
    public static class TrackingInfo<T> {
        public final View view;
        public final T data;
        public final TrackingPosition position;

        TrackingInfo(View view, T data, TrackingPosition position) {
            this.view = view;
            this.data = data;
            this.position = position;
        }
    }

    /**
     * Where a tracked view stands in its list: higher priority first, then by row and column.
     */
    public static class TrackingPosition {
        public final int priority;
        public final int row;
        public final int column;

        public TrackingPosition(int priority, int row, int column) {
            this.priority = priority;
            this.row = row;
            this.column = column;
        }
    }
}
