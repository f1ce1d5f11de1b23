package app.game;

import android.content.SharedPreferences;

import com.obvora.drspider.GameActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Player settings, results and the move record, persisted as one JSON string. In memory, rating
 * carries the GameActivity.randomId offset; the JSON form does not.
 */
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

    public GameState(SharedPreferences sharedPreferences, String str) {
        // A missing key reads as "", which leaves every field at its default.
        loadFromJson(sharedPreferences.getString(str, ""));
    }

    public GameState(String str) {
        // For null input, setDefaults is not run, so only the field initializers apply (rating
        // with its offset).
        if (str == null) {
            return;
        }
        loadFromJson(str);
    }

    public int getGameCount() {
        return this.wins + this.losses + this.draws;
    }

    public int getRating() {
        return this.rating - GameActivity.randomId;
    }

    public void loadFromJson(String str) {
        // Defaults come first so that any field the JSON lacks keeps a sane value. notation and
        // playerId are not reset here.
        setDefaults();
        if (str == null || str.trim().equals("")) {
            return;
        }
        try {
            JSONObject jSONObject = new JSONObject(str);
            // Any failure in this block, including a version mismatch, abandons the rest of it.
            // Values already read are kept, and loading continues with iMinusRating.
            try {
                String string = jSONObject.getString("version");
                if (!string.equals("1.0")) {
                    throw new RuntimeException("Unexpected loot format " + string);
                }
                this.musicDisabled = jSONObject.getBoolean("musicDisabled");
                this.soundDisabled = jSONObject.getBoolean("soundDisabled");
                this.streak = jSONObject.getInt("iStreak");
                // Re-apply the in-memory offset. For example, with randomId 37 and stored iRating
                // 8000, rating becomes 8037, and getRating returns 8000.
                this.rating = GameActivity.randomId + jSONObject.getInt("iRating");
                this.streak = jSONObject.getInt("iStreak");
                this.wins = jSONObject.getInt("iWin");
                this.losses = jSONObject.getInt("iLose");
                this.draws = jSONObject.getInt("iDraw");
                this.cardSuit = jSONObject.getInt("iCardSuit");
                this.orientation = jSONObject.getInt("iOrientation");
                this.unrestrictedDeal = jSONObject.getBoolean("unrestrictedDeal");
                int i = this.cardSuit;
                if (i != 1 && i != 2 && i != 4) {
                    this.cardSuit = 1;
                }
                // Each of the last 10 results is packed into 2 bits.
                int i2 = jSONObject.getInt("iLastStats");
                for (int i3 = 0; i3 < 10; i3++) {
                    int[] iArr = this.lastStats;
                    int i4 = i3 * 2;
                    iArr[i3] = ((3 << i4) & i2) >> i4;
                }
                JSONObject jSONObject2 = jSONObject.getJSONObject("notation");
                this.notation.count = jSONObject2.getInt("iCount");
                this.notation.slot = jSONObject2.getInt("iMoveCount");
                this.notation.mode = jSONObject2.getInt("iTime");
                this.notation.label = jSONObject2.getString("strDeal");
                // records must hold at least 700 entries.
                for (int i5 = 0; i5 < 700; i5++) {
                    this.notation.records[i5] = jSONObject2.getInt("iMoveInfo" + i5);
                }
            } catch (Exception unused) {
            }
            // A stored rating deduction is applied as a loss.
            int i6 = jSONObject.getInt("iMinusRating");
            this.minusRating = i6;
            if (i6 != 0) {
                if (i6 > 0) {
                    this.losses++;
                    this.rating -= i6;
                } else if (i6 < 0) {
                    this.losses++;
                    this.rating += i6;
                }
                addStat(3);
                int i7 = this.streak;
                if (i7 > 0) {
                    // A winning streak turns into a one-loss streak; otherwise the losing streak
                    // grows by one.
                    this.streak = -1;
                } else {
                    this.streak = i7 - 1;
                }
            }
            // Cleared so that a later save does not record the deduction again.
            this.minusRating = 0;
            this.resetCount = jSONObject.getInt("iReset");
            this.bestStreak = jSONObject.getInt("iBestStreak");
            this.dissWin = jSONObject.getInt("iDissWin");
            this.playerId = jSONObject.getString("myID");
        } catch (JSONException unused2) {
        }
    }

    /**
     * Drops the oldest result at index 0 and puts the newest at index 9. Only the low 2 bits
     * survive toString.
     */
    public void addStat(int i) {
        for (int i2 = 0; i2 < 9; i2++) {
            int[] iArr = this.lastStats;
            iArr[i2] = iArr[i2 + 1];
        }
        this.lastStats[9] = i;
    }

    /**
     * Keeps the rating and settings, and counts how many times a reset has happened.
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

    public void saveTo(SharedPreferences sharedPreferences, String str) {
        SharedPreferences.Editor edit = sharedPreferences.edit();
        // apply() writes asynchronously. It returns before the data is on disk and reports no
        // failure.
        edit.putString(str, toString());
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
        try {
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("version", "1.0");
            jSONObject.put("musicDisabled", this.musicDisabled);
            jSONObject.put("soundDisabled", this.soundDisabled);
            jSONObject.put("iStreak", this.streak);
            jSONObject.put("iBestStreak", this.bestStreak);
            // Strip the offset so that the stored value does not depend on randomId.
            jSONObject.put("iRating", this.rating - GameActivity.randomId);
            jSONObject.put("iWin", this.wins);
            jSONObject.put("iLose", this.losses);
            jSONObject.put("iDraw", this.draws);
            jSONObject.put("iMinusRating", this.minusRating);
            jSONObject.put("iReset", this.resetCount);
            jSONObject.put("iDissWin", this.dissWin);
            jSONObject.put("iOrientation", this.orientation);
            jSONObject.put("iCardSuit", this.cardSuit);
            jSONObject.put("unrestrictedDeal", this.unrestrictedDeal);
            jSONObject.put("myID", this.playerId);
            int i = 0;
            for (int i2 = 0; i2 < 10; i2++) {
                // Mask each result to 2 bits so that it cannot bleed into the neighbouring slot.
                // Ten slots use 20 bits.
                i += (this.lastStats[i2] & 3) << (i2 * 2);
            }
            jSONObject.put("iLastStats", i);
            JSONObject jSONObject2 = new JSONObject();
            jSONObject2.put("iCount", this.notation.count);
            jSONObject2.put("iMoveCount", this.notation.slot);
            jSONObject2.put("iTime", this.notation.mode);
            jSONObject2.put("strDeal", this.notation.label);
            for (int i3 = 0; i3 < 700; i3++) {
                jSONObject2.put("iMoveInfo" + i3, this.notation.records[i3]);
            }
            jSONObject.put("notation", jSONObject2);
            String jSONObject3 = jSONObject.toString();
            this.lastJson = jSONObject3;
            return jSONObject3;
        } catch (JSONException e) {
            e.printStackTrace();
            throw new RuntimeException("Error converting save data to JSON.", e);
        } catch (Exception e2) {
            throw new RuntimeException("Error converting save data to JSON.", e2);
        }
    }
}
