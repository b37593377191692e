/*
 * Draws a fixed-size pill-shaped toggle in place of the platform Switch visuals, using the
 * inherited checked state to pick the track color and the knob's side.
 */
package cn.welbevo.gridemi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.Switch;

final class IOSSwitch extends Switch {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    IOSSwitch(Context context) {
        super(context);
        // The text and minimum sizes are cleared so nothing inherited pads the drawing.
        setText(null);
        setMinWidth(0);
        setMinimumWidth(0);
        setMinimumHeight(0);
    }

    int dp(float value) {
        return (int) (value * getResources().getDisplayMetrics().density + .5f);
    }

    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        // The size is always 51×31dp, whatever measure specs the parent passes.
        setMeasuredDimension(dp(51), dp(31));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        float padding = dp(2);
        paint.setColor(isChecked() ? 0xFF34C759 : 0xFFE5E5EA);
        canvas.drawRoundRect(0, 0, width, height, height / 2, height / 2, paint);
        float knob = height - padding * 2;
        // The knob's center sits padding plus radius from the active end. At 31dp height the knob
        // is 27dp across, so its center is at 15.5dp when off and 35.5dp when on.
        float left = isChecked() ? width - padding - knob / 2 : padding + knob / 2;
        paint.setColor(Color.WHITE);
        paint.setShadowLayer(dp(1), 0, dp(1), 0x44000000);
        canvas.drawCircle(left, height / 2, knob / 2, paint);
        // Clearing the shadow here keeps the next frame's track from being drawn with it.
        paint.clearShadowLayer();
    }
}
