package app.game;

public class EventRecorder {
    public int count;
    public String dealCode;
    public int elapsedTime;
    public int[] records = new int[700];
    public int moveCount;

    public EventRecorder() {
        reset();
    }

    /**
     * dealCode, elapsedTime and moveCount are left unchanged.
     */
    public void reset() {
        this.count = 0;
        for (int i = 0; i < 700; i++) {
            this.records[i] = 0;
        }
    }

    // Packs one event into a single int; ignored once 700 events are stored.
    public void record(int from, int to, int fromRow, int toRow, boolean revealed) {
        int index = this.count;
        if (index >= 700) {
            return;
        }
        // Packs decimal fields by place value, so values must stay in range or they overlap. For
        // example, record(0,3,2,5,true) stores 10303051.
        this.records[index] = ((from + 1) * 10000000) + (to * 100000) + ((fromRow + 1) * 1000) + (toRow * 10) + (revealed ? 1 : 0);
        this.count = index + 1;
    }
}
