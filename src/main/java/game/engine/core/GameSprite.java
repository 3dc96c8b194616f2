/*
 * Holds the state that all sprites share and the two registries that BaseCanvas.run walks each
 * frame, ships first and then targets. Subclasses supply reset, update and draw. activate shows a
 * sprite and then calls reset. explode sets the flag and calls the listener's onSpriteRemoved
 * before it returns, so setListener must have run before any sprite explodes.
 */
package game.engine.core;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base sprite, with the registries of ships and targets that the game loop updates.
 */
public abstract class GameSprite
{
    public static Random random = new Random();

    public static int screenWidth;
    public static int screenHeight;

    /**
     * Both start empty. Each registration swaps in a new array, so a reference taken earlier keeps
     * the old contents.
     */
    public static GameSprite ships[] = new GameSprite[0];
    public static GameSprite targets[] = new GameSprite[0];

    /**
     * Told when a sprite explodes; the game canvas
     */
    public static BaseCanvas listener;

    protected Image image;
    protected int x, y, width, height;
    protected int speed;
    protected int points;
    protected int group, kind;
    protected boolean visible;
    protected boolean exploding;

    public static void registerShip(GameSprite ship)
    {
        ships = append(ships, ship);
    }

    public static void registerTarget(GameSprite target)
    {
        targets = append(targets, target);
    }

    /**
     * Copies the list into an array one slot longer and puts the sprite last. Registering the same
     * sprite twice lists it twice, and it is then updated twice per frame.
     */
    private static GameSprite[] append(GameSprite list[], GameSprite sprite)
    {
        GameSprite grown[] = new GameSprite[list.length + 1];
        System.arraycopy(list, 0, grown, 0, list.length);
        grown[list.length] = sprite;
        return grown;
    }

    public static void setListener(BaseCanvas canvas)
    {
        listener = canvas;
    }

    /**
     * A sprite starts inactive.
     */
    protected void initialize()
    {
        visible = false;
        exploding = false;
    }

    protected abstract void reset();

    public abstract void update();

    protected abstract void draw(Graphics g);

    public boolean isActive()
    {
        return visible;
    }

    public void activate()
    {
        visible = true;
        reset();
    }

    public void deactivate()
    {
        visible = false;
    }

    /**
     * Starts the explosion and tells the listener at once.
     */
    public void explode()
    {
        exploding = true;
        listener.onSpriteRemoved(this);
    }

    public boolean isExploding()
    {
        return exploding;
    }

    public void finishExplosion()
    {
        exploding = false;
    }

    /**
     * Empties a pool slot.
     */
    public void clear()
    {
        // clear leaves visible as it is, so a cleared sprite that was active stays in play until
        // deactivate is called.
        x = 0;
        y = 0;
        speed = 0;
        exploding = false;
    }

    public void setSpeed(int speed)
    {
        this.speed = speed;
    }

    public int getX()
    {
        return x;
    }

    public int getY()
    {
        return y;
    }

    public int getPoints()
    {
        return points;
    }
}
