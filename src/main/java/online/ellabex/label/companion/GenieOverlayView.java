/*
 * Shows a draggable floating ball and an expandable action menu as two separate overlay windows,
 * and keeps them in step through a small state machine. Ball touches drive dragging, snapping to
 * the nearest side edge and toggling the menu, and each open, close, press and dismiss step runs
 * as an animator. A menu press is stored as a snapshot of the action and of the task shown at
 * press time. The owner's onAction fires only after the release and dismiss animations, and only
 * if that snapshot still matches. attachAtSavedPosition must run before the windows appear; the
 * ball position is saved per orientation in SharedPreferences.
 */
package online.ellabex.label.companion;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * Receives raw touch callbacks from the ball and menu touch views and forwards only confirmed
 * outcomes to its own Listener.
 */
final class GenieOverlayView implements GenieBallView.Listener, GenieMenuTouchView.Listener {
    /**
     * onAction receives the action stored in the press snapshot, which was taken from
     * visual.actionAt at press start, not the button position.
     */
    interface Listener {
        void onAction(int index);
        void onPriceConfirmed(String value);
        void onPriceCancelled();
    }
    private static final long OPEN_DURATION_MS = 200, CLOSE_DURATION_MS = 200;
    /**
     * OPENING and CLOSING run the genie animation and ACTION_DISMISSING runs the post-action fade;
     * onBallTouch ignores the ball in all three.
     */
    private enum State { CLOSED, OPENING, OPEN, CLOSING, ACTION_DISMISSING }

    private final WindowManager windows;
    private final SharedPreferences positions;
    private final int screenWidth, screenHeight;
    private final Listener listener;
    /**
     * Both interpolators delegate to static GenieGeometry functions through method references:
     * cubic for open, close and press, snap for the edge snap.
     */
    private final TimeInterpolator cubic = GenieGeometry::cubicEaseInOut, snap = GenieGeometry::snapEase;
    /**
     * All sizes are in pixels, converted from dp with the display density in the constructor.
     */
    private final float density, ballSize, ballPadding, edgeMargin, edgeGap, menuWidth, maxMenuHeight, menuOffset;
    /**
     * Recomputed by syncMenuMetrics whenever the shown task changes, and always bounded by
     * maxMenuHeight.
     */
    private float menuHeight;
    private final GenieVisualOverlayView visual;
    private final GenieBallView ball;
    private final GenieMenuTouchView menuTouch;
    private final FrameLayout menuSurface;
    private final WindowManager.LayoutParams ballParams, menuParams;
    private TaskItem shownTask;
    /**
     * Null whenever no press is tracked; isCurrentPress compares it by instance, so a newer press
     * invalidates older release callbacks.
     */
    private GenieActionPressSnapshot activePress;
    private State state = State.CLOSED;
    /**
     * attached guards every WindowManager call; snapping blocks ball touches while the edge snap
     * runs.
     */
    private boolean attached, dragging, moved, snapping;
    /**
     * ballX and ballY are the top-left of the ball itself in screen pixels, without the window
     * padding; the down and dragStart values anchor the current drag.
     */
    private float ballX, ballY, downRawX, downRawY, dragStartX, dragStartY;
    /**
     * Each field holds the latest instance so cancelAll can stop it, and end callbacks compare
     * against these fields to ignore superseded animators.
     */
    private ValueAnimator genieAnimator, iconAnimator, pressAnimator, actionAnimator, snapAnimator;

    GenieOverlayView(Context context, WindowManager windows, SharedPreferences positions, int screenWidth, int screenHeight, Listener listener) {
        this.windows = windows;
        this.positions = positions;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.listener = listener;
        density = context.getResources().getDisplayMetrics().density;
        ballSize = dp(68f);
        ballPadding = dp(12f);
        // The ball window carries padding on every side; at density 2 that is 136 + 2 * 24 = 184
        // px square.
        float visualSize = ballSize + ballPadding * 2f;
        edgeMargin = dp(12f);
        edgeGap = dp(10f);
        // Caps the menu so that menu, ball and margins fit across the screen: at density 2 on a
        // 720 px wide screen, 720 - 136 - 20 - 24 = 540 beats 286 dp = 572.
        menuWidth = Math.min(dp(286f), screenWidth - ballSize - edgeGap - edgeMargin);
        // Leaves 52 dp of vertical room; the starting height of 345 dp is used unless it exceeds
        // that.
        maxMenuHeight = screenHeight - dp(52f);
        menuHeight = Math.min(dp(345f), maxMenuHeight);
        menuOffset = ballSize / 2f;
        visual = new GenieVisualOverlayView(context, ballSize, menuWidth, menuHeight, menuOffset, edgeMargin, dp(67f));
        visual.setViewport(screenWidth, screenHeight);
        visual.setVisibility(View.GONE);
        ball = new GenieBallView(context, ballSize, this);
        menuTouch = new GenieMenuTouchView(context, menuWidth, menuHeight, visual, this);
        menuTouch.setVisibility(View.GONE);
        menuSurface = new FrameLayout(context);
        menuSurface.setClipChildren(false);
        menuSurface.addView(visual, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The touch view is sized to the menu; its margins inside the surface are set later by
        // updateMenuPosition.
        menuSurface.addView(menuTouch, new FrameLayout.LayoutParams(Math.round(menuWidth), Math.round(menuHeight)));
        menuSurface.setVisibility(View.GONE);
        int type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        // Both windows start non-focusable so they take no key input; only the price editor clears
        // this flag through setMenuFocusable.
        ballParams = window(Math.round(visualSize), Math.round(visualSize), type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, "冲积扇悬浮球");
        menuParams = window(Math.round(menuWidth), Math.round(menuHeight), type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, "冲积扇任务菜单");
        menuParams.alpha = 1f;
    }

    /**
     * Restores the position saved for the current orientation and adds both windows once; later
     * calls only reposition them.
     */
    void attachAtSavedPosition() {
        String mode = screenWidth <= screenHeight ? "portrait" : "landscape";
        // The default is the right edge, vertically centred: on a 720x1280 screen at density 2, x
        // = 720 - 136 - 20 = 564 and y = 640 - 68 = 572.
        ballX = positions.getFloat("v5_ball_" + mode + "_x", screenWidth - ballSize - edgeGap);
        ballY = positions.getFloat("v5_ball_" + mode + "_y", screenHeight / 2f - ballSize / 2f);
        // Clamping keeps a position saved on a different screen size inside the visible area.
        clampBall();
        applyBallPosition();
        // false keeps the touch view gone until the menu is opened.
        updateMenuPosition(false);
        if (!attached) {
            windows.addView(menuSurface, menuParams);
            windows.addView(ball, ballParams);
            attached = true;
        }
    }

    void detach() {
        // Runs even when not attached so pending animators stop either way.
        cancelAll();
        if (!attached) return;
        safeRemove(menuSurface);
        safeRemove(ball);
        attached = false;
    }

    /**
     * Replaces the shown task and then resizes the menu to fit its content.
     */
    void showTask(TaskItem task, boolean recalled, TaskItem lastCaptured) {
        // If the visible task changes while a press is active, cancel that press.
        // If the same task refreshes, the press stays and is revalidated on completion.
        if (activePress != null && (task == null || !activePress.matchesTask(task.id, task.rawJson))) {
            cancelActivePressForTaskChange();
        }
        shownTask = task;
        visual.setTask(task, recalled, lastCaptured);
        syncMenuMetrics();
    }

    /**
     * Height is at least 345 dp with a task or 82 dp without, at least what the visual needs, and
     * never more than maxMenuHeight; at density 2 with a task needing 600 px, max(690, 600) = 690
     * before the cap.
     */
    private void syncMenuMetrics() {
        float empty = dp(visual.hasTask() ? 345f : 82f);
        menuHeight = Math.min(maxMenuHeight, Math.max(empty, visual.getRequiredMenuHeight()));
        visual.setMenuHeight(menuHeight);
        menuTouch.setMenuMetrics(menuHeight, visual.getGridTopPx());
        // Before attachment only the metrics are stored; the window layout follows in
        // attachAtSavedPosition.
        if (!attached) return;
        visual.setBallPosition(ballX, ballY);
        // The touch view stays interactive in price mode or while OPEN, and is hidden in every
        // other state.
        if (menuTouch.isPriceMode()) {
            updateMenuPosition(true);
        } else {
            updateMenuPosition(state == State.OPEN);
        }
    }

    /**
     * Hides every view without removing the windows and forces CLOSED, so the next tap opens
     * fresh; restoreCollapsed brings the ball back.
     */
    void hideForScriptPause() {
        cancelAll();
        menuSurface.setVisibility(View.GONE);
        visual.setVisibility(View.GONE);
        menuTouch.setVisibility(View.GONE);
        ball.setVisibility(View.GONE);
        state = State.CLOSED;
    }

    /**
     * Returns to the collapsed ball from any state: stops animations, leaves price mode, drops
     * focusability and fades the ball in from 82% scale over 200 ms.
     */
    void restoreCollapsed() {
        cancelAll();
        menuSurface.setVisibility(View.GONE);
        if (menuTouch.isPriceMode()) menuTouch.hidePriceEditor();
        setMenuFocusable(false);
        visual.setProgress(0f);
        visual.setMenuVisible(false);
        visual.setVisibility(View.GONE);
        menuTouch.setVisibility(View.GONE);
        ball.setIconOpenProgress(0f);
        ball.setVisibility(View.VISIBLE);
        ball.setAlpha(0f);
        ball.setScaleX(0.82f);
        ball.setScaleY(0.82f);
        ball.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(200).start();
        state = State.CLOSED;
    }

    /**
     * Opens the menu at full progress without animation and makes the window focusable so the
     * editor can take keyboard input.
     */
    void showPriceEditor() {
        cancelAll();
        menuSurface.setVisibility(View.VISIBLE);
        visual.setBallPosition(ballX, ballY);
        visual.setMenuAlpha(1f);
        visual.setMenuScale(1f);
        visual.setProgress(1f);
        visual.setMenuVisible(true);
        visual.setVisibility(View.VISIBLE);
        ball.setVisibility(View.VISIBLE);
        ball.setAlpha(1f);
        ball.setIconOpenProgress(1f);
        updateMenuPosition(true);
        setMenuFocusable(true);
        menuTouch.showPriceEditor();
        // The state is OPEN, yet toggleMenu ignores taps while price mode is active.
        state = State.OPEN;
    }

    /**
     * Leaves price mode first; if the state is not OPEN, closeMenu falls back to restoreCollapsed.
     */
    void finishPriceEditor() {
        menuTouch.hidePriceEditor();
        setMenuFocusable(false);
        closeMenu();
    }

    /**
     * Clearing FLAG_NOT_FOCUSABLE lets the menu window receive keyboard focus, and ADJUST_RESIZE
     * resizes it for the soft keyboard while editing.
     */
    private void setMenuFocusable(boolean focusable) {
        if (focusable) {
            menuParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            menuParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
        } else {
            menuParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            menuParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING;
        }
        // Before attachment only the params change; they take effect at addView.
        if (attached) {
            try { windows.updateViewLayout(menuSurface, menuParams); } catch (Exception ignored) { }
        }
    }

    /**
     * Ignored during any transition or snap, so a gesture cannot interrupt an animation halfway.
     */
    @Override public void onBallTouch(MotionEvent event) {
        if (state == State.OPENING || state == State.CLOSING || state == State.ACTION_DISMISSING || snapping) return;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = true;
                moved = false;
                downRawX = event.getRawX(); downRawY = event.getRawY();
                dragStartX = ballX; dragStartY = ballY;
                ball.animate().scaleX(0.93f).scaleY(0.93f).setDuration(70).start();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) return;
                // The position is computed from the drag start plus the total raw delta, not step
                // by step, so clamping never builds up drift.
                float dx = event.getRawX() - downRawX, dy = event.getRawY() - downRawY;
                // At density 2 the threshold is 4 px, so a 3 px jitter still counts as a tap.
                if (Math.abs(dx) > dp(2f) || Math.abs(dy) > dp(2f)) moved = true;
                ballX = dragStartX + dx;
                ballY = dragStartY + dy;
                clampBall();
                applyBallPosition();
                // Keeps an open menu attached to the ball while it is dragged.
                if (state == State.OPEN) syncOpenGeometry();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging) return;
                dragging = false;
                ball.animate().scaleX(1f).scaleY(1f).setDuration(90).start();
                // A drag snaps and later saves; a tap toggles only on ACTION_UP, so a cancelled
                // gesture without movement does nothing.
                if (moved) snapToNearestEdge();
                else if (event.getActionMasked() == MotionEvent.ACTION_UP) toggleMenu();
                moved = false;
                break;
        }
    }

    /**
     * An open menu in price mode ignores taps, so the editor ends only through finishPriceEditor
     * or onPriceCancelled.
     */
    private void toggleMenu() { if (state == State.CLOSED) openMenu(); else if (state == State.OPEN && !menuTouch.isPriceMode()) closeMenu(); }

    private void openMenu() {
        if (state != State.CLOSED) return;
        state = State.OPENING;
        menuSurface.setVisibility(View.VISIBLE);
        updateMenuPosition(false);
        visual.setBallPosition(ballX, ballY);
        visual.setMenuAlpha(1f); visual.setMenuScale(1f);
        visual.setPressedIndex(-1); visual.setPressAmount(0f);
        visual.setProgress(0f); visual.setMenuVisible(true); visual.setVisibility(View.VISIBLE);
        // The touch view stays gone during the animation and becomes interactive in the end
        // callback.
        menuTouch.setVisibility(View.GONE);
        animateIconTo(1f);
        genieAnimator = ValueAnimator.ofFloat(0f, 1f);
        genieAnimator.setDuration(OPEN_DURATION_MS);
        genieAnimator.setInterpolator(cubic);
        genieAnimator.addUpdateListener(a -> visual.setProgress((float) a.getAnimatedValue()));
        genieAnimator.addListener(new AnimatorListenerAdapter() { @Override public void onAnimationEnd(Animator animation) {
            // Drops a late end callback once another transition has replaced OPENING.
            if (state != State.OPENING) return;
            visual.setProgress(1f); state = State.OPEN; updateMenuPosition(true);
        }});
        genieAnimator.start();
    }

    private void closeMenu() {
        if (state != State.OPEN) { restoreCollapsed(); return; }
        state = State.CLOSING;
        updateMenuPosition(false);
        visual.setProgress(1f); visual.setMenuVisible(true); visual.setVisibility(View.VISIBLE);
        animateIconTo(0f);
        genieAnimator = ValueAnimator.ofFloat(visual.getProgress(), 0f);
        genieAnimator.setDuration(CLOSE_DURATION_MS);
        genieAnimator.setInterpolator(cubic);
        genieAnimator.addUpdateListener(a -> visual.setProgress((float) a.getAnimatedValue()));
        genieAnimator.addListener(new AnimatorListenerAdapter() { @Override public void onAnimationEnd(Animator animation) {
            // Hides the surface only if nothing has replaced CLOSING since the animation started.
            if (state != State.CLOSING) return;
            visual.setProgress(0f); visual.setMenuVisible(false); visual.setVisibility(View.GONE);
            menuSurface.setVisibility(View.GONE); state = State.CLOSED;
        }});
        genieAnimator.start();
    }

    /**
     * Starts from the icon's current value, so reversing halfway does not jump.
     */
    private void animateIconTo(float target) {
        cancel(iconAnimator);
        float start = ball.getIconOpenProgress();
        iconAnimator = ValueAnimator.ofFloat(start, target);
        iconAnimator.setDuration(OPEN_DURATION_MS);
        iconAnimator.setInterpolator(cubic);
        iconAnimator.addUpdateListener(a -> ball.setIconOpenProgress((float) a.getAnimatedValue()));
        iconAnimator.start();
    }

    private void snapToNearestEdge() {
        snapping = true;
        float start = ballX;
        // The side is chosen by the ball centre: on a 720 px screen at density 2, x = 200 gives
        // 268 < 360 and snaps to 20; otherwise it snaps to 564. Only X animates.
        float target = ballX + ballSize / 2f < screenWidth / 2f ? edgeGap : screenWidth - ballSize - edgeGap;
        snapAnimator = ValueAnimator.ofFloat(start, target);
        snapAnimator.setDuration(200);
        snapAnimator.setInterpolator(snap);
        snapAnimator.addUpdateListener(a -> {
            ballX = (float) a.getAnimatedValue();
            applyBallPosition();
            if (state == State.OPEN) syncOpenGeometry();
        });
        snapAnimator.addListener(new AnimatorListenerAdapter() {
            // The position is saved only after a completed snap; cancel() strips these listeners,
            // so cancelAll clears snapping itself.
            @Override public void onAnimationEnd(Animator animation) { snapping = false; savePosition(); }
            @Override public void onAnimationCancel(Animator animation) { snapping = false; }
        });
        snapAnimator.start();
    }

    @Override public void onMenuPressStart(int index) {
        // Any new press drops the previous one along with its release animation.
        activePress = null;
        cancel(pressAnimator);
        pressAnimator = null;
        // A press is only tracked for an enabled action of the shown task while the menu is open.
        if (state != State.OPEN || index < 0 || index >= visual.actionCount()
                || !visual.isActionEnabled(index) || shownTask == null) {
            visual.setPressedIndex(-1);
            visual.setPressAmount(0f);
            return;
        }
        activePress = GenieActionPressSnapshot.create(index, visual.actionAt(index),
                visual.actionCount(), shownTask.id, shownTask.rawJson);
        // If create returns null, no press is tracked and no highlight is set.
        if (activePress == null) return;
        visual.setPressedIndex(index);
        visual.setPressAmount(1f);
    }

    @Override public void onMenuPressCancel(int index) {
        // The release still animates, but with commit false nothing is sent to the listener.
        activePress = null;
        rebound(index, false, null);
    }

    @Override public void onMenuPressCommit(int index) {
        GenieActionPressSnapshot press = activePress;
        // Revalidates at release: if the state, task or action changed since press start, the
        // press is dropped instead of committed.
        if (state != State.OPEN || !isCurrentPress(press, index) || !visual.isActionEnabled(index)) {
            cancelActivePressForTaskChange();
            return;
        }
        rebound(index, true, press);
    }

    /**
     * Plays an 80 ms release from full press to none; at the end it commits only if still OPEN and
     * the snapshot still matches, and otherwise clears activePress if no newer press replaced it.
     */
    private void rebound(int index, boolean commit, GenieActionPressSnapshot press) {
        if (state != State.OPEN) return;
        cancel(pressAnimator);
        pressAnimator = null;
        visual.setPressedIndex(index);
        visual.setPressAmount(1f);
        ValueAnimator a = ValueAnimator.ofFloat(1f, 0f);
        pressAnimator = a;
        a.setDuration(80);
        a.setInterpolator(cubic);
        a.addUpdateListener(b -> visual.setPressAmount((float) b.getAnimatedValue()));
        a.addListener(new AnimatorListenerAdapter() { @Override public void onAnimationEnd(Animator animation) {
            // The identity check ignores end callbacks of superseded animators.
            if (pressAnimator != a) return;
            pressAnimator = null;
            visual.setPressedIndex(-1); visual.setPressAmount(0f);
            if (commit && state == State.OPEN && isCurrentPress(press, index))
                dismissAfterAction(press);
            else if (activePress == press) activePress = null;
        }});
        a.start();
    }

    /**
     * True only for the same snapshot instance as activePress that still matches the index, action
     * count, action, task id and raw JSON.
     */
    private boolean isCurrentPress(GenieActionPressSnapshot press, int index) {
        return press != null && press.isActiveInstance(activePress) && shownTask != null
                && index >= 0 && index < visual.actionCount()
                && visual.isActionEnabled(index)
                && press.matches(index, visual.actionCount(), visual.actionAt(index),
                shownTask.id, shownTask.rawJson);
    }

    /**
     * If a dismiss is running, its animator is cancelled without callbacks, so restoreCollapsed is
     * needed to bring the ball back.
     */
    private void cancelActivePressForTaskChange() {
        boolean dismissing = state == State.ACTION_DISMISSING;
        activePress = null;
        cancel(pressAnimator); pressAnimator = null;
        cancel(actionAnimator); actionAnimator = null;
        visual.setPressedIndex(-1); visual.setPressAmount(0f);
        if (dismissing) restoreCollapsed();
    }

    /**
     * Over 120 ms the menu shrinks while the ball fades out; afterwards everything is hidden and
     * the listener runs only if the press is still current, otherwise the ball is shown again.
     */
    private void dismissAfterAction(GenieActionPressSnapshot press) {
        if (press == null) return;
        state = State.ACTION_DISMISSING;
        visual.setProgress(1f); visual.setMenuVisible(true); visual.setVisibility(View.VISIBLE);
        updateMenuPosition(false);
        ValueAnimator a = ValueAnimator.ofFloat(0f, 1f);
        actionAnimator = a;
        a.setDuration(120);
        a.setInterpolator(cubic);
        a.addUpdateListener(p -> {
            float t = (float) p.getAnimatedValue();
            visual.setMenuAlpha(1f);
            // Scale runs from 1 down to 0.86; at t = 0.5 it is 0.93.
            visual.setMenuScale(1f - 0.14f * t);
            ball.setAlpha(1f - t);
        });
        a.addListener(new AnimatorListenerAdapter() { @Override public void onAnimationEnd(Animator animation) {
            if (actionAnimator != a) return;
            actionAnimator = null;
            visual.setMenuVisible(false); visual.setVisibility(View.GONE); menuSurface.setVisibility(View.GONE);
            visual.setMenuAlpha(1f); visual.setMenuScale(1f);
            ball.setVisibility(View.INVISIBLE); ball.setAlpha(1f); ball.setIconOpenProgress(0f);
            // CLOSED is set before onAction so the listener sees a collapsed overlay; on success
            // the ball stays INVISIBLE here.
            state = State.CLOSED;
            if (isCurrentPress(press, press.buttonIndex)) {
                activePress = null;
                listener.onAction(press.action);
            } else {
                activePress = null;
                ball.setVisibility(View.VISIBLE); ball.setAlpha(1f);
            }
        }});
        a.start();
    }

    /**
     * Forwarded unchanged; the overlay stays in price mode until the owner calls
     * finishPriceEditor.
     */
    @Override public void onPriceConfirmed(String value) { listener.onPriceConfirmed(value); }

    /**
     * Returns from the editor to the open menu instead of collapsing, then notifies the owner;
     * ignored outside price mode.
     */
    @Override public void onPriceCancelled() {
        if (!menuTouch.isPriceMode()) return;
        menuTouch.hidePriceEditor();
        setMenuFocusable(false);
        visual.setMenuAlpha(1f); visual.setMenuScale(1f); visual.setProgress(1f);
        visual.setMenuVisible(true); visual.setVisibility(View.VISIBLE);
        ball.setVisibility(View.VISIBLE); ball.setAlpha(1f); ball.setIconOpenProgress(1f);
        updateMenuPosition(true);
        state = State.OPEN;
        listener.onPriceCancelled();
    }

    /**
     * Used during drag and snap while OPEN, keeping the menu fully expanded beside the moving
     * ball.
     */
    private void syncOpenGeometry() {
        visual.setBallPosition(ballX, ballY);
        visual.setProgress(1f);
        updateMenuPosition(true);
    }

    private GenieGeometry.Geometry geometry() {
        return GenieGeometry.geometry(ballX, ballY, ballSize, menuWidth, menuHeight, menuOffset, edgeMargin, screenWidth, screenHeight);
    }

    /**
     * Sizes the menu window to cover both the menu rectangle and the anchor point, with 2 dp slack
     * left and right, 14 dp above and 20 dp below, then places the touch view at the menu's offset
     * inside it.
     */
    private void updateMenuPosition(boolean interactive) {
        GenieGeometry.Geometry g = geometry();
        // At density 2 with menuX 100 and anchorX 80, left = floor(80 - 4) = 76, giving a
        // leftMargin of 24.
        int left = (int) Math.floor(Math.min(g.menuX, g.anchorX) - dp(2f)), top = (int) Math.floor(Math.min(g.menuY, g.anchorY) - dp(14f));
        menuParams.x = left; menuParams.y = top;
        menuParams.width = (int) Math.ceil(Math.max(g.right, g.anchorX) - left + dp(2f));
        menuParams.height = (int) Math.ceil(Math.max(g.bottom, g.anchorY) - top + dp(20f));
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) menuTouch.getLayoutParams();
        p.width = Math.round(menuWidth); p.height = Math.round(menuHeight);
        p.leftMargin = Math.round(g.menuX - left); p.topMargin = Math.round(g.menuY - top);
        menuTouch.setLayoutParams(p);
        // Gives the visual the screen position of the window's top-left, so it can map its
        // screen-space drawing into the window.
        visual.setWindowOrigin(g.menuX - p.leftMargin, g.menuY - p.topMargin);
        if (attached) try { windows.updateViewLayout(menuSurface, menuParams); } catch (Exception ignored) { }
        menuTouch.setVisibility(interactive ? View.VISIBLE : View.GONE);
    }

    private void clampBall() {
        // Keeps the ball edgeGap away from every screen edge.
        ballX = GenieGeometry.clamp(ballX, edgeGap, screenWidth - ballSize - edgeGap);
        ballY = GenieGeometry.clamp(ballY, edgeGap, screenHeight - ballSize - edgeGap);
    }

    private void applyBallPosition() {
        // The window is shifted by the padding so the ball body lands at ballX, ballY.
        ballParams.x = Math.round(ballX - ballPadding); ballParams.y = Math.round(ballY - ballPadding);
        if (attached) try { windows.updateViewLayout(ball, ballParams); } catch (Exception ignored) { }
        visual.setBallPosition(ballX, ballY);
    }

    private void savePosition() {
        // Uses the same orientation key as attachAtSavedPosition.
        String mode = screenWidth <= screenHeight ? "portrait" : "landscape";
        positions.edit().putFloat("v5_ball_" + mode + "_x", ballX).putFloat("v5_ball_" + mode + "_y", ballY).apply();
    }

    /**
     * TOP|START gravity makes x and y offsets from the top-left; LAYOUT_IN_SCREEN and
     * LAYOUT_NO_LIMITS let the windows sit at absolute coordinates near the edges.
     */
    private WindowManager.LayoutParams window(int w, int h, int type, int flags, String title) {
        WindowManager.LayoutParams p = new WindowManager.LayoutParams(w, h, type,
                flags | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        p.gravity = Gravity.TOP | Gravity.START;
        p.setTitle(title);
        return p;
    }

    /**
     * Leaves state unchanged; callers set it. Because cancel() removes listeners first, no end
     * callback runs, so the flags are reset here directly.
     */
    private void cancelAll() {
        snapping = false; dragging = false; ball.animate().cancel();
        cancel(genieAnimator); cancel(iconAnimator); cancel(snapAnimator);
        activePress = null;
        cancel(pressAnimator); pressAnimator = null;
        cancel(actionAnimator); actionAnimator = null;
        visual.setPressedIndex(-1); visual.setPressAmount(0f);
    }

    /**
     * Listeners are removed before cancel because ValueAnimator.cancel also calls onAnimationEnd,
     * which would otherwise run the state changes above.
     */
    private void cancel(ValueAnimator a) { if (a != null) { a.removeAllListeners(); a.cancel(); } }
    private void safeRemove(View v) { try { windows.removeView(v); } catch (Exception ignored) { } }
    private float dp(float v) { return v * density; }
}
