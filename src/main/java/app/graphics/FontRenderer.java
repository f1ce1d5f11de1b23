package app.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.LinkedHashMap;
import java.util.Map;

import app.core.Oscillator;

/**
 * Draws text with an android.graphics.Paint: each (string, size, bold) is rendered once, white on
 * transparent, into a texture that is kept and drawn through the batch. The tint is the caller's
 * glColor4f. Sizes are glyph heights in world units; align takes SpriteBatch's flags.
 */
public class FontRenderer {
    private static final int DEFAULT_SIZE = 20;
    private static final int MAX_CACHED = 128;

    private final SpriteBatch batch;
    // World units per bitmap pixel.
    private final float pxScale;
    // Callers switch fake bold on and off around their draws.
    public Paint paint;
    private final Map<String, Entry> cache = new LinkedHashMap<String, Entry>(64, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Entry> eldest) {
            if (size() <= MAX_CACHED) {
                return false;
            }
            // Runs inside drawText, on the GL thread.
            eldest.getValue().texture.dispose();
            return true;
        }
    };

    private static class Entry {
        final Canvas texture;
        final TextureRegion region;

        Entry(Canvas texture, TextureRegion region) {
            this.texture = texture;
            this.region = region;
        }
    }

    public FontRenderer(Context context, SpriteBatch batch, float pxScale) {
        this.batch = batch;
        this.pxScale = pxScale;
        this.paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        paint.setTypeface(Typeface.DEFAULT);
    }

    public void drawText(float x, float y, String text, int align, int size) {
        drawTextScaled(x, y, text, align, size, 1.0f, 1.0f);
    }

    /**
     * Centred, at the default size.
     */
    public void drawText(float x, float y, String text) {
        drawTextScaled(x, y, text, 0, DEFAULT_SIZE, 1.0f, 1.0f);
    }

    /**
     * As drawText, with the quad further scaled by (scaleX, scaleY).
     */
    public void drawTextScaled(float x, float y, String text, int align, int size, float scaleX, float scaleY) {
        if (text == null || text.length() == 0) {
            return;
        }
        Entry entry = entryFor(text, size);
        batch.begin(entry.texture);
        batch.drawAligned(x, y, pxScale * scaleX, pxScale * scaleY, align, entry.region);
        batch.end();
    }

    /**
     * Draws a name wider than its room: squeezed across by the oscillator's amplitude (the room
     * over the width) and bobbing gently up and down with its phase, which this call advances.
     */
    public void drawScrolling(float x, float y, String text, int size, int align, Oscillator oscillator) {
        oscillator.tick(0.0f);
        float bob = (float) Math.sin(oscillator.phase * 2.0 * Math.PI);
        drawTextScaled(x, y + bob, text, align, size, oscillator.amplitude, 1.0f);
    }

    /**
     * The width of the text in world units at the given size, with the current bold setting.
     */
    public float measureWidth(String text, int size) {
        paint.setTextSize(size / pxScale);
        return paint.measureText(text) * pxScale;
    }

    /**
     * Forgets every cached texture, without GL calls: it runs on the UI thread on pause and after
     * the GL context was lost.
     */
    public void release() {
        cache.clear();
    }

    private Entry entryFor(String text, int size) {
        boolean bold = paint.isFakeBoldText();
        String key = size + (bold ? "b:" : ":") + text;
        Entry entry = cache.get(key);
        if (entry != null) {
            return entry;
        }
        paint.setTextSize(size / pxScale);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        int w = Math.max(1, (int) Math.ceil(paint.measureText(text)) + 2);
        int h = Math.max(1, (int) Math.ceil(metrics.descent - metrics.ascent) + 2);
        // Power-of-two sizes suit every GL ES 1.0 device; the region takes the used part.
        Bitmap bitmap = Bitmap.createBitmap(powerOfTwo(w), powerOfTwo(h), Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
        canvas.drawText(text, 1.0f, 1.0f - metrics.ascent, paint);
        Canvas texture = new Canvas(batch.graphics, bitmap);
        entry = new Entry(texture, new TextureRegion(texture, 0.0f, 0.0f, w, h));
        cache.put(key, entry);
        return entry;
    }

    static int powerOfTwo(int n) {
        int p = 1;
        while (p < n) {
            p <<= 1;
        }
        return p;
    }
}
