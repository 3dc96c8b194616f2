package game.engine.core;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * Base game canvas: runs the game loop, starts and ends games, and listens to the sprites.
 */
public abstract class BaseCanvas extends Canvas implements Runnable, CommandListener
{
    public static Image watermark;

    /**
     * Set from the MIDlet's Demo-Mode attribute
     */
    public static boolean demoMode;

    protected final int canvasWidth;
    protected final int canvasHeight;

    protected final LoadingScreen loadProgress;

    /**
     * The game loop; the subclass starts it once it is built.
     */
    protected final Thread gameThread = new Thread(this);

    protected int score, lives, asteroidCount;
    protected boolean painting;
    protected boolean showingSplash = true;

    public BaseCanvas(GameMIDlet game)
    {
        canvasWidth = getWidth();
        canvasHeight = getHeight();
        GameSprite.screenWidth = canvasWidth;
        GameSprite.screenHeight = canvasHeight;

        loadProgress = game.loadingScreen;
    }

    /**
     * Moves every ship and target, then repaints, about 20 times a second.
     */
    public void run()
    {
        while(true)
        {
            for(int i = 0; i < GameSprite.ships.length; i++)
            {
                GameSprite.ships[i].update();
            }
            for(int i = 0; i < GameSprite.targets.length; i++)
            {
                GameSprite.targets[i].update();
            }

            repaint();
            serviceRepaints();

            try
            {
                Thread.sleep(50);
            }
            catch(InterruptedException exc)
            {
            }
        }
    }

    public void commandAction(Command c, Displayable d)
    {
        if(c == GameMIDlet.startCommand)
        {
            startLevel();
        }
    }

    protected void startLevel()
    {
        showingSplash = false;
    }

    protected void endGame()
    {
        showingSplash = true;
    }

    protected int mapKey(int keyCode)
    {
        return getGameAction(keyCode);
    }

    /**
     * Pads the value with leading zeros to the given number of digits.
     */
    public static String formatNumber(int value, int digits)
    {
        String text = Integer.toString(value);
        while(text.length() < digits)
        {
            text = "0" + text;
        }
        return text;
    }

    /**
     * Called when a ship's explosion ends and when the level changes.
     */
    public abstract void update();

    /**
     * Called when a sprite is shot, rammed or leaves by hyperspace.
     */
    public abstract void onSpriteRemoved(GameSprite sprite);
}
