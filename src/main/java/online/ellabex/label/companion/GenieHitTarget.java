/*
 * Maps a touch point in the menu content to the index of the button under it, using two-column
 * layout constants in dp scaled by the density. Buttons fill each row left to right. The shorter
 * overloads default the grid top to 98dp and the count to 6.
 */
package online.ellabex.label.companion;

final class GenieHitTarget {
    static final float GRID_TOP_DP = 98f;
    static final float BUTTON_HEIGHT_DP = 60f;
    static final float COLUMN_GAP_DP = 7f;
    static final float ROW_GAP_DP = 18f;
    static final float TOUCH_GUARD_DP = 3f;

    private GenieHitTarget() {}

    /**
     * Two buttons per row, rounded up, with negative counts treated as 0; e.g. 5 gives 3.
     */
    static int rowCount(int buttonCount) {
        return (Math.max(0, buttonCount) + 1) / 2;
    }

    static int index(float x, float y, float contentWidth, float density) {
        return index(x, y, contentWidth, density, GRID_TOP_DP * density);
    }

    static int index(
        float x,
        float y,
        float contentWidth,
        float density,
        float gridTop
    ) {
        return index(x, y, contentWidth, density, gridTop, 6);
    }

    static int index(
        float x,
        float y,
        float contentWidth,
        float density,
        float gridTop,
        int buttonCount
    ) {
        float inset = 14f * density;
        float columnGap = COLUMN_GAP_DP * density;
        float rowGap = ROW_GAP_DP * density;
        float buttonHeight = BUTTON_HEIGHT_DP * density;
        float touchGuard = TOUCH_GUARD_DP * density;
        // Two equal columns between 14dp side insets and a 7dp gap; e.g. density 2 and width 600
        // give (600 - 56 - 14) / 2 = 265 pixels per button.
        float buttonWidth = (contentWidth - inset * 2f - columnGap) / 2f;
        // Counts are limited to 0..7, so a larger count never tests more than seven slots and a
        // negative one tests none.
        int safeCount = Math.max(0, Math.min(7, buttonCount));
        for (int index = 0; index < safeCount; index++) {
            int row = index / 2;
            int column = index % 2;
            float left = inset + column * (buttonWidth + columnGap);
            float top = gridTop + row * (buttonHeight + rowGap);
            // The 3dp guard shrinks each button only at its top and bottom, so touches in that
            // band, in the 18dp row gap or in the column gap return -1.
            if (
                x >= left &&
                x <= left + buttonWidth &&
                y >= top + touchGuard &&
                y <= top + buttonHeight - touchGuard
            ) {
                return index;
            }
        }
        return -1;
    }
}
