package engine;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Static helpers: the store page, name display and the match rating arithmetic.
 *
 * Ratings are stored ten times the shown value (8000 shows as 800). The rating arithmetic is Elo:
 * a win gains factor * (1 - ratio), a loss costs factor * ratio, and the stake taken when an online
 * match starts, basePoints * winFactor, is that loss.
 */
public final class TextUtil {
    // Elo's 400-point scale, in stored units.
    private static final float ELO_SCALE = 4000.0f;
    // Elo's K: the most one result moves the rating (20 shown points), in stored units.
    private static final float K_FACTOR = 200.0f;

    private static String packageName = "";

    private TextUtil() {
    }

    /**
     * Keeps the package name for the store page.
     */
    public static void init(Context context) {
        packageName = context.getPackageName();
    }

    /**
     * Points the intent at this app's store page and returns it.
     */
    public static Intent prepareIntent(Intent intent) {
        intent.setData(Uri.parse("market://details?id=" + packageName));
        return intent;
    }

    /**
     * The player name as shown: trimmed, and "" for null.
     */
    public static String format(String name) {
        if (name == null) {
            return "";
        }
        return name.trim();
    }

    /**
     * Returns the player's expected score against the opponent, 0 to 1: 0.5 for equal ratings,
     * about 0.76 when the player is 2000 stored points (200 shown) higher.
     */
    public static float ratio(int opponentRating, int rating) {
        return (float) (1.0 / (1.0 + Math.pow(10.0, (opponentRating - rating) / ELO_SCALE)));
    }

    /**
     * Returns K, the largest change one result makes to the rating, in stored points; the same at
     * every rating.
     */
    public static float factor(int rating) {
        return K_FACTOR;
    }

    /**
     * Returns the share of basePoints at stake when a match starts: the player's expected score,
     * ratio(opponentRating, rating), so that basePoints * winFactor is what a loss costs.
     */
    public static float winFactor(int opponentRating, int rating) {
        return ratio(opponentRating, rating);
    }

    /**
     * Returns the points a match can cost at most, factor(rating).
     */
    public static float basePoints(int rating) {
        return factor(rating);
    }
}
