package app.core;

/**
 * Holds four slot indices. Each is -1 after a reset.
 */
public class SlotIndices
{
    /**
     * Each index is -1 after reset, which marks it as unset.
     */
    public int firstIndex;
    public int secondIndex;
    public int thirdIndex;
    public int fourthIndex;

    public void reset()
    {
        fourthIndex = -1;
        thirdIndex = -1;
        secondIndex = -1;
        firstIndex = -1;
    }
}
