/*
 * Draws the floating circular ball with its plus-shaped icon and forwards every touch on it to a
 * Listener. The gradient shader depends on the view size, so it is rebuilt in onSizeChanged before
 * onDraw uses it. setIconOpenProgress drives the icon animation by storing a clamped value and
 * requesting a redraw.
 */
package online.ellabex.label.companion;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

final class GenieBallView extends View {
    interface Listener {
        void onBallTouch(MotionEvent event);
    }

    private static final int[] BALL_COLORS = {
        Color.rgb(57, 221, 204),
        Color.rgb(0, 140, 210),
        Color.rgb(9, 62, 181)
    };
    private static final float[] BALL_STOPS = {0f, 0.48f, 1f};

    private final Listener listener;
    private final Paint ballPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The ball is drawn centred in the view at this diameter, regardless of the view's own width
     * and height.
     */
    private final float visibleSize;
    private RadialGradient ballGradient;
    private float iconOpenProgress;

    GenieBallView(Context context, float visibleSize, Listener listener) {
        super(context);
        this.visibleSize = visibleSize;
        this.listener = listener;
        setLayerType(LAYER_TYPE_HARDWARE, null);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(dp(1f));
        borderPaint.setColor(Color.argb(105, 255, 255, 255));
        iconPaint.setStyle(Paint.Style.STROKE);
        iconPaint.setStrokeWidth(dp(3f));
        iconPaint.setStrokeCap(Paint.Cap.ROUND);
        iconPaint.setColor(Color.WHITE);
        shadowPaint.setColor(Color.argb(92, 0, 72, 145));
    }

    void setIconOpenProgress(float progress) {
        iconOpenProgress = GenieGeometry.clamp(progress, 0f, 1f);
        // postInvalidateOnAnimation schedules the redraw for the next animation frame and can be
        // called from any thread.
        postInvalidateOnAnimation();
    }

    float getIconOpenProgress() {
        return iconOpenProgress;
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        float cx = width / 2f;
        float cy = height / 2f;
        float radius = visibleSize / 2f;
        // The gradient centre sits up and left of the ball centre (0.28 and 0.32 of the radius),
        // with a radius of 1.45 ball radii, giving an off-centre highlight.
        ballGradient = new RadialGradient(
            cx - radius * 0.28f,
            cy - radius * 0.32f,
            radius * 1.45f,
            BALL_COLORS,
            BALL_STOPS,
            Shader.TileMode.CLAMP
        );
        ballPaint.setShader(ballGradient);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = visibleSize / 2f;
        // The shadow is drawn first and 5dp lower, so the ball covers all but its lower rim; the
        // border is inset by half its 1dp stroke so it stays inside the ball edge.
        canvas.drawCircle(cx, cy + dp(5f), radius, shadowPaint);
        canvas.drawCircle(cx, cy, radius, ballPaint);
        canvas.drawCircle(cx, cy, radius - dp(0.5f), borderPaint);

        float arm = dp(12.5f);
        canvas.save();
        // At progress 0 the icon is a plus; the whole icon rotates up to 180 degrees while the
        // vertical bar shrinks and fades, so at 1 only the horizontal bar remains. At 0.5 the
        // rotation is 90 degrees, the vertical arm is half length and alpha is round(127.5) = 128.
        canvas.rotate(iconOpenProgress * 180f, cx, cy);
        iconPaint.setAlpha(255);
        canvas.drawLine(cx - arm, cy, cx + arm, cy, iconPaint);
        float vertical = 1f - iconOpenProgress;
        iconPaint.setAlpha(Math.round(255f * vertical));
        // Below 0.02 the bar would be nearly invisible and only a few pixels long, so drawing it
        // is skipped.
        if (vertical > 0.02f) {
            canvas.drawLine(
                cx,
                cy - arm * vertical,
                cx,
                cy + arm * vertical,
                iconPaint
            );
        }
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Always returns true, so the view consumes the whole gesture even when there is no
        // listener.
        if (listener != null) listener.onBallTouch(event);
        return true;
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }
}
