/*
 * Moves a point from a start position to an end position over time, using one of two motions
 * chosen by type, then resets itself and can raise a finished flag. launch computes the offset,
 * straight-line distance and unit direction that update later uses, and update must be called each
 * frame with the elapsed time. Types above 500 are interpolated from the start toward the end by a
 * countdown timer. Other types step along the fixed launch direction at a speed that shrinks as
 * the target nears.
 */
package app.core;

import java.util.ArrayList;

public class Missile
{
    public float x;
    public float y;
    public float timer;
    public int type;
    public boolean launched;
    public ArrayList history = new ArrayList();
    public boolean finished;
    public int gridX;
    public int gridY;
    private float distance;
    private float dirX;
    private float dirY;
    private float endX;
    private float endY;
    private float deltaX;
    private float deltaY;
    public float posX;
    public float posY;

    public Missile()
    {
        reset();
    }

    /**
     * Sets the grid indices to -1.
     */
    public void clearGrid()
    {
        gridX = -1;
        gridY = -1;
    }

    public void reset()
    {
        this.distance = 0.0f;
        this.dirX = 0.0f;
        this.timer = 0.0f;
        this.dirY = 0.0f;
        this.y = 0.0f;
        this.x = 0.0f;
        this.posY = 0.0f;
        this.posX = 0.0f;
        this.endY = 0.0f;
        this.endX = 0.0f;
        this.deltaY = 0.0f;
        this.deltaX = 0.0f;
        this.launched = false;
        this.history.clear();
    }

    public boolean isAirborne()
    {
        return this.type > 500;
    }

    /**
     * Whether this type marks the missile as finished when its flight ends.
     */
    public boolean isSpecialType()
    {
        switch (this.type)
        {
            case 110:
            case 151:
                return true;
            default:
                return false;
        }
    }

    public void launch(float startX, float startY, float endX, float endY, int type)
    {

        this.posX = startX;
        this.posY = startY;
        this.endX = endX;
        this.endY = endY;
        this.deltaX = endX - startX;
        this.deltaY = endY - startY;
        this.launched = true;
        this.type = type;
        this.finished = false;
        // Type 15 and types above 500 start the timer at 1, and the rest start at -1, so the other
        // types begin moving on the first update.
        if (type == 15 || type > 500)
        {
            this.timer = 1.0f;
        }
        else
        {
            this.timer = -1.0f;
        }
        float angle = (float) Math.atan2(this.deltaY, this.deltaX);
        this.distance = (float) Math.sqrt(this.deltaX * this.deltaX + this.deltaY * this.deltaY);
        this.dirX = (float) Math.cos(angle);
        this.dirY = (float) Math.sin(angle);
    }

    public void launchFrom(float x, float y, int type)
    {
        // Starts from the current x and y fields, which reset sets to zero.
        launch(this.x, this.y, x, y, type);
    }

    public void setGrid(int gridX, int gridY)
    {
        this.gridX = gridX;
        this.gridY = gridY;
    }

    public void update(float deltaTime)
    {
        if (this.launched)
        {
            // types above 500 are placed by the timer; others travel along their direction after a delay
            if (this.type > 500)
            {
                this.timer -= deltaTime * 2.0f;
                if (this.timer < -1.5f)
                {
                    reset();
                    if (isSpecialType()) this.finished = true;
                    return;
                }
                // The position runs from the start at timer 1 to the end at timer 0 and holds
                // there, then resets once the timer drops below -1.5; at twice the elapsed time
                // this takes 1.25 seconds.
                float t = this.timer < 0.0f ? 0.0f : this.timer;
                this.posX = endX - (deltaX * t);
                this.posY = endY - (deltaY * t);
            }
            else
            {
                // Type 15 starts at 1, so this rate gives it a 0.2 second delay before it moves.
                this.timer -= deltaTime * 5.0f;
                if (this.timer < 0.0f)
                {
                    this.timer = 0.0f;
                    float targetX = this.endX - this.posX;
                    float targetY = this.endY - this.posY;
                    float distSq = targetX * targetX + targetY * targetY;
                    float speed = 12.0f;
                    if (this.type == -100)
                    {
                        speed = 15.0f;
                        distSq = (float) Math.sqrt(distSq) + 50.0f;
                    }
                    else
                    {
                        distSq = (float) Math.sqrt(distSq) + 40.0f;
                    }
                    // Speed grows with the remaining gap: with 100 units left it is 12 × 140 =
                    // 1680 per second, so the missile slows as it closes in, still along the
                    // launch direction rather than a re-aimed one.
                    speed *= distSq;
                    float moveStep = speed * deltaTime;
                    this.posX += this.dirX * moveStep;
                    this.posY += this.dirY * moveStep;
                    // The launch distance is the travel budget; reset leaves type intact, so
                    // isSpecialType still sees it afterwards.
                    if ((this.distance -= moveStep) <= 1.0f)
                    {
                        reset();
                        if (isSpecialType()) this.finished = true;
                    }
                }
            }
        }
    }
}
