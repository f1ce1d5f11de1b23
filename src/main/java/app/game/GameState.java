/*
 * Keeps a player's settings, results and recorded game, and converts them to and from a versioned
 * JSON text held in SharedPreferences. loadFromJson first resets fields through setDefaults and
 * then overwrites them from the text, while toString builds the same keys back. The rating is held
 * with GameActivity.randomId added and has it removed when written or read through getRating. The
 * last ten results sit in a rolling array that is packed two bits per entry for storage.
 */
package app.game;

import android.content.SharedPreferences;

import com.obvora.drspider.GameActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class GameState {
    public boolean musicDisabled = false;
    public boolean soundDisabled = false;
    public boolean unrestrictedDeal = true;
    public int streak = 0;
    public int bestStreak = 0;
    public int rating = GameActivity.randomId + 8000;
    public int wins = 0;
    public int losses = 0;
    public int draws = 0;
    public int minusRating = 0;
    public int resetCount = 0;
    public int dissWin = 0;
    public int orientation = 0;
    public int cardSuit = 1;
    public final int[] lastStats = new int[10];
    public EventRecorder notation = new EventRecorder();
    public String lastJson = null;
    public String playerId = "";

    public GameState() {
    }

    public GameState(SharedPreferences sharedPreferences, String key) {
        loadFromJson(sharedPreferences.getString(key, ""));
    }

    /**
     * Builds state from a JSON string, or leaves only the field initializers in place when the
     * string is null.
     */
    public GameState(String json) {
        // For null input, setDefaults is not run, so only the field initializers apply (rating
        // with its offset).
        if (json == null) {
            return;
        }
        loadFromJson(json);
    }

    public int getGameCount() {
        return this.wins + this.losses + this.draws;
    }

    /**
     * Removes the offset added to rating on load and in setDefaults, so a stored iRating of 8000
     * reads back as 8000.
     */
    public int getRating() {
        return this.rating - GameActivity.randomId;
    }

    public void loadFromJson(String text) {
        // Defaults are applied first, so empty text or unreadable JSON leaves a default state;
        // notation and playerId are not reset here and keep their prior values.
        setDefaults();
        if (text == null || text.trim().equals("")) {
            return;
        }
        try {
            JSONObject json = new JSONObject(text);
            // Any failure in this block, including a version mismatch, is swallowed, so fields
            // read before it keep their loaded values and later ones keep defaults, while the keys
            // after the block are still read.
            try {
                String version = json.getString("version");
                if (!version.equals("1.0")) {
                    throw new RuntimeException("Unexpected loot format " + version);
                }
                this.musicDisabled = json.getBoolean("musicDisabled");
                this.soundDisabled = json.getBoolean("soundDisabled");
                this.streak = json.getInt("iStreak");
                this.rating = GameActivity.randomId + json.getInt("iRating");
                this.streak = json.getInt("iStreak");
                this.wins = json.getInt("iWin");
                this.losses = json.getInt("iLose");
                this.draws = json.getInt("iDraw");
                this.cardSuit = json.getInt("iCardSuit");
                this.orientation = json.getInt("iOrientation");
                this.unrestrictedDeal = json.getBoolean("unrestrictedDeal");
                if (this.cardSuit != 1 && this.cardSuit != 2 && this.cardSuit != 4) {
                    this.cardSuit = 1;
                }
                // Each of the last 10 results is packed into 2 bits.
                int packedStats = json.getInt("iLastStats");
                for (int i = 0; i < 10; i++) {
                    int shift = i * 2;
                    // Index i uses bits 2i and 2i+1, so for a packed value of 7, entry 0 is 7 & 3
                    // = 3 and entry 1 is (12 & 7) >> 2 = 1.
                    this.lastStats[i] = ((3 << shift) & packedStats) >> shift;
                }
                JSONObject notationJson = json.getJSONObject("notation");
                this.notation.count = notationJson.getInt("iCount");
                this.notation.moveCount = notationJson.getInt("iMoveCount");
                this.notation.elapsedTime = notationJson.getInt("iTime");
                this.notation.dealCode = notationJson.getString("strDeal");
                for (int i = 0; i < 700; i++) {
                    this.notation.records[i] = notationJson.getInt("iMoveInfo" + i);
                }
            } catch (Exception ignored) {
            }
            // A stored rating deduction is applied as a loss.
            int deduction = json.getInt("iMinusRating");
            this.minusRating = deduction;
            // Both branches lower the rating by the size of the deduction, so 50 and -50 each
            // subtract 50.
            if (deduction != 0) {
                if (deduction > 0) {
                    this.losses++;
                    this.rating -= deduction;
                } else if (deduction < 0) {
                    this.losses++;
                    this.rating += deduction;
                }
                addStat(3);
                // A loss ends a positive streak at -1 and extends a non-positive one, so 2 becomes
                // -1, 0 becomes -1 and -2 becomes -3.
                if (this.streak > 0) {
                    this.streak = -1;
                } else {
                    this.streak = this.streak - 1;
                }
            }
            // Cleared once applied, so the next save writes 0 and the same deduction is not
            // counted again on a later load.
            this.minusRating = 0;
            this.resetCount = json.getInt("iReset");
            this.bestStreak = json.getInt("iBestStreak");
            this.dissWin = json.getInt("iDissWin");
            this.playerId = json.getString("myID");
        } catch (JSONException ignored) {
        }
    }

    /**
     * Shifts every entry one place toward index 0, dropping the oldest at index 0 and putting the
     * newest at index 9.
     */
    public void addStat(int result) {
        for (int i = 0; i < 9; i++) {
            this.lastStats[i] = this.lastStats[i + 1];
        }
        this.lastStats[9] = result;
    }

    /**
     * Clears counters and recent results but keeps rating, settings and notation, and counts the
     * reset.
     */
    public void resetSession() {
        this.streak = 0;
        this.bestStreak = 0;
        this.wins = 0;
        this.losses = 0;
        this.draws = 0;
        this.minusRating = 0;
        this.resetCount++;
        for (int i = 0; i < 10; i++) {
            this.lastStats[i] = 0;
        }
    }

    public void saveTo(SharedPreferences sharedPreferences, String key) {
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString(key, toString());
        // apply writes the preference asynchronously and reports no errors to the caller.
        edit.apply();
    }

    public void setDefaults() {
        this.musicDisabled = false;
        this.soundDisabled = false;
        this.unrestrictedDeal = true;
        this.streak = 0;
        this.bestStreak = 0;
        this.rating = GameActivity.randomId + 8000;
        this.wins = 0;
        this.losses = 0;
        this.draws = 0;
        this.minusRating = 0;
        this.resetCount = 0;
        this.dissWin = 0;
        this.cardSuit = 1;
        this.orientation = 0;
        for (int i = 0; i < 10; i++) {
            this.lastStats[i] = 0;
        }
    }

    @Override
    public String toString() {
        // Besides returning the JSON, stores it in lastJson as a side effect, so saveTo also
        // updates that field.
        try {
            JSONObject json = new JSONObject();
            json.put("version", "1.0");
            json.put("musicDisabled", this.musicDisabled);
            json.put("soundDisabled", this.soundDisabled);
            json.put("iStreak", this.streak);
            json.put("iBestStreak", this.bestStreak);
            json.put("iRating", this.rating - GameActivity.randomId);
            json.put("iWin", this.wins);
            json.put("iLose", this.losses);
            json.put("iDraw", this.draws);
            json.put("iMinusRating", this.minusRating);
            json.put("iReset", this.resetCount);
            json.put("iDissWin", this.dissWin);
            json.put("iOrientation", this.orientation);
            json.put("iCardSuit", this.cardSuit);
            json.put("unrestrictedDeal", this.unrestrictedDeal);
            json.put("myID", this.playerId);
            int packedStats = 0;
            for (int i = 0; i < 10; i++) {
                // Entries are masked to two bits, so only values 0 to 3 round-trip; entries 3 and
                // 1 in slots 0 and 1 pack to 3 + 4 = 7.
                packedStats += (this.lastStats[i] & 3) << (i * 2);
            }
            json.put("iLastStats", packedStats);
            JSONObject notationJson = new JSONObject();
            notationJson.put("iCount", this.notation.count);
            notationJson.put("iMoveCount", this.notation.moveCount);
            notationJson.put("iTime", this.notation.elapsedTime);
            notationJson.put("strDeal", this.notation.dealCode);
            // Writes move entries 0 to 699 as separate keys, matching the read loop in
            // loadFromJson.
            for (int i = 0; i < 700; i++) {
                notationJson.put("iMoveInfo" + i, this.notation.records[i]);
            }
            json.put("notation", notationJson);
            String text = json.toString();
            this.lastJson = text;
            return text;
        } catch (JSONException e) {
            e.printStackTrace();
            throw new RuntimeException("Error converting save data to JSON.", e);
        } catch (Exception e) {
            throw new RuntimeException("Error converting save data to JSON.", e);
        }
    }
}
