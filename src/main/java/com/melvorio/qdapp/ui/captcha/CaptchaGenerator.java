/*
 * Produces a random four-character code from capital letters and digits, and draws a given code
 * into a 320×120 bitmap with noise so that it is harder to read by machine. The two methods do not
 * share state, so a caller must keep the code it passes to render to check input against later.
 * render builds the image in layers: a dark fill, then tinted lines, then grey dots, then the
 * characters, so the text sits on top of the noise. Each render call uses its own Random, so the
 * same code gives a different image every time.
 */
package com.melvorio.qdapp.ui.captcha;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.Random;

public class CaptchaGenerator {

    private static final char[] CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();

    // Light text colors, readable on the dark backgrounds
    private static final int[] TEXT_COLORS = {
        0xFF93C5FD,
        0xFFA7F3D0,
        0xFFFCD34D,
        0xFFFCA5A5,
        0xFFFFFFFF
    };

    // Dark background colors
    private static final int[] BG_COLORS = {
        0xFF172644,
        0xFF1E2B4F,
        0xFF1A2A4A
    };

    /** Generates a random 4-character code. */
    public static String generateCode() {
        Random r = new Random();
        StringBuilder sb = new StringBuilder(4);
        for (int i = 0; i < 4; i++) {
            // The alphabet has 36 symbols and nextInt picks one uniformly, so a code is one of
            // 36^4 = 1,679,616 values.
            sb.append(CHARS[r.nextInt(CHARS.length)]);
        }
        return sb.toString();
    }

    /**
     * Renders a captcha bitmap for the given code.
     *
     * @param code the captcha string
     * @return an ARGB_8888 bitmap 320×120 px
     */
    public static Bitmap render(String code) {
        final int W = 320, H = 120;
        Bitmap bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Random r = new Random();

        // --- Background ---
        Paint bgPaint = new Paint();
        bgPaint.setColor(BG_COLORS[r.nextInt(BG_COLORS.length)]);
        canvas.drawRect(0, 0, W, H, bgPaint);

        // --- 4 interference lines ---
        Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2f);
        linePaint.setColor(0xFF334155);
        for (int i = 0; i < 4; i++) {
            Path p = new Path();
            p.moveTo(r.nextFloat() * W, r.nextFloat() * H);
            p.lineTo(r.nextFloat() * W, r.nextFloat() * H);
            linePaint.setColor(Color.argb(120, r.nextInt(255), r.nextInt(255), r.nextInt(255)));
            canvas.drawPath(p, linePaint);
        }

        // --- Dot noise ---
        Paint dotPaint = new Paint();
        dotPaint.setColor(0xFF94A3B8);
        for (int i = 0; i < 60; i++) {
            float cx = r.nextFloat() * W;
            float cy = r.nextFloat() * H;
            canvas.drawCircle(cx, cy, 1.5f, dotPaint);
        }

        // --- Draw characters with random color and rotation ---
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setFakeBoldText(true);
        textPaint.setTextSize(54f);

        char[] chars = code.toCharArray();
        // The width is split into one more slot than there are characters. For four characters,
        // spacing = 320 / 5 = 64, and the x positions below are 46, 110, 174 and 238. An empty
        // code gives no glyphs and leaves just the noise.
        int spacing = W / (chars.length + 1);

        for (int i = 0; i < chars.length; i++) {
            textPaint.setColor(TEXT_COLORS[r.nextInt(TEXT_COLORS.length)]);

            float x = (i + 1) * spacing - 18f;
            // The baseline sits at 60 + 22 = 82 px and jitters by up to ±8 px, so it falls between
            // 74 and 90.
            float y = H / 2f + 22f + (r.nextFloat() - 0.5f) * 16f;
            float angle = (r.nextFloat() - 0.5f) * 0.6f; // up to ±0.3 rad

            // Saving and restoring keeps each glyph's rotation from building up on the glyphs
            // after it.
            canvas.save();
            // Canvas.rotate takes degrees, so the radian angle is converted. The pivot is the
            // glyph's baseline origin, so the glyph tilts in place.
            canvas.rotate((float) Math.toDegrees(angle), x, y);
            canvas.drawText(String.valueOf(chars[i]), x, y, textPaint);
            canvas.restore();
        }

        return bmp;
    }
}
