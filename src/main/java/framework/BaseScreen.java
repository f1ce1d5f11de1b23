package framework;

import android.content.Context;

import app.framework.Game;
import app.graphics.GLGraphics;

import engine.Renderer;

/**
 * A screen: the game (the activity), its GL graphics and the activity as a Context.
 */
public abstract class BaseScreen implements Renderer {
    protected Game game;
    protected GLGraphics graphics;
    protected Context context;

    public BaseScreen(Game game) {
        this.game = game;
        this.graphics = game.getGraphics();
        this.context = (Context) game;
    }
}
