/*
 * Manages a fixed pool of 64 CardSlot objects as rectangular pointer targets. A slot with kind 0
 * is free; addLabeled fills the first free slot, and the pointer scans stop at the first free
 * slot, so occupied slots must stay packed from index 0. Only locked slots take part in pointer
 * handling. hover marks locked slots under the pointer, drag keeps that up to date as the pointer
 * moves, and release flags any slot still hovered. takeFlag reads that flag once and clears it.
 */
package app.core;

import app.game.GameAssets;

public class SlotPool
{
    public CardSlot[] slots = new CardSlot[64];

    public SlotPool()
    {
        for (int i = 0; i < this.slots.length; i++)
        {
            this.slots[i] = new CardSlot();
        }
    }

    public void finish(int slotIndex)
    {
        CardSlot slot = this.slots[slotIndex];
        // Locking an already locked slot returns early, so its hovered and flagged states survive.
        if (slot.locked)
        {
            return;
        }
        slot.locked = true;
        slot.hovered = false;
        slot.flagged = false;
    }

    public int add(int kind, int group, float x, float y, float halfW, float halfH)
    {
        return addLabeled(kind, group, x, y, halfW, halfH, "");
    }

    public int addLabeled(int kind, int group, float x, float y, float halfW, float halfH, String label)
    {

        // Returns the first free index, or -1 when all 64 slots are in use; the hovered, held and
        // flag states are not reset here.
        for (int i = 0; i < slots.length; i++)
        {

            if (slots[i].kind == 0)
            {
                slots[i].kind = kind;
                slots[i].locked = false;
                slots[i].group = group;
                slots[i].x = x;
                slots[i].y = y;
                slots[i].halfW = halfW;
                slots[i].halfH = halfH;
                slots[i].label = label;
                return i;
            }
        }
        return -1;
    }

    public void clearAll()
    {

        for (int i = 0; i < slots.length; i++)
        {

            slots[i].locked = false;
            slots[i].hovered = false;
            slots[i].flagged = false;
        }
    }

    public void clear(int index)
    {

        slots[index].locked = false;
        slots[index].hovered = false;
        slots[index].flagged = false;
    }

    public boolean takeFlag(int index)
    {
        return takeFlagIf(index, true);
    }

    public boolean takeFlagIf(int index, boolean playSound)
    {
        // The flag counts only for a locked slot, and it is cleared whether or not it counted, so
        // each click is reported once.
        boolean flag = slots[index].flagged && slots[index].locked;

        if (flag && playSound)
        {
            GameAssets.playSound(0);
        }

        slots[index].flagged = false;
        return flag;
    }

    public CardSlot get(int index)
    {
        return slots[index];
    }

    public void hover(float mx, float my)
    {

        for (int i = 0; i < slots.length; i++)
        {
            if (slots[i].kind == 0)
            {
                return;
            }

            if (!slots[i].locked)
            {
                continue;
            }

            // The bounds are open: a slot at x 100 with halfW 20 accepts a pointer x strictly
            // between 80 and 120.
            if (mx > slots[i].x - slots[i].halfW && mx < slots[i].x + slots[i].halfW &&
                    my > slots[i].y - slots[i].halfH && my < slots[i].y + slots[i].halfH)
            {

                slots[i].hovered = true;
                slots[i].held = true;
                // The grab, pivot and last offsets all start as the pointer's position relative to
                // the slot centre.
                slots[i].grabX = mx - slots[i].x;
                slots[i].grabY = my - slots[i].y;
                slots[i].pivotX = mx - slots[i].x;
                slots[i].pivotY = my - slots[i].y;
                slots[i].lastX = mx - slots[i].x;
                slots[i].lastY = my - slots[i].y;
                continue;
            }
            else
            {
                slots[i].hovered = false;
                slots[i].held = false;
            }
        }
    }

    public void release(float mx, float my)
    {

        for (int i = 0; i < slots.length; i++)
        {
            if (slots[i].kind == 0)
            {
                return;
            }

            if (slots[i].locked)
            {
                slots[i].held = false;

                // Only a slot still hovered at release becomes flagged, meaning the pointer ended
                // inside it.
                if (slots[i].hovered)
                {
                    slots[i].hovered = false;
                    slots[i].flagged = true;
                    slots[i].grabX = mx - slots[i].x;
                    slots[i].grabY = my - slots[i].y;
                }
            }
        }
    }

    public void drag(float mx, float my)
    {

        for (int i = 0; i < slots.length; i++)
        {

            if (slots[i].kind == 0)
            {
                return;
            }

            if (slots[i].locked)
            {
                // kind 2 follows the pointer only while hovered
                if (slots[i].kind == 2)
                {
                    if (slots[i].hovered)
                    {
                        slots[i].grabX = mx - slots[i].x;
                        slots[i].grabY = my - slots[i].y;
                        // A hovered kind-2 slot tracks the pointer and ends the scan, so slots
                        // after it are not updated on this move.
                        return;
                    }
                }
                else
                {
                    // Other kinds recompute hovered from the bounds, so moving onto one of them
                    // lets a later release flag it.
                    if (mx > slots[i].x - slots[i].halfW && mx < slots[i].x + slots[i].halfW &&
                            my > slots[i].y - slots[i].halfH && my < slots[i].y + slots[i].halfH)
                    {

                        slots[i].grabX = mx - slots[i].x;
                        slots[i].grabY = my - slots[i].y;
                        slots[i].hovered = true;
                        continue;
                    }
                    else
                    {
                        slots[i].hovered = false;
                    }
                }
            }
        }
    }

    public void place(int index, int kind, int group, float x, float y, float halfW, float halfH)
    {
        placeOptional(index, kind, group, x, y, halfW, halfH, true);
    }

    public void placeOptional(int index, int kind, int group, float x, float y, float halfW, float halfH, boolean lock)
    {
        slots[index].kind = kind;
        slots[index].group = group;
        slots[index].x = x;
        slots[index].y = y;
        slots[index].halfW = halfW;
        slots[index].halfH = halfH;

        // Without lock the slot keeps its previous locked, hovered and flagged states.
        if (lock)
        {
            finish(index);
        }
    }
}
