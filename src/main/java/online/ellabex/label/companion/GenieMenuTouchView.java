/*
 * A transparent touch layer that turns taps on a menu drawn by a separate overlay view into button
 * indices, and reports each press to a listener as start, commit or cancel. Because the menu can
 * scroll, a vertical drag moves the overlay's content instead of pressing. The layer also holds a
 * hidden price-entry panel. showPriceEditor and hidePriceEditor switch a mode that stops menu
 * handling and lets touches reach that panel. The panel's confirm and close controls report to the
 * same listener.
 */
package online.ellabex.label.companion;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

final class GenieMenuTouchView extends FrameLayout {
    /**
     * Callbacks for one gesture arrive in order: a start, then either one commit or a cancel for
     * the same index. The price callbacks come only from the panel's controls.
     */
    interface Listener {
        void onMenuPressStart(int index);
        void onMenuPressCommit(int index);
        void onMenuPressCancel(int index);
        void onPriceConfirmed(String price);
        void onPriceCancelled();
    }

    private final Listener listener;
    private final GenieVisualOverlayView presentation;
    private final LinearLayout pricePanel;
    private final EditText priceInput;
    private final float menuWidth;
    /**
     * Top of the button grid in pixels, passed to the hit test. It starts at 98dp, so 196px at
     * density 2.0, and setMenuMetrics can replace it.
     */
    private float gridTop;
    /**
     * Index of the button pressed at ACTION_DOWN, or -1 when no press is active.
     */
    private int downIndex = -1;
    private boolean priceMode;
    private float downY;
    private float initialScroll;
    private boolean scrolling;
    /**
     * Set once the current press can no longer commit, because the finger slid off the button, a
     * scroll began, or the down missed every button.
     */
    private boolean gestureCancelled;

    GenieMenuTouchView(Context context,
                       float menuWidth,
                       float menuHeight,
                       GenieVisualOverlayView presentation,
                       Listener listener) {
        super(context);
        this.listener = listener;
        this.presentation = presentation;
        this.menuWidth = menuWidth;
        this.gridTop = GenieHitTarget.GRID_TOP_DP * getResources().getDisplayMetrics().density;
        // The layer draws nothing itself. Clickable makes the default touch handling consume
        // events while in price mode.
        setWillNotDraw(true);
        setBackgroundColor(Color.TRANSPARENT);
        setClickable(true);

        pricePanel = new LinearLayout(context);
        pricePanel.setOrientation(LinearLayout.VERTICAL);
        pricePanel.setGravity(Gravity.CENTER_VERTICAL);
        pricePanel.setPadding(dp(18), dp(18), dp(18), dp(18));
        GradientDrawable panel = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{Color.rgb(8, 47, 72), Color.rgb(8, 68, 116)});
        panel.setCornerRadius(dp(24));
        panel.setStroke(dp(1), Color.argb(100, 255, 255, 255));
        pricePanel.setBackground(panel);

        FrameLayout priceHeader = new FrameLayout(context);
        TextView priceTitle = new TextView(context);
        priceTitle.setText("输入价格后确认提交");
        priceTitle.setTextSize(18);
        priceTitle.setTextColor(Color.WHITE);
        priceTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        FrameLayout.LayoutParams titleParams =
                new FrameLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL);
        titleParams.rightMargin = dp(42);
        priceHeader.addView(priceTitle, titleParams);

        TextView closeButton = new TextView(context);
        closeButton.setText("×");
        closeButton.setContentDescription("取消本次价格输入并重新截图");
        closeButton.setTextSize(28);
        closeButton.setTextColor(Color.WHITE);
        closeButton.setGravity(Gravity.CENTER);
        closeButton.setClickable(true);
        // The close control only notifies the listener. Hiding the panel is left to
        // hidePriceEditor.
        closeButton.setOnClickListener(v -> this.listener.onPriceCancelled());
        FrameLayout.LayoutParams closeParams =
                new FrameLayout.LayoutParams(dp(42), dp(42), Gravity.END | Gravity.CENTER_VERTICAL);
        priceHeader.addView(closeButton, closeParams);
        pricePanel.addView(priceHeader, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(44)));

        priceInput = new EditText(context);
        priceInput.setSingleLine(true);
        priceInput.setTextSize(20);
        priceInput.setTextColor(Color.rgb(5, 37, 61));
        priceInput.setHintTextColor(Color.rgb(120, 145, 160));
        priceInput.setHint("请输入价格");
        // Number input with the decimal flag, so the keyboard offers a decimal point.
        priceInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        GradientDrawable inputBg = new GradientDrawable();
        inputBg.setColor(Color.argb(245, 255, 255, 255));
        inputBg.setCornerRadius(dp(14));
        priceInput.setBackground(inputBg);
        priceInput.setPadding(dp(14), dp(8), dp(14), dp(8));
        LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(58));
        inputParams.topMargin = dp(14);
        pricePanel.addView(priceInput, inputParams);

        Button confirmButton = new Button(context);
        confirmButton.setText("确认提交");
        confirmButton.setTextSize(16);
        confirmButton.setTextColor(Color.WHITE);
        GradientDrawable confirmBg = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{Color.rgb(36, 205, 187), Color.rgb(1, 117, 205)});
        confirmBg.setCornerRadius(dp(14));
        confirmButton.setBackground(confirmBg);
        confirmButton.setElevation(dp(7));
        confirmButton.setOnClickListener(v ->
                this.listener.onPriceConfirmed(priceInput.getText().toString().trim()));
        LinearLayout.LayoutParams confirmParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(56));
        confirmParams.topMargin = dp(12);
        pricePanel.addView(confirmButton, confirmParams);

        FrameLayout.LayoutParams overlayParams = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        overlayParams.leftMargin = dp(10);
        overlayParams.rightMargin = dp(10);
        addView(pricePanel, overlayParams);
        // The panel is built once and starts hidden, so the view opens in menu mode.
        pricePanel.setVisibility(GONE);
    }

    void showPriceEditor() {
        priceMode = true;
        // The previous entry is cleared on each open, because hidePriceEditor leaves the text in
        // place.
        priceInput.setText("");
        pricePanel.setVisibility(VISIBLE);
        priceInput.requestFocus();
        // The keyboard request runs 120 ms later on the input's message queue, after requestFocus
        // has been issued.
        priceInput.postDelayed(() -> {
            InputMethodManager inputManager =
                    getContext().getSystemService(InputMethodManager.class);
            inputManager.showSoftInput(priceInput, InputMethodManager.SHOW_IMPLICIT);
        }, 120);
    }

    void hidePriceEditor() {
        // The mode flag is cleared first, so the next touch goes back to menu handling.
        priceMode = false;
        InputMethodManager inputManager =
                getContext().getSystemService(InputMethodManager.class);
        inputManager.hideSoftInputFromWindow(getWindowToken(), 0);
        pricePanel.setVisibility(GONE);
        clearFocus();
    }

    boolean isPriceMode() {
        return priceMode;
    }

    void setMenuMetrics(float menuHeight, float gridTop) {
        this.gridTop = gridTop;
        requestLayout();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // In price mode, menu hit-testing is skipped entirely. Touches either reach the panel's
        // children or are consumed by the frame's default handling.
        if (priceMode) return super.onTouchEvent(event);
        final float x = event.getX();
        final float y = event.getY();
        // The touch y plus the overlay's scroll offset gives a content coordinate. For example, a
        // touch at y=300 with scroll 180 is tested at 480. A negative result means no button was
        // hit.
        int eventIndex = GenieVisualOverlayView.hitTestButton(
                x,
                y + presentation.getContentScroll(),
                menuWidth,
                getResources().getDisplayMetrics().density,
                gridTop,
                presentation.actionCount());
        // With no task, every touch counts as a miss, so no press callbacks fire. Scrolling still
        // works, because it depends only on the maximum scroll.
        if (!presentation.hasTask()) eventIndex = -1;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                initialScroll = presentation.getContentScroll();
                scrolling = false;
                downIndex = eventIndex;
                // A down that misses every button is marked cancelled. Sliding onto a button later
                // then starts nothing and commits nothing.
                gestureCancelled = eventIndex < 0;
                if (downIndex >= 0) listener.onMenuPressStart(downIndex);
                return true;
            case MotionEvent.ACTION_MOVE:
                // A vertical drag beyond 8dp scrolls the content and cancels any pending press.
                if (presentation.getMaxContentScroll() > 0f
                        && Math.abs(event.getY() - downY) > dp(8)) {
                    // The press cancel is sent only at the moment scrolling begins, not on every
                    // move while scrolling.
                    if (!scrolling && downIndex >= 0) listener.onMenuPressCancel(downIndex);
                    scrolling = true;
                    gestureCancelled = true;
                    // The content follows the finger. With initialScroll 100, downY 500 and the
                    // finger now at 420, the new scroll is 100 + 500 - 420 = 180. Moving up by 80
                    // scrolls 80 further.
                    presentation.setContentScroll(initialScroll + downY - event.getY());
                    return true;
                }
                // Sliding off the pressed button cancels the press once. Sliding back does not
                // revive it, because gestureCancelled stays set until the gesture ends.
                if (downIndex >= 0 && eventIndex != downIndex && !gestureCancelled) {
                    gestureCancelled = true;
                    listener.onMenuPressCancel(downIndex);
                }
                return true;
            case MotionEvent.ACTION_UP:
                // A scroll ends without any callback, since the press was already cancelled when
                // the scroll began.
                if (scrolling) {
                    scrolling = false;
                    downIndex = -1;
                    gestureCancelled = false;
                    return true;
                }
                if (downIndex >= 0) {
                    final int pressed = downIndex;
                    downIndex = -1;
                    if (gestureCancelled) {
                        // The press got its cancel when gestureCancelled was set.
                    } else if (eventIndex == pressed) {
                        listener.onMenuPressCommit(pressed);
                    } else {
                        listener.onMenuPressCancel(pressed);
                    }
                }
                gestureCancelled = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                // When the system cancels the gesture, an active press that has not been cancelled
                // yet gets its cancel here.
                if (downIndex >= 0 && !gestureCancelled) listener.onMenuPressCancel(downIndex);
                downIndex = -1;
                gestureCancelled = false;
                return true;
            // Other actions, such as extra pointers, are consumed and ignored.
            default:
                return true;
        }
    }

    private int dp(float value) {
        // Rounds to whole pixels. For example, dp(18) at density 2.625 is 47.25, which rounds to
        // 47.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
