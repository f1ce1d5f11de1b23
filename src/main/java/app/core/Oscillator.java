/*
 * Adds twice the speed to phase each tick, wrapping past 1000 to minus deltaTime times amplitude.
 */
package app.core;

public class Oscillator
{

    public float amplitude;
    public float speed;
    public float phase = 1000f;

    public void tick(float deltaTime)
    {
        phase += speed * 2f;

        if (phase > 1000.0f)
        {
            phase = -(deltaTime * amplitude);
        }
    }
}
