package engine;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TextUtilTest {

    @Test
    public void stakeTakenAtMatchStartIsWhatALossCosts() {
        // GameScreen takes (int) (basePoints * winFactor) as minusRating when a match starts and
        // applyMoveResult charges (int) (factor * ratio) for a loss: Elo with K 200, scale 4000
        int[][] pairs = {{8000, 8000}, {6000, 8000}, {10000, 8000}};
        int[] losses = {100, 151, 48};
        for (int i = 0; i < pairs.length; i++) {
            int opponent = pairs[i][0];
            int rating = pairs[i][1];
            int loss = (int) (TextUtil.factor(rating) * TextUtil.ratio(opponent, rating));
            int stake = (int) (TextUtil.basePoints(rating) * TextUtil.winFactor(opponent, rating));
            assertEquals(losses[i], loss);
            assertEquals(loss, stake);
        }
    }
}
