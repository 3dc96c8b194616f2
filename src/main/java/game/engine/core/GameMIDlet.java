package game.engine.core;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

/**
 * Base MIDlet: shows a loading screen, builds the game canvas off the host's thread and shows it.
 */
public abstract class GameMIDlet extends MIDlet implements Runnable
{
    /**
     * Number of progress steps on the loading screen
     */
    public static int loadingSteps;

    public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public static String introText = "GET READY";
    public static Command startCommand = new Command("Start", Command.SCREEN, 1);

    protected BaseCanvas canvas;

    LoadingScreen loadingScreen;

    protected void startApp()
    {
        BaseCanvas.demoMode = "true".equals(getAppProperty("Demo-Mode"));

        // A resume shows the canvas built by the first call.
        if(canvas != null)
        {
            Display.getDisplay(this).setCurrent(canvas);
            return;
        }

        loadingScreen = new LoadingScreen(getAppName());
        Display.getDisplay(this).setCurrent(loadingScreen);

        // init() builds the canvas on its own thread, so the loading screen can repaint meanwhile.
        new Thread(this).start();
    }

    public void run()
    {
        init();
    }

    public abstract void init();

    public abstract String getAppName();

    protected void setCanvas(BaseCanvas canvas)
    {
        this.canvas = canvas;
        canvas.addCommand(startCommand);
        canvas.setCommandListener(canvas);
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
    }
}
