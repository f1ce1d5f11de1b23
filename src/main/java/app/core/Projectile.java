/*
 * launch stores a one-shot force, a clamped power and a heading. Each update turns that force into
 * velocity, moves the position by velocity times Trig.cos and Trig.sin of the angle, drains power
 * and applies drag. The projectile deactivates once its power is used up, and reset places it at
 * (-100, -100) with lane -1.
 */
package app.core;

import app.math.Trig;
import app.math.Vec2;

/**
 * A moving point with velocity, pending force and a decaying power.
 */
public class Projectile
{
    public Vec2 position = new Vec2();
    public Vec2 velocity = new Vec2();
    public Vec2 force = new Vec2();
    public float angle;
    public boolean active;
    public short lane;
    public float power;

    public Projectile()
    {
        reset();
    }

    public void reset()
    {
        position.set(-100.0F, -100.0F);
        velocity.set(0.0F, 0.0F);
        force.set(0.0F, 0.0F);
        active = false;
        lane = -1;
        power = 1.0F;
    }

    /**
     * Places the projectile and, when active, gives it a fresh force vector,
     * power and heading.
     */
    public void launch(float posX, float posY, boolean active, short lane, int accumulatedForce, float velocityMagnitude, float heading)
    {
        position.set(posX, posY);
        velocity.set(0.0F, 0.0F);
        force.set(0.0F, 0.0F);
        // With active false only the position and vectors are cleared, and the active flag, lane,
        // power and angle keep their previous values.
        if (active)
        {
            this.active = true;
            this.lane = lane;
            float componentForce = (accumulatedForce + 1) * velocityMagnitude;
            force.set(componentForce, componentForce);
            // Power is a hundredth of the force, clamped to 0.3–0.65: accumulatedForce 4 and
            // magnitude 10 give force 50 and power 0.5.
            power = componentForce * 0.01F;
            if (power < 0.3F)
            {
                power = 0.3F;
            }

            if (power > 0.65F)
            {
                power = 0.65F;
            }

            angle = heading * Vec2.DEG_TO_RAD;
        }
    }

    public void update(float dt)
    {
        if (active)
        {
            // The launch force is folded into velocity on the first update and then zeroed, so
            // later calls add nothing.
            applyVelocity();
            position.x = (this.position.x + (velocity.x * Trig.cos(angle)) * dt);
            position.y = (this.position.y + (velocity.y * Trig.sin(angle)) * dt);
            if (this.power > 0.0F)
            {
                this.power -= 0.2F * dt;
            }
            else
            {
                // Power falls 0.2 per second, so power 0.5 lasts about 2.5 seconds, and
                // deactivation happens on the update after it reaches zero.
                active = false;
            }

            applyDrag(dt);
        }
    }

    private void applyVelocity()
    {
        final float impulse = 10.0F;
        velocity.x += force.x * impulse;
        velocity.y += force.y * impulse;
        force.set(0.0F, 0.0F);
    }

    private void applyDrag(float dt)
    {
        final float dragCoefficient = 1.0F;
        float dragX = velocity.x * dragCoefficient * dt;
        float dragY = velocity.y * dragCoefficient * dt;
        // Each axis loses velocity times dt and is clamped at zero, so drag never reverses
        // direction even when dt is 1 or more.
        if (velocity.x > 0.0F)
        {
            velocity.x -= dragX;
            if (velocity.x < 0.0F)
            {
                velocity.x = 0.0F;
            }
        }
        else if (velocity.x < 0.0F)
        {
            velocity.x += dragX;
            if (velocity.x > 0.0F)
            {
                velocity.x = 0.0F;
            }
        }

        if (velocity.y > 0.0F)
        {
            velocity.y -= dragY;
            if (velocity.y < 0.0F)
            {
                velocity.y = 0.0F;
            }
        }
        else if (velocity.y < 0.0F)
        {
            velocity.y += dragY;
            if (velocity.y > 0.0F)
            {
                velocity.y = 0.0F;
            }
        }
    }
}
