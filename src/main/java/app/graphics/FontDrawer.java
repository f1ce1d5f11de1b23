package app.graphics;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * Draws numbers (digits, '-', '+', ':' and '.') from a glyph sheet inside the caller's batch:
 * the caller has begun the batch with its own texture, and gets it bound again afterwards. Every
 * glyph takes the same cell, 28 x 44 pixels at scale 1, so numbers keep their width as they change.
 */
public class FontDrawer {
    private static final String GLYPHS = "0123456789-+:.";
    private static final int CELL_W = 28;
    private static final int CELL_H = 44;

    private final SpriteBatch batch;
    private Canvas sheet;
    private final TextureRegion[] regions = new TextureRegion[GLYPHS.length()];

    public FontDrawer(SpriteBatch batch) {
        this.batch = batch;
    }

    /**
     * Draws text at (x, y) placed by SpriteBatch's align flags, glyphs scaled by scale; returns
     * the width drawn, in world units. Characters without a glyph leave an empty cell.
     */
    public float drawText(float x, float y, String text, int align, float scale) {
        float cellW = CELL_W * scale;
        float width = text.length() * cellW;
        float left = x + SpriteBatch.alignOffsetX(align, width) - width / 2.0f;
        float centerY = y + SpriteBatch.alignOffsetY(align, CELL_H * scale);
        if (sheet == null) {
            makeSheet();
        }
        Canvas previous = batch.texture;
        batch.begin(sheet);
        for (int i = 0; i < text.length(); i++) {
            int glyph = GLYPHS.indexOf(text.charAt(i));
            if (glyph >= 0) {
                batch.draw(left + (i + 0.5f) * cellW, centerY, scale, scale, regions[glyph]);
            }
        }
        if (previous != null) {
            batch.begin(previous);
        } else {
            batch.end();
        }
        return width;
    }

    private void makeSheet() {
        int sheetW = FontRenderer.powerOfTwo(GLYPHS.length() * CELL_W);
        int sheetH = FontRenderer.powerOfTwo(CELL_H);
        Bitmap bitmap = Bitmap.createBitmap(sheetW, sheetH, Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(CELL_H * 0.9f);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // The baseline that centres the glyph box vertically in its cell.
        float baseline = CELL_H / 2.0f - (metrics.ascent + metrics.descent) / 2.0f;
        for (int i = 0; i < GLYPHS.length(); i++) {
            canvas.drawText(GLYPHS.substring(i, i + 1), i * CELL_W + CELL_W / 2.0f, baseline, paint);
        }
        sheet = new Canvas(batch.graphics, bitmap);
        for (int i = 0; i < GLYPHS.length(); i++) {
            regions[i] = new TextureRegion(sheet, i * CELL_W, 0.0f, CELL_W, CELL_H);
        }
    }
}
