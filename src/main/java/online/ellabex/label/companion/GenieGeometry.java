/*
 * Pure math for the floating ball and its menu: clamping and easing helpers, snapping the ball to
 * a screen side, placing the menu rectangle next to the ball, and building the animated outline
 * that grows from the ball into that rectangle. updateGeometry fills a Geometry holder. buildPath
 * then reads that holder together with an animation progress to rewrite a caller-owned Path on
 * each frame.
 */
package online.ellabex.label.companion;

import android.graphics.Path;

final class GenieGeometry {
    private GenieGeometry() {}

    static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(value, max));
    }

    /**
     * Snaps to the left edge (0) or the right edge, depending on which half holds the ball centre;
     * e.g. display 1080 and ball 120 at x 500 give centre 560 >= 540, so the result is 960. If the
     * ball is wider than the display, maxX is held at 0.
     */
    static int nearestSideX(int ballX, int ballWidth, int displayWidth) {
        int maxX = Math.max(0, displayWidth - ballWidth);
        return ballX + ballWidth / 2 >= displayWidth / 2 ? maxX : 0;
    }

    /**
     * True when the ball centre is at or below the middle of the display; integer division rounds
     * both halves down.
     */
    static boolean opensUpward(int ballY, int ballHeight, int displayHeight) {
        return ballY + ballHeight / 2 >= displayHeight / 2;
    }

    static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(value, max));
    }

    static float lerp(float start, float end, float progress) {
        return start + (end - start) * progress;
    }

    static float smoothstep(float value) {
        float t = clamp(value, 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    static float easeOutQuint(float value) {
        return 1f - (float) Math.pow(1f - value, 5.0);
    }

    /**
     * Back-ease-out with overshoot constant 1.70158: 0 at value 0, above 1 around the middle and
     * exactly 1 at value 1; e.g. value 0.5 gives about 1.088.
     */
    static float easeOutBack(float value) {
        float t = value - 1f;
        return 1f + 2.70158f * t * t * t + 1.70158f * t * t;
    }

    /**
     * Same form with a smaller constant of 1.15, so it still starts at 0 and ends at 1 but
     * overshoots less.
     */
    static float snapEase(float value) {
        float t = value - 1f;
        return 1f + 2.15f * t * t * t + 1.15f * t * t;
    }

    /**
     * Cubic ease-in for the first half and a mirrored cubic ease-out for the second; both halves
     * give 0.5 at value 0.5.
     */
    static float cubicEaseInOut(float value) {
        if (value < 0.5f) return 4f * value * value * value;
        return 1f - (float) Math.pow(-2f * value + 2f, 3.0) / 2f;
    }

    static Geometry geometry(
        float x,
        float y,
        float ballSize,
        float menuWidth,
        float menuHeight,
        float gap,
        float margin,
        float displayWidth,
        float displayHeight
    ) {
        Geometry geometry = new Geometry();
        updateGeometry(
            geometry,
            x,
            y,
            ballSize,
            menuWidth,
            menuHeight,
            gap,
            margin,
            displayWidth,
            displayHeight
        );
        return geometry;
    }

    /**
     * Fills the given holder so callers can reuse one instance across frames. The menu's
     * bottom-right corner is placed gap up and left of the ball centre, then clamped to stay
     * margin inside the display. If the menu is larger than the display minus both margins, clamp
     * returns the lower bound, margin.
     */
    static void updateGeometry(
        Geometry geometry,
        float x,
        float y,
        float ballSize,
        float menuWidth,
        float menuHeight,
        float gap,
        float margin,
        float displayWidth,
        float displayHeight
    ) {
        geometry.anchorX = x + ballSize / 2f;
        geometry.anchorY = y + ballSize / 2f;
        geometry.menuX = clamp(
            geometry.anchorX - menuWidth - gap,
            margin,
            displayWidth - menuWidth - margin
        );
        geometry.menuY = clamp(
            geometry.anchorY - menuHeight - gap,
            margin,
            displayHeight - menuHeight - margin
        );
        geometry.left = geometry.menuX;
        geometry.right = geometry.menuX + menuWidth;
        geometry.top = geometry.menuY;
        geometry.bottom = geometry.menuY + menuHeight;
        // Records which menu edge is nearer the ball centre, with ties counting as the top; e.g.
        // anchorY 1500 with top 900 and bottom 1400 compares 600 against 100, so the result is
        // false.
        geometry.anchorNearTop = Math.abs(geometry.anchorY - geometry.top) <=
            Math.abs(geometry.anchorY - geometry.bottom);
    }

    static void buildPath(
        Geometry geometry,
        float animationProgress,
        float radius,
        Path path
    ) {
        // Each edge moves from the anchor point to its final place at its own rate. The far edge's
        // width follows horizontal, full by about progress 0.69, and the near edge's width follows
        // attached, which starts at 0.20. The far edge's distance follows heightFront and the near
        // edge's follows easeOutBack capped at 1.04. At 0.5 these are about 0.998, 0.316, 0.969
        // and 1.04 (capped from 1.088).
        float progress = clamp(animationProgress, 0f, 1f);
        float horizontal = easeOutQuint(clamp(progress * 1.45f, 0f, 1f));
        float attached = smoothstep(clamp((progress - 0.20f) / 0.80f, 0f, 1f));
        float vertical = Math.min(easeOutBack(progress), 1.04f);
        float heightFront = easeOutQuint(progress);
        // neck is 0 at progress 0, 1 at 0.5 and about 0 at 1, so the sides pinch toward the ball
        // only mid-animation and the final outline is the plain rectangle.
        float neck = (float) Math.sin(progress * Math.PI);
        float oppositeHorizontal;
        float nearHorizontal;
        float top;
        float bottom;
        // In either branch the top edge is built from the opposite values and the bottom edge from
        // the near values; the branch only swaps which rates feed which edge, so the edge nearer
        // the ball always widens late and the far edge early.
        if (!geometry.anchorNearTop) {
            oppositeHorizontal = horizontal;
            nearHorizontal = attached;
            top = geometry.anchorY + (geometry.top - geometry.anchorY) * heightFront;
            bottom = geometry.anchorY + (geometry.bottom - geometry.anchorY) * vertical;
        } else {
            oppositeHorizontal = attached;
            nearHorizontal = horizontal;
            bottom = geometry.anchorY + (geometry.bottom - geometry.anchorY) * heightFront;
            top = geometry.anchorY + (geometry.top - geometry.anchorY) * vertical;
        }
        float oppositeLeft = geometry.anchorX +
            (geometry.left - geometry.anchorX) * oppositeHorizontal;
        float oppositeRight = geometry.anchorX +
            (geometry.right - geometry.anchorX) * oppositeHorizontal;
        float nearLeft = geometry.anchorX +
            (geometry.left - geometry.anchorX) * nearHorizontal;
        float nearRight = geometry.anchorX +
            (geometry.right - geometry.anchorX) * nearHorizontal;
        float nearLeftControlX;
        float nearRightControlX;
        float nearControlY;
        // In both branches the pinch control points start from the corners of the edge nearer the
        // ball, are pulled toward anchorX by neck * 0.62 (62 percent at progress 0.5), and sit 30
        // percent of the way from the anchor toward the far edge, narrowing the sides into a neck.
        if (!geometry.anchorNearTop) {
            nearLeftControlX = nearLeft +
                (geometry.anchorX - nearLeft) * neck * 0.62f;
            nearRightControlX = nearRight +
                (geometry.anchorX - nearRight) * neck * 0.62f;
            nearControlY = geometry.anchorY + (top - geometry.anchorY) * 0.30f;
        } else {
            nearLeftControlX = oppositeLeft +
                (geometry.anchorX - oppositeLeft) * neck * 0.62f;
            nearRightControlX = oppositeRight +
                (geometry.anchorX - oppositeRight) * neck * 0.62f;
            nearControlY = geometry.anchorY + (bottom - geometry.anchorY) * 0.30f;
        }
        // reset clears the previous frame's contour, since the same Path is rewritten on every
        // call. The outline starts at the top-left, curves down the left side, runs along the
        // bottom and curves back up the right side, and close then draws the top edge.
        path.reset();
        path.moveTo(oppositeLeft, top);
        if (!geometry.anchorNearTop) {
            path.cubicTo(
                oppositeLeft,
                top + radius * neck,
                nearLeftControlX,
                nearControlY,
                nearLeft,
                bottom
            );
            path.lineTo(nearRight, bottom);
            path.cubicTo(
                nearRightControlX,
                nearControlY,
                oppositeRight,
                top + radius * neck,
                oppositeRight,
                top
            );
        } else {
            path.cubicTo(
                nearLeftControlX,
                nearControlY,
                nearLeft,
                bottom - radius * neck,
                nearLeft,
                bottom
            );
            path.lineTo(nearRight, bottom);
            path.cubicTo(
                nearRight,
                bottom - radius * neck,
                nearRightControlX,
                nearControlY,
                oppositeRight,
                top
            );
        }
        path.close();
    }

    static final class Geometry {
        float menuX;
        float menuY;
        float anchorX;
        float anchorY;
        float left;
        float right;
        float top;
        float bottom;
        boolean anchorNearTop;
    }
}
