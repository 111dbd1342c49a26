package app.control.launcher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Simple horizontal pager for full-size pages.
 * <ul>
 *   <li>Follows the finger: content is laid out at {@code page*width - offset} and a drag
 *       simply changes {@code offset}; on release a {@link Scroller} settles to the nearest
 *       page.</li>
 *   <li>Pages opt into keeping a horizontal gesture for their own content via
 *       {@link PagerPage}; a page that doesn't implement it is treated as fully pageable.
 *       Touches in the left/right 28dp edge zones always belong to the pager.</li>
 * </ul>
 */
public class PagerLayout extends ViewGroup {
    /** Optional page API; pages that implement it can keep gestures for their own content. */
    public interface PagerPage {
        /** True while the horizontal gesture starting at (x,y) belongs to this page's content (e.g. a list). */
        boolean ownsHorizontalGesture(float x, float y);
        /** Fired when the page becomes the visible one. */
        void onPageShown();
        /** Fired when the page stops being the visible one. */
        void onPageHidden();
        /** Stop any work before the page is discarded. */
        void onPageDestroy();
    }

    /**
     * Fired from settle() only when the settled index differs from the previous one.
     */
    public interface Listener {
        void onPageSelected(int index);
    }

    /** Notified when a different page settles. */
    private Listener listener;

    /**
     * Fired after a long-press outside gestures owned by the page while no menu is open.
     * Children get a cancel first so they don't stay in a pressed state.
     */
    private ChromeLongPressListener chromeLongPressListener;

    /** True while the menu is open; set via {@link #setMenuOpen} and when a long-press fires. */
    private boolean menuOpen;

    /** Optional touch handler that receives all input while the menu is open. */
    private MenuTouchHandler menuTouchHandler;

    /**
     * Mirror state for synthesizing a cancel to the pressed child when long-press fires.
     */
    private float lpDownX, lpDownY;
    private long lpDownTime;
    private boolean lpEligible;
    /**
     * Posts to the main looper so fireLongPress runs on the thread that delivers touches.
     */
    private final Handler lpHandler = new Handler(Looper.getMainLooper());
    /**
     * Held in one field because removeCallbacks matches by instance; a fresh method reference each
     * time would never be removed.
     */
    private final Runnable lpFire = this::fireLongPress;

    private final Scroller scroller;
    private final int touchSlop;
    private final int edgePx;
    private final int stripPx;

    /** Notified when an upward swipe starts in the bottom strip. */
    public interface BottomStripListener {
        void onBottomSwipeUp();
    }

    /** Receives the raw long-press point. */
    public interface ChromeLongPressListener {
        void onChromeLongPress(float x, float y);
    }

    /** Consumes touches while the menu is open (the menu owns all input). */
    public interface MenuTouchHandler {
        /**
         * The result is returned from dispatchTouchEvent, so returning false on a down loses the
         * rest of that gesture.
         */
        boolean onMenuTouch(MotionEvent ev);
    }

    private BottomStripListener bottomStripListener;
    private boolean stripDown;          // gesture started in the bottom zone
    private boolean stripFired;  // strip gesture already consumed (cancel sent)
    private float stripDownX, stripDownY;

    private float downX, downY;
    /**
     * Kept within 0..(count-1)*width by setOffset; onLayout turns it into child positions.
     */
    private float offset;
    private float downOffset;
    private boolean dragging;
    private boolean yieldGesture;
    private int current = -1;   // no page settled yet: the first settle always reports
    /**
     * -1 means no settle is pending; otherwise the page to report once the scroller stops or the
     * next layout runs.
     */
    private int pendingPage = -1;

    /**
     * Dimensions are scaled from dp once at construction; a density change needs a new instance.
     */
    public PagerLayout(Context context) {
        super(context);
        scroller = new Scroller(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        edgePx = Ui.dp(context, 28f);
        stripPx = Ui.dp(context, 24f);
    }

    public void setBottomStripListener(BottomStripListener l) { bottomStripListener = l; }

    public void setListener(Listener l) {
        listener = l;
    }

    public void setChromeLongPressListener(ChromeLongPressListener l) {
        chromeLongPressListener = l;
    }

    public void setMenuTouchHandler(MenuTouchHandler h) {
        menuTouchHandler = h;
    }

    public void setMenuOpen(boolean open) {
        menuOpen = open;
        // Closing the menu also drops a long-press still waiting from the current gesture.
        if (!open) lpHandler.removeCallbacks(lpFire);
    }

    public boolean isMenuOpen() {
        return menuOpen;
    }

    /**
     * Sees touches before children can intercept them.
     * While the menu is open all input goes to the menu handler; otherwise an upward swipe
     * from the bottom strip and long-presses outside page-owned gestures are handled here.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (menuOpen) {
            // With no handler every event returns false, so the pager and its children get nothing
            // while the menu is open.
            return menuTouchHandler != null && menuTouchHandler.onMenuTouch(ev);
        }
        // Dragging up from the bottom strip notifies the bottom-strip listener.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The strip is the bottom 24dp; before the first layout the height is 0 and
                // nothing counts as the strip.
                stripDown = getHeight() > 0 && ev.getY() > getHeight() - stripPx;
                stripFired = false;
                stripDownX = ev.getX();
                stripDownY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // After firing, later moves are swallowed so the children, already cancelled, see
                // no more of this gesture.
                if (stripFired) return true; // consume the rest so children stay cancelled
                if (stripDown && bottomStripListener != null) {
                    float up = stripDownY - ev.getY();
                    float horiz = Math.abs(ev.getX() - stripDownX);
                    // Needs more than twice the slop upward and more vertical than sideways
                    // movement, e.g. slop 8: up 20 with horiz 10 fires, up 20 with horiz 25 does
                    // not.
                    if (up > touchSlop * 2 && up > horiz) {
                        stripFired = true;
                        lpHandler.removeCallbacks(lpFire);
                        // The cancel reuses the gesture's down time so children take it as the end
                        // of their current touch.
                        MotionEvent cancel = MotionEvent.obtain(ev.getDownTime(),
                                SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL,
                                stripDownX, stripDownY, 0);
                        // Goes through super so the cancel skips this override's strip and
                        // long-press logic.
                        super.dispatchTouchEvent(cancel);
                        cancel.recycle();
                        bottomStripListener.onBottomSwipeUp();
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The up or cancel ending a fired strip gesture is swallowed too and resets the
                // strip state.
                if (stripFired) {
                    stripFired = false;
                    stripDown = false;
                    lpHandler.removeCallbacks(lpFire);
                    return true;
                }
                stripDown = false;
                break;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lpDownX = ev.getX();
                lpDownY = ev.getY();
                lpDownTime = ev.getDownTime();
                // No long-press where the page owns the gesture; edge zones are always eligible
                // because computeYield returns false there.
                lpEligible = !computeYield(lpDownX, lpDownY);
                lpHandler.removeCallbacks(lpFire);
                // A pending long-press from an earlier gesture is cleared before a new one is
                // posted 450 ms out.
                if (lpEligible) lpHandler.postDelayed(lpFire, 450);
                break;
            case MotionEvent.ACTION_MOVE:
                // Moving beyond the slop on either axis before 450 ms cancels the long-press.
                if (Math.abs(ev.getX() - lpDownX) > touchSlop
                        || Math.abs(ev.getY() - lpDownY) > touchSlop) {
                    lpHandler.removeCallbacks(lpFire);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                lpHandler.removeCallbacks(lpFire);
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private void fireLongPress() {
        // The menu may have opened through setMenuOpen while this was queued.
        if (!lpEligible || menuOpen) return;
        // Set before the cancel goes out, so the rest of this gesture, including its up, reaches
        // the menu handler.
        menuOpen = true; // further input goes to the menu handler
        MotionEvent cancel = MotionEvent.obtain(lpDownTime, SystemClock.uptimeMillis(),
                MotionEvent.ACTION_CANCEL, lpDownX, lpDownY, 0);
        super.dispatchTouchEvent(cancel);
        cancel.recycle();
        if (chromeLongPressListener != null) {
            chromeLongPressListener.onChromeLongPress(lpDownX, lpDownY);
        }
    }

    public int getCurrentPage() {
        return current;
    }

    public void goToPage(int index, boolean animated) {
        int count = getChildCount();
        if (count == 0) return;
        // Out-of-range indexes clamp, e.g. -3 goes to 0 and 9 with 4 pages goes to 3.
        int target = Math.max(0, Math.min(count - 1, index));
        int width = getWidth();
        if (width == 0) {
            // Before the first layout the width is 0, so the page cannot become an offset yet.
            pendingPage = target; // applied in the next layout pass
            return;
        }
        int targetOffset = target * width;
        if (!animated) {
            // Stops a running animation so computeScroll does not move the offset away again.
            scroller.forceFinished(true);
            setOffset(targetOffset);
            settle(target);
        } else if (targetOffset == (int) offset) {
            // Already at the target: no scroller run, no computeScroll,
            // so apply the settle directly instead of deferring it.
            settle(target);
        } else {
            scroller.forceFinished(true);
            // Runs from the truncated current offset to the target over 260 ms; computeScroll
            // drives the frames.
            scroller.startScroll((int) offset, 0, targetOffset - (int) offset, 0, 260);
            // Reported by computeScroll once the scroller finishes.
            pendingPage = target;
            postInvalidateOnAnimation();
        }
    }

    private void settle(int index) {
        // Notifies only when the page actually changes.
        if (index == current) {
            // pendingPage is cleared on both paths so neither onLayout nor computeScroll settles a
            // second time.
            pendingPage = -1;
            return;
        }
        current = index;
        pendingPage = -1;
        if (listener != null) listener.onPageSelected(current);
    }

    private void setOffset(float value) {
        // Largest offset shows the last page, e.g. 3 pages of width 1080 allow 0..2160; with no
        // children the max is 0.
        int max = Math.max(0, (getChildCount() - 1) * getWidth());
        offset = Math.max(0f, Math.min(max, value));
        // Pages are placed in onLayout rather than by scrolling, so each offset change needs a new
        // layout.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Every page is measured to exactly the pager's size.
        int childWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int childHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidth, childHeight);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        // Applies a jump deferred by goToPage; skipped while an animation runs so it does not snap
        // to the end.
        if (pendingPage >= 0 && scroller.isFinished()) {
            offset = pendingPage * width;
            settle(pendingPage);
        } else if (changed && current >= 0 && scroller.isFinished() && !dragging) {
            // A new width (rotation, window resize) keeps the current page aligned.
            offset = current * width;
        }
        for (int i = 0; i < getChildCount(); i++) {
            // Example: width 1080 and offset 540 put page 0 at -540 and page 1 at 540.
            int left = (int) (i * width - offset);
            getChildAt(i).layout(left, 0, left + width, height);
        }
    }

    @Override
    public void computeScroll() {
        // computeScroll runs during drawing; each step re-posts an invalidate to get the next
        // frame.
        if (scroller.computeScrollOffset()) {
            setOffset(scroller.getCurrX());
            postInvalidateOnAnimation();
        } else if (pendingPage >= 0) {
            settle(pendingPage);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new pointer-down stops any running settle animation.
                if (!scroller.isFinished()) scroller.forceFinished(true);
                downX = ev.getX();
                downY = ev.getY();
                // The drag is measured from the offset at touch-down, so a page caught
                // mid-animation continues from there.
                downOffset = offset;
                dragging = false;
                // Decided once per gesture at touch-down; later moves do not ask the page again.
                yieldGesture = computeYield(ev.getX(), ev.getY());
                return false;
            case MotionEvent.ACTION_MOVE:
                if (yieldGesture) return false;
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;
                // Clearly horizontal and big enough -> our drag; everything else flows to children.
                if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy) * 1.4f) {
                    dragging = true;
                    pendingPage = -1;   // a settle cut short by this drag is not applied later
                    // Returning true makes the framework cancel the child and route the rest of
                    // the gesture to onTouchEvent.
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!scroller.isFinished()) scroller.forceFinished(true);
                downX = ev.getX();
                downY = ev.getY();
                downOffset = offset;
                dragging = false;
                yieldGesture = computeYield(ev.getX(), ev.getY());
                // Claims the down when no child did, so the moves of this gesture still arrive
                // here.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (yieldGesture) return true; // the visible page owns this gesture
                float dx = ev.getX() - downX;
                if (dragging || Math.abs(dx) > touchSlop) {
                    dragging = true;              // one-way latch once a horizontal drag is owned
                    pendingPage = -1;             // a settle cut short by this drag is not applied
                    // Dragging right gives a positive dx and a smaller offset, which reveals the
                    // previous page.
                    setOffset(downOffset - dx);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    int width = getWidth();
                    // Without a width there is no page to snap to, so the offset stays where the
                    // drag left it.
                    if (width > 0) {
                        // Snaps to the nearest page, e.g. width 1080: offset 1700 gives 2, offset
                        // 1600 gives 1.
                        int target = Math.round(offset / width);
                        target = Math.max(0, Math.min(getChildCount() - 1, target));
                        pendingPage = target;
                        scroller.startScroll((int) offset, 0, target * width - (int) offset, 0, 240);
                        postInvalidateOnAnimation();
                    }
                }
                dragging = false;
                return true;
            default:
                return true;
        }
    }

    /** Whether a horizontal pager drag should be owned by the visible page, not the pager. */
    private boolean computeYield(float x, float y) {
        int width = getWidth();
        // Before layout the page never keeps the gesture.
        if (width == 0) return false;
        // Edge zones always belong to the pager.
        if (x < edgePx || x > width - edgePx) return false;
        // If current has no child, the null result is not a PagerPage and the pager keeps the
        // gesture.
        View page = getChildAt(current);
        if (page instanceof PagerPage) {
            return ((PagerPage) page).ownsHorizontalGesture(x, y);
        }
        return false;
    }
}
