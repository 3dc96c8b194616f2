/*
 * Sets four loading steps, matching the steps GameScreen.loadImages reports, and creates the game
 * screen once on init.
 */
import game.engine.core.GameMIDlet;

public class AstroBelt extends GameMIDlet
{
    protected void startApp()
    {
        GameMIDlet.loadingSteps = 4;

        super.startApp();
    }

    public synchronized void init()
    {
        if (canvas == null)
            super.setCanvas(new GameScreen(this));
    }

    public String getAppName() { return "Astro Belt"; }
}
