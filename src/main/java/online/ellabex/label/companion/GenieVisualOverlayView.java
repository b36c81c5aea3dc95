/*
 * Draws a floating menu that grows out of a draggable ball with a genie-style bend, showing the
 * current task's text and a two-column grid of action buttons. The controller pushes ball
 * position, window origin, viewport size, morph progress, alpha, scale, press state and scroll
 * through setters, and each setter schedules a redraw. setTask rebuilds the labels, enabled flags
 * and text layouts, which also fixes gridTopPx and requiredMenuHeight. Those two values let the
 * caller size the menu and hit-test buttons outside the view. onDraw asks GenieGeometry for the
 * menu's frame and outline, then clips the content to that outline.
 */
package online.ellabex.label.companion;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;

import java.util.Arrays;

final class GenieVisualOverlayView extends View {
    /**
     * Default button order: grid slot index maps to action code, so slot 4 is action 5 and slot 5
     * is action 4; labels and enabled use the same slot indexing.
     */
    private static final int[] STANDARD_ACTIONS = new int[]{1, 2, 3, 6, 5, 4};
    private static final Typeface TEXT_BOLD = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
    private static final Typeface TEXT_NORMAL = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);

    private final float ballSize;
    private final float menuWidth;
    private float menuHeight;
    private final float menuOffset;
    private final float edgeMargin;
    private final float bendPx;

    private final Path geniePath = new Path();
    private final Paint background = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint card = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cardBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadow = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rectangle = new RectF();
    private final RectF shadowRectangle = new RectF();
    /**
     * One reused geometry object, refilled on every currentGeometry call and never reallocated.
     */
    private final GenieGeometry.Geometry drawGeometry = new GenieGeometry.Geometry();
    /**
     * Indexed by grid slot, not by action code. Slots 4 and 5 keep their fixed text, while setTask
     * rewrites the others from the task.
     */
    private final String[] labels = {"在售", "无货", "价格区间", "链接失效", "返回上题", "归还", "预售"};
    /**
     * Sized for the longest action list (seven slots); with the standard six actions slot 6 stays
     * false.
     */
    private final boolean[] enabled = new boolean[7];

    private int[] actions = STANDARD_ACTIONS;

    private float viewportWidth;
    private float viewportHeight;
    private float windowOriginX;
    private float windowOriginY;
    private float ballX;
    private float ballY;
    private float progress;
    private boolean menuVisible;
    private float menuAlpha = 1f;
    private float menuScale = 1f;
    private int pressedIndex = -1;
    private float pressAmount;
    private String product = "正在准备任务…";
    private String merchant = "";
    private String specification = "";

    private StaticLayout productLayout;
    private StaticLayout merchantLayout;
    private StaticLayout specificationLayout;
    /**
     * Offset of the button grid from the menu's top edge, in pixels, derived from the stacked text
     * heights in rebuildTextLayouts.
     */
    private float gridTopPx;
    /**
     * Full content height the menu would need; anything above menuHeight becomes scrollable range.
     */
    private float requiredMenuHeight;
    private boolean hasTask;
    private float contentScroll;

    /**
     * NaN never compares equal, so the first ensureBackgroundShader call always builds a gradient.
     */
    private float shaderLeft = Float.NaN;
    private float shaderTop = Float.NaN;
    private float shaderRight = Float.NaN;
    private float shaderBottom = Float.NaN;

    GenieVisualOverlayView(
            Context context,
            float ballSize,
            float menuWidth,
            float menuHeight,
            float menuOffset,
            float edgeMargin,
            float bendPx
    ) {
        super(context);
        this.ballSize = ballSize;
        this.menuWidth = menuWidth;
        this.menuHeight = menuHeight;
        this.menuOffset = menuOffset;
        this.edgeMargin = edgeMargin;
        this.bendPx = bendPx;
        // Draws into a hardware layer, which backs the saveLayerAlpha fade in onDraw.
        setLayerType(LAYER_TYPE_HARDWARE, null);
        border.setStyle(Paint.Style.STROKE);
        border.setStrokeWidth(dp(1f));
        border.setColor(Color.argb(82, 255, 255, 255));
        cardBorder.setStyle(Paint.Style.STROKE);
        cardBorder.setStrokeWidth(dp(1f));
        cardBorder.setColor(Color.argb(62, 255, 255, 255));
        // Builds the layouts once up front so onDraw never sees null layouts before the first
        // setTask.
        rebuildTextLayouts();
    }

    void setViewport(float width, float height) {
        viewportWidth = width;
        viewportHeight = height;
        postInvalidateOnAnimation();
    }

    void setWindowOrigin(float x, float y) {
        windowOriginX = x;
        windowOriginY = y;
        postInvalidateOnAnimation();
    }

    void setBallPosition(float x, float y) {
        ballX = x;
        ballY = y;
        postInvalidateOnAnimation();
    }

    void setProgress(float value) {
        progress = GenieGeometry.clamp(value, 0f, 1f);
        postInvalidateOnAnimation();
    }

    float getProgress() {
        return progress;
    }

    void setMenuVisible(boolean visible) {
        menuVisible = visible;
        postInvalidateOnAnimation();
    }

    void setMenuAlpha(float alpha) {
        menuAlpha = GenieGeometry.clamp(alpha, 0f, 1f);
        postInvalidateOnAnimation();
    }

    /**
     * Not clamped; onDraw applies it around the menu's center.
     */
    void setMenuScale(float scale) {
        menuScale = scale;
        postInvalidateOnAnimation();
    }


    /**
     * A value of -1, or any index outside the grid, means no button is drawn pressed.
     */
    void setPressedIndex(int index) {
        pressedIndex = index;
        postInvalidateOnAnimation();
    }

    void setPressAmount(float amount) {
        pressAmount = GenieGeometry.clamp(amount, 0f, 1f);
        postInvalidateOnAnimation();
    }

    void setMenuHeight(float height) {
        menuHeight = height;
        // Forces the background shader to be rebuilt on the next draw.
        shaderTop = Float.NaN;
        postInvalidateOnAnimation();
    }

    float getRequiredMenuHeight() {
        return requiredMenuHeight;
    }

    float getGridTopPx() {
        return gridTopPx;
    }

    float getContentScroll() {
        return contentScroll;
    }

    /**
     * For example, a required height of 500px in a 400px menu allows scrolling up to 100px; a menu
     * taller than its content gives 0.
     */
    float getMaxContentScroll() {
        return Math.max(0f, requiredMenuHeight - menuHeight);
    }

    void setContentScroll(float value) {
        // Clamped against the current heights, so after the menu grows the stored scroll stays as
        // is until it is set again.
        contentScroll = GenieGeometry.clamp(value, 0f, getMaxContentScroll());
        postInvalidateOnAnimation();
    }

    void setTask(TaskItem task, boolean recalled, TaskItem lastCapturedTask) {
        // The content changes completely, so scrolling restarts at the top.
        contentScroll = 0f;
        hasTask = task != null;
        // Action 7 is appended as a seventh slot only when the task supports it, which adds a
        // fourth grid row.
        actions = task != null && task.supports(7)
                ? new int[]{1, 2, 3, 6, 5, 4, 7}
                : STANDARD_ACTIONS;
        // Each task label is cleaned by shortLabel and falls back to the default text when it is
        // missing or too long.
        labels[0] = task != null ? shortLabel(task.labelFor(1, "在售"), "在售") : "在售";
        labels[1] = task != null ? shortLabel(task.labelFor(2, "无货"), "无货") : "无货";
        labels[2] = task != null ? shortLabel(task.labelFor(3, "价格区间"), "价格区间") : "价格区间";
        labels[3] = task != null ? shortLabel(task.labelFor(6, "链接失效"), "链接失效") : "链接失效";
        labels[6] = task != null ? shortLabel(task.labelFor(7, "预售"), "预售") : "预售";
        if (task == null) {
            product = "当前没有正在进行的任务";
            merchant = "";
            specification = "";
        } else {
            product = (recalled ? "正在修改：" : "商品：") + task.productName;
            merchant = "店铺：" + task.merchantName;
            specification = task.specification;
        }
        // A button is enabled only with a task present. Evidence-only tasks allow action 4 alone.
        // Action 5 needs a previously captured task, action 4 is always allowed, and any other
        // action must be supported by the task.
        Arrays.fill(enabled, false);
        for (int index = 0; index < actions.length; index++) {
            int action = actions[index];
            enabled[index] = task != null
                    && (!task.returnEvidenceOnly || action == 4)
                    && (action == 5 ? lastCapturedTask != null : action == 4 || task.supports(action));
        }
        // Must run after hasTask and actions are updated, since the required height depends on
        // both.
        rebuildTextLayouts();
        postInvalidateOnAnimation();
    }

    boolean isActionEnabled(int index) {
        return index >= 0 && index < enabled.length && enabled[index];
    }

    /**
     * Unlike isActionEnabled, this does no bounds check, so an index past actionCount throws.
     */
    int actionAt(int index) {
        return actions[index];
    }

    int actionCount() {
        return actions.length;
    }

    boolean hasTask() {
        return hasTask;
    }

    /**
     * Returns the shared drawGeometry instance, so a caller keeping it sees its fields overwritten
     * by the next call or draw.
     */
    GenieGeometry.Geometry currentGeometry() {
        GenieGeometry.updateGeometry(
                drawGeometry,
                ballX,
                ballY,
                ballSize,
                menuWidth,
                menuHeight,
                menuOffset,
                edgeMargin,
                viewportWidth,
                viewportHeight
        );
        return drawGeometry;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn while hidden or before the first nonzero viewport size arrives.
        if (!menuVisible || viewportWidth <= 0f || viewportHeight <= 0f) return;
        int saved = canvas.save();
        // Geometry is computed in viewport coordinates; shifting by the window origin maps it into
        // this view's own coordinates.
        canvas.translate(-windowOriginX, -windowOriginY);
        GenieGeometry.Geometry geometry = currentGeometry();
        GenieGeometry.buildPath(geometry, progress, bendPx, geniePath);
        ensureBackgroundShader(geometry);
        // The fade layer covers both the menu rectangle and the ball anchor, padded by 26dp. The
        // bottom gets 34dp so the shadow, shifted 12dp down, is not cut off.
        float layerLeft = Math.min(geometry.left, geometry.anchorX) - dp(26f);
        float layerTop = Math.min(geometry.top, geometry.anchorY) - dp(26f);
        float layerRight = Math.max(geometry.right, geometry.anchorX) + dp(26f);
        float layerBottom = Math.max(geometry.bottom, geometry.anchorY) + dp(34f);
        int layerCount = canvas.saveLayerAlpha(
                layerLeft,
                layerTop,
                layerRight,
                layerBottom,
                Math.round(menuAlpha * 255f)
        );
        float centerX = geometry.menuX + menuWidth / 2f;
        float centerY = geometry.menuY + menuHeight / 2f;
        canvas.scale(menuScale, menuScale, centerX, centerY);
        // The shadow paint is shared with drawButton, which changes its color, so it is reset
        // before every menu shadow.
        shadow.setColor(Color.argb(104, 0, 0, 0));
        int shadowSave = canvas.save();
        canvas.translate(0f, dp(12f));
        canvas.drawPath(geniePath, shadow);
        canvas.restoreToCount(shadowSave);
        canvas.drawPath(geniePath, background);
        canvas.drawPath(geniePath, border);
        int contentSave = canvas.save();
        // Content is clipped to the morphing outline, so text and buttons are cut away where the
        // genie shape is still narrow.
        canvas.clipPath(geniePath);
        // Scrolling moves the content up inside the fixed clip, so scrolled-off rows are hidden by
        // the outline rather than drawn outside it.
        canvas.translate(0f, -contentScroll);
        drawContent(canvas, geometry);
        canvas.restoreToCount(contentSave);
        canvas.restoreToCount(layerCount);
        canvas.restoreToCount(saved);
    }

    private void drawContent(Canvas canvas, GenieGeometry.Geometry geometry) {
        float x = geometry.menuX;
        float y = geometry.menuY;
        float padding = dp(14f);
        // These 14dp/4dp/4dp offsets must match the spacing summed into gridTopPx in
        // rebuildTextLayouts, or the buttons would overlap the text.
        float cursor = y + dp(14f);
        drawLayout(canvas, productLayout, x + padding, cursor);
        cursor += productLayout.getHeight() + dp(4f);
        drawLayout(canvas, merchantLayout, x + padding, cursor);
        cursor += merchantLayout.getHeight() + dp(4f);
        drawLayout(canvas, specificationLayout, x + padding, cursor);
        if (!hasTask) return;

        float gridOrigin = y + gridTopPx;
        float gap = dp(GenieHitTarget.COLUMN_GAP_DP);
        float rowGap = dp(GenieHitTarget.ROW_GAP_DP);
        float buttonHeight = dp(GenieHitTarget.BUTTON_HEIGHT_DP);
        float availableWidth = menuWidth - padding * 2f;
        float buttonWidth = (availableWidth - gap) / 2f;
        for (int index = 0; index < actions.length; index++) {
            // Two columns fill row by row: with seven actions, slot 6 sits alone in the left
            // column of the fourth row.
            int row = index / 2;
            int column = index % 2;
            float left = x + padding + column * (buttonWidth + gap);
            float top = gridOrigin + row * (buttonHeight + rowGap);
            drawButton(canvas, index, labels[index], left, top, buttonWidth, buttonHeight);
        }
    }

    private void drawButton(
            Canvas canvas,
            int index,
            String label,
            float left,
            float top,
            float width,
            float height
    ) {
        // Only the pressed slot reacts. At full press it shrinks by 5% around its center and sinks
        // 4dp.
        float amount = index == pressedIndex ? pressAmount : 0f;
        float scale = 1f - 0.05f * amount;
        float yOffset = dp(4f) * amount;
        int saved = canvas.save();
        canvas.translate(0f, yOffset);
        canvas.scale(scale, scale, left + width / 2f, top + height / 2f);

        rectangle.set(left, top, left + width, top + height);
        // Shadow alpha is 58 when enabled and 22 when disabled, faded by up to 70% while pressed,
        // so a fully pressed enabled button gives round(58 × 0.3) = 17. Its offset shrinks from
        // 7dp to 2dp.
        shadow.setColor(Color.argb(Math.round((enabled[index] ? 58f : 22f) * (1f - amount * 0.7f)), 0, 0, 0));
        shadowRectangle.set(rectangle);
        shadowRectangle.offset(0f, dp(7f - 5f * amount));
        canvas.drawRoundRect(shadowRectangle, dp(19f), dp(19f), shadow);
        // The card paint may have a leftover shader, which is cleared so the flat color applies.
        card.setShader(null);
        card.setColor(enabled[index] ? Color.rgb(28, 105, 139) : Color.rgb(22, 61, 82));
        canvas.drawRoundRect(rectangle, dp(19f), dp(19f), card);
        canvas.drawRoundRect(rectangle, dp(19f), dp(19f), cardBorder);
        text.setTypeface(TEXT_BOLD);
        text.setTextSize(sp(13f));
        text.setColor(enabled[index] ? Color.WHITE : Color.argb(95, 255, 255, 255));
        float textWidth = text.measureText(label);
        // Ascent is negative, so subtracting half of ascent plus descent from the center places
        // the glyphs vertically centered.
        float baseline = rectangle.centerY() - (text.ascent() + text.descent()) / 2f;
        canvas.drawText(label, rectangle.centerX() - textWidth / 2f, baseline, text);
        canvas.restoreToCount(saved);
    }

    static int hitTestButton(
            float x,
            float y,
            float menuWidth,
            float density,
            float gridTopPx
    ) {
        // Assumes the standard six-slot grid; the overload below takes the actual action count.
        return GenieHitTarget.index(x, y, menuWidth, density, gridTopPx, 6);
    }

    static int hitTestButton(
            float x,
            float y,
            float menuWidth,
            float density,
            float gridTopPx,
            int actionCount
    ) {
        return GenieHitTarget.index(x, y, menuWidth, density, gridTopPx, actionCount);
    }

    private void rebuildTextLayouts() {
        // The layout width is the menu width minus 14dp of padding per side, kept at least 1px.
        int width = Math.max(1, Math.round(menuWidth - dp(28f)));
        productLayout = textLayout(product, 18f, TEXT_BOLD, Color.WHITE, width);
        merchantLayout = textLayout(merchant, 13f, TEXT_NORMAL, Color.rgb(226, 246, 253), width);
        specificationLayout = textLayout(specification, 16.5f, TEXT_BOLD, Color.rgb(255, 61, 76), width);
        gridTopPx = dp(14f) + productLayout.getHeight() + dp(4f)
                + merchantLayout.getHeight() + dp(4f)
                + specificationLayout.getHeight() + dp(13f);
        // For instance, if rowCount gives 3 rows, a task adds 3×60 + 2×18 + 14 = 230dp below the
        // grid top. Without a task only 16dp follows the text.
        int rows = GenieHitTarget.rowCount(actions.length);
        requiredMenuHeight = hasTask
                ? gridTopPx + dp(rows * GenieHitTarget.BUTTON_HEIGHT_DP)
                        + dp(Math.max(0, rows - 1) * GenieHitTarget.ROW_GAP_DP) + dp(14f)
                : gridTopPx + dp(16f);
    }

    private StaticLayout textLayout(String value, float sizeSp, Typeface typeface, int color, int width) {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(typeface);
        paint.setTextSize(sp(sizeSp));
        paint.setColor(color);
        // A null string is laid out as empty text, so the layout still exists and has a height.
        return StaticLayout.Builder.obtain(value == null ? "" : value, 0, value == null ? 0 : value.length(), paint, width)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setIncludePad(false)
                .setLineSpacing(dp(1.5f), 1f)
                .build();
    }

    private void drawLayout(Canvas canvas, StaticLayout layout, float x, float y) {
        int saved = canvas.save();
        canvas.translate(x, y);
        layout.draw(canvas);
        canvas.restoreToCount(saved);
    }

    private String shortLabel(String value, String fallback) {
        if (value == null || value.isBlank()) return fallback;
        // Strips a leading digit 1–7 and any following dot, ideographic comma, full-width dot or
        // whitespace, so "3. 价格区间" becomes "价格区间"; results over seven characters fall back to the
        // default.
        String cleaned = value.replaceAll("^[1-7][.、．\\s]*", "").trim();
        return cleaned.length() > 7 ? fallback : cleaned;
    }

    private void ensureBackgroundShader(GenieGeometry.Geometry geometry) {
        // The gradient spans the menu's bounding box, so it is rebuilt only when any edge moves;
        // exact float comparison is used.
        if (geometry.left == shaderLeft
                && geometry.top == shaderTop
                && geometry.right == shaderRight
                && geometry.bottom == shaderBottom) {
            return;
        }
        shaderLeft = geometry.left;
        shaderTop = geometry.top;
        shaderRight = geometry.right;
        shaderBottom = geometry.bottom;
        background.setShader(new LinearGradient(
                geometry.left,
                geometry.top,
                geometry.right,
                geometry.bottom,
                new int[]{
                        Color.rgb(5, 39, 64),
                        Color.rgb(0, 104, 154),
                        Color.rgb(5, 37, 92)
                },
                new float[]{0f, 0.48f, 1f},
                Shader.TileMode.CLAMP
        ));
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    private float sp(float value) {
        return value * getResources().getDisplayMetrics().scaledDensity;
    }
}
