/*
 * Shows a modal completion card over the whole window and, when animation is allowed, rains a
 * short burst of confetti over it. The card shows the difficulty and sequence number passed in,
 * and offers two actions. One is the continue button, which locks itself and runs the next
 * callback. The other is a secondary label that runs the dismiss callback. The host activity
 * supplies sizing, text, formatting and rounded backgrounds, and enableContinue lets the caller
 * unlock the button again after next has run.
 */
package cn.welbevo.gridemi;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

final class CelebrationDialog extends Dialog {
    private final MainActivity host;
    private final String difficulty;
    private final int sequence;
    /**
     * Chooses the continue label: true shows the next-puzzle text, false the return-to-current
     * text. enableContinue makes the same choice so the restored label matches.
     */
    private final boolean main;
    private final boolean animated;
    private final Runnable next;
    private final Runnable dismiss;
    /**
     * Built in onCreate, so it stays null until the dialog is first created.
     */
    private TextView continueButton;

    CelebrationDialog(MainActivity host, String difficulty, int sequence, boolean main, boolean animated,
                      Runnable next, Runnable dismiss) {
        super(host);
        this.host = host;
        this.difficulty = difficulty;
        this.sequence = sequence;
        this.main = main;
        this.animated = animated;
        this.next = next;
        this.dismiss = dismiss;
    }

    int dp(float value) { return host.dp(value); }

    TextView label(String value, int size, int color) {
        TextView out = host.text(value, size);
        out.setTextColor(color);
        out.setGravity(Gravity.CENTER);
        return out;
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Must come before setContentView below, because Android rejects window features once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back presses and outside taps do nothing, so the only ways out are the two actions wired
        // below.
        setCancelable(false);
        FrameLayout root = new FrameLayout(host);
        // The root paints its own backdrop over the full window, because the window's dim is
        // cleared at the end of onCreate.
        root.setBackgroundColor(0x52000000);
        LinearLayout card = host.col();
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setBackground(host.rounded(0xFFFFFCF5, 28));
        card.setElevation(dp(16));
        // The width is 340dp, capped at the screen width minus 24dp per side, so a 360dp-wide
        // screen gives 312dp. The -2 height is WRAP_CONTENT.
        FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(Math.min(dp(340),
                host.getResources().getDisplayMetrics().widthPixels - dp(48)), -2, Gravity.CENTER);
        root.addView(card, cardParams);

        TextView seal = label("✓", 49, host.ink);
        seal.setBackground(host.rounded(0xFFDBF2E0, 50));
        LinearLayout.LayoutParams sealParams = new LinearLayout.LayoutParams(dp(88), dp(88));
        sealParams.topMargin = dp(30);
        card.addView(seal, sealParams);

        TextView title = label("太棒了！", 28, host.ink);
        title.setTypeface(null, Typeface.BOLD);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(-1, -2);
        titleParams.topMargin = dp(17);
        card.addView(title, titleParams);

        TextView subtitle = label("你完成了一道数方", 14, 0xB3306352);
        LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(-1, -2);
        subtitleParams.topMargin = dp(8);
        card.addView(subtitle, subtitleParams);

        TextView level = label(host.fmt("{0} · 第 {1} 题", difficulty, sequence), 12, 0xA6306352);
        level.setPadding(dp(13), dp(7), dp(13), dp(7));
        level.setBackground(host.rounded(0x12306352, 40));
        LinearLayout.LayoutParams levelParams = new LinearLayout.LayoutParams(-2, -2);
        levelParams.topMargin = dp(16);
        card.addView(level, levelParams);

        continueButton = label(host.tr(main ? "下一题" : "返回当前题") + "   →", 17, Color.WHITE);
        continueButton.setTypeface(null, Typeface.BOLD);
        continueButton.setBackground(host.rounded(host.ink, 16));
        // Disabling the button before running next stops a second tap from starting another
        // preparation. The label stays on the preparing text until enableContinue is called.
        continueButton.setOnClickListener(v -> {
            continueButton.setEnabled(false);
            continueButton.setText(host.tr("正在准备题目…"));
            next.run();
        });
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(-1, dp(52));
        buttonParams.setMargins(dp(25), dp(25), dp(25), 0);
        card.addView(continueButton, buttonParams);

        TextView later = label("欣赏棋盘", 14, 0xB8306352);
        later.setPadding(0, dp(17), 0, dp(17));
        later.setOnClickListener(v -> dismiss.run());
        card.addView(later, new LinearLayout.LayoutParams(-1, -2));

        // Confetti is skipped when the caller asks for no animation or the system animator
        // duration scale is turned off.
        if (animated && ValueAnimator.areAnimatorsEnabled()) {
            Confetti paper = new Confetti(host);
            // It is added after the card and raised to 32dp against the card's 16dp, so it draws
            // on top. It is not clickable, so taps reach the buttons beneath it.
            root.addView(paper, new FrameLayout.LayoutParams(-1, -1));
            paper.setElevation(dp(32));
            paper.setClickable(false);
            paper.start();
        }

        setContentView(root);
        Window window = getWindow();
        if (window != null) {
            // With a transparent window background and no dim, only the root's own backdrop shows.
            // A -1, -1 layout makes the window fill the screen so the card can center in it.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setLayout(-1, -1);
        }
    }

    void enableContinue() {
        // The null check covers calls made before onCreate has built the button.
        if (continueButton != null) {
            continueButton.setEnabled(true);
            continueButton.setText(host.tr(main ? "下一题" : "返回当前题") + "   →");
        }
    }

    /**
     * Draws 30 pieces purely from the time since start, keeping no per-piece state. Each piece's
     * shape, color, column, start height and timing come from its index.
     */
    static final class Confetti extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final int[] colors = {0xFF5EB89E, 0xFFF5B376, 0xFF8CA6E0, 0xFFE3A6B8, 0xFFDEC273};
        long started;
        Confetti(Context context) { super(context); setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); }
        /**
         * Records the moment the whole fall is timed from and asks for the first frame.
         */
        void start() { started = SystemClock.uptimeMillis(); postInvalidateOnAnimation(); }
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float elapsed = (SystemClock.uptimeMillis() - started) / 1000f;
            float density = getResources().getDisplayMetrics().density;
            boolean active = false;
            for (int index = 0; index < 30; index++) {
                // local is the piece's progress from 0 to 1. The piece waits (index % 7) × 0.08 s,
                // then falls for 2.8 + (index % 5) × 0.18 s. Index 19 waits 0.4 s and falls for
                // 3.52 s, the longest total at 3.92 s.
                float local = (elapsed - (index % 7) * .08f) / (2.8f + (index % 5) * .18f);
                // Pieces that have finished falling no longer keep the animation running.
                if (local > 1) continue;
                active = true;
                // Pieces still waiting count as active so frames keep coming, but nothing is drawn
                // for them yet.
                if (local < 0) continue;
                // This is the piece's column as a share of the width: index 1 gives (37 + 9) % 100
                // = 46, so 46%.
                float x = ((index * 37 + 9) % 100) / 100f * getWidth();
                float start = (index * 47 % 160 - 190) * density;
                // Each piece goes from above the top edge to below the bottom edge, with progress
                // squared so it speeds up. Index 0 starts at −190dp and ends 40dp past the bottom;
                // at local 0.5 it has covered a quarter of that distance.
                float fall = start + (getHeight() + (40 + index * 31 % 100) * density - start) * local * local;
                paint.setColor(colors[index % colors.length]);
                canvas.save();
                canvas.translate(x, fall);
                // Each piece turns one full extra rotation over its fall, starting from an angle
                // set by its index.
                canvas.rotate(index * 37 + local * 360f);
                // Every third piece is an 8dp square with round corners; the rest are 6×13dp
                // strips with small corners.
                float width = (index % 3 == 0 ? 8 : 6) * density;
                float height = (index % 3 == 0 ? 8 : 13) * density;
                canvas.drawRoundRect(-width / 2, -height / 2, width / 2, height / 2,
                        (index % 3 == 0 ? 5 : 1) * density, (index % 3 == 0 ? 5 : 1) * density, paint);
                canvas.restore();
            }
            // Redrawing stops once every piece has local above 1, which is after about 3.92 s.
            if (active) postInvalidateOnAnimation();
        }
    }
}
