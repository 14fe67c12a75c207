/*
 * Paints the metal look of the controls. AluminiumPanel is a Drawable that stacks three layers
 * over its bounds: a horizontal silver gradient, a tiled random grain texture and a vertical light
 * gradient. FaderCap paints a fader knob centred on a given point and scaled by screen density.
 * The grain is built once in the panel's constructor, but its two gradients are created only in
 * onBoundsChange, so they follow the last bounds set. Each class reuses one Paint and clears its
 * shader after drawing.
 */
package com.galrilin.ecodecip;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import java.util.Random;

final class MetalControls {
    private MetalControls() {
    }

    static final class AluminiumPanel extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final BitmapShader grain;
        private Shader silver;
        private Shader light;
        /**
         * Alpha applied to all three layers; it starts fully opaque.
         */
        private int alpha = 255;

        AluminiumPanel() {
            int width = 256;
            int height = 128;
            int[] pixels = new int[width * height];
            // Fixed seed so the brushed texture looks the same on every draw
            Random random = new Random(0x20e0);
            for (int y = 0; y < height; y++) {
                // Each row gets one offset in -3..3, so the grain forms horizontal streaks.
                int lineVariation = random.nextInt(7) - 3;
                for (int x = 0; x < width; x++) {
                    // Per-pixel jitter of -1..1 gives values in -4..4. The magnitude becomes an
                    // alpha of 0 to 4, white for non-negative values and black for negative ones,
                    // so each pixel only faintly lightens or darkens.
                    int value = lineVariation + random.nextInt(3) - 1;
                    int alpha = Math.abs(value);
                    pixels[y * width + x] = (alpha << 24) | (value >= 0 ? 0x00ffffff : 0x00000000);
                }
            }
            Bitmap texture = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
            // REPEAT tiling on both axes lets the 256 by 128 texture cover bounds of any size.
            grain = new BitmapShader(texture, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            // Math.max keeps the gradient's start and end points at least one pixel apart, even
            // for empty bounds.
            silver = new LinearGradient(bounds.left, 0f, Math.max(bounds.left + 1, bounds.right), 0f,
                    new int[] {0xffbec6cc, 0xffe3e7e9, 0xffcfd6da, 0xffe9edef, 0xffc7cfd4},
                    new float[] {0f, .25f, .51f, .78f, 1f}, Shader.TileMode.CLAMP);
            light = new LinearGradient(0f, bounds.top, 0f, Math.max(bounds.top + 1, bounds.bottom),
                    new int[] {0x24ffffff, 0x00ffffff, 0x0e283744},
                    new float[] {0f, .55f, 1f}, Shader.TileMode.CLAMP);
        }

        @Override
        public void draw(Canvas canvas) {
            // Paint alpha multiplies each shader layer, so setAlpha fades the whole panel evenly.
            paint.setAlpha(alpha);
            paint.setShader(silver);
            canvas.drawRect(getBounds(), paint);
            paint.setShader(grain);
            canvas.drawRect(getBounds(), paint);
            paint.setShader(light);
            canvas.drawRect(getBounds(), paint);
            paint.setShader(null);
        }

        @Override
        public void setAlpha(int alpha) {
            this.alpha = alpha;
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            // Reports OPAQUE whatever the alpha or colour filter.
            return PixelFormat.OPAQUE;
        }
    }

    static final class FaderCap {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Density factor. Every coordinate below is in density-independent units times d, relative
         * to the knob centre.
         */
        private final float d;
        private final RectF outer;
        private final RectF face;
        private final Shader edge;
        private final Shader metal;

        FaderCap(float density) {
            d = density;
            // The body spans 38 by 54 units, and the face spans 34 by 42, inset 2 units at the
            // sides and 6 at top and bottom.
            outer = new RectF(-19f * d, -27f * d, 19f * d, 27f * d);
            face = new RectF(-17f * d, -21f * d, 17f * d, 21f * d);
            edge = new LinearGradient(0f, -27f * d, 0f, 27f * d,
                    new int[] {0xfff1f3f4, 0xffaeb5b9, 0xff8b949a, 0xff59656e},
                    new float[] {0f, .18f, .82f, 1f}, Shader.TileMode.CLAMP);
            metal = new LinearGradient(0f, -21f * d, 0f, 21f * d,
                    new int[] {0xffc4cbcf, 0xffafb8be, 0xffc3ccd1, 0xffe8edef, 0xffc9d2d8},
                    new float[] {0f, .23f, .54f, .84f, 1f}, Shader.TileMode.CLAMP);
        }

        void draw(Canvas canvas, float centerX, float centerY, boolean ptt, boolean pressed) {
            canvas.save();
            // A pressed knob shifts down by one unit, d pixels.
            canvas.translate(centerX, centerY + (pressed ? d : 0f));

            paint.setStyle(Paint.Style.FILL);
            paint.setShader(null);
            // Two translucent rounded rects extending below the body are drawn first, so the body
            // covers all but their lower part.
            paint.setColor(0x180c1820);
            canvas.drawRoundRect(-21f * d, -24f * d, 21f * d, 32f * d, 8f * d, 8f * d, paint);
            paint.setColor(0x290c1820);
            canvas.drawRoundRect(-19f * d, -23f * d, 20f * d, 30f * d, 7f * d, 7f * d, paint);

            // setColor above left a translucent alpha on the paint; resetting it to 255 lets the
            // gradient shaders draw fully opaque.
            paint.setAlpha(255);
            paint.setShader(edge);
            canvas.drawRoundRect(outer, 6f * d, 6f * d, paint);
            paint.setShader(metal);
            canvas.drawRoundRect(face, 3f * d, 3f * d, paint);

            paint.setShader(null);
            canvas.save();
            // The clip limits the ridge lines to the face rectangle.
            canvas.clipRect(face);
            paint.setStrokeWidth(.45f * d);
            // Draws 20 lines at odd offsets -19..19. Those divisible by 3 (-15, -9, -3, 3, 9, 15)
            // use the lighter colour, and floorMod keeps the test correct for negative offsets.
            for (int y = -19; y <= 20; y += 2) {
                paint.setColor((Math.floorMod(y, 3) == 0) ? 0x22ffffff : 0x0b394854);
                canvas.drawLine(-17f * d, y * d, 17f * d, y * d, paint);
            }
            canvas.restore();

            // One-unit-thick edge lines along the top, left and right sides.
            paint.setStrokeWidth(d);
            paint.setColor(0xc9ffffff);
            canvas.drawLine(-14f * d, -25f * d, 14f * d, -25f * d, paint);
            paint.setColor(0x75ffffff);
            canvas.drawLine(-18f * d, -20f * d, -18f * d, 20f * d, paint);
            paint.setColor(0x34505f69);
            canvas.drawLine(18f * d, -20f * d, 18f * d, 21f * d, paint);

            paint.setColor(0x95ffffff);
            // Centre grip: a light strip drawn under a bar whose colour depends on ptt.
            canvas.drawRoundRect(-13f * d, -.5f * d, 13f * d, 2.5f * d, d, d, paint);
            paint.setColor(ptt ? 0xff20282d : 0xff7e8991);
            canvas.drawRoundRect(-13f * d, -1.5f * d, 13f * d, 1f * d, .6f * d, .6f * d, paint);
            // Without ptt, a translucent overlay covers the whole body.
            if (!ptt) {
                paint.setColor(0x34eef1f3);
                canvas.drawRoundRect(outer, 6f * d, 6f * d, paint);
            }
            // Matches the first save, undoing the translate so the caller's canvas state is left
            // unchanged.
            canvas.restore();
        }
    }
}
