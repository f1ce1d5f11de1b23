package app.core;

/**
 * One touch slot of a SlotPool. A new slot is free (kind 0) with every field at its default.
 * y grows downward, so the top edge is y - halfH.
 */
public class CardSlot
{
    public int kind;              // 0 free, 1 hit-tested button/column, 2 drag area (follows the pointer while hovered)
    public boolean locked;        // active/shown: only locked slots hover, drag and release
    public int group;             // caller tag
    public float x, y;            // centre
    public float halfW, halfH;    // half extents; the hit test is strict
    public String label;          // set by addLabeled
    public boolean hovered;       // touch is down and the pointer is inside
    public boolean flagged;       // released while hovered: a pending click, consumed by takeFlag/takeFlagIf
    public boolean held;          // touch went down inside and is not yet released
    public float grabX, grabY;    // pointer - centre at the last down, move inside, or up
    public float pivotX, pivotY;  // written at touch-down
    public float lastX, lastY;    // pointer - centre at touch-down
}
