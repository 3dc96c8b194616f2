package game.engine.core;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Loading screen: the app name, a progress bar of GameMIDlet.loadingSteps steps and the
 * watermark once it is loaded.
 */
public class LoadingScreen extends Canvas
{
    private final String appName;
    private int step;

    LoadingScreen(String appName)
    {
        this.appName = appName;
    }

    public void setStep(int step)
    {
        this.step = step;
        repaint();
    }

    protected void paint(Graphics g)
    {
        int w = getWidth();
        int h = getHeight();

        g.setColor(0x000000);
        g.fillRect(0, 0, w, h);

        g.setColor(0xFFFFFF);
        g.setFont(GameMIDlet.smallFont);
        g.drawString(appName, w / 2, h / 4, Graphics.TOP | Graphics.HCENTER);

        if(BaseCanvas.watermark != null)
        {
            g.drawImage(BaseCanvas.watermark, w / 2, h / 2, Graphics.VCENTER | Graphics.HCENTER);
        }

        // The bar fills one part per step done.
        int barWidth = w - 20;
        g.drawRect(10, h * 3 / 4, barWidth, 8);
        if(GameMIDlet.loadingSteps > 0)
        {
            g.fillRect(10, h * 3 / 4, barWidth * step / GameMIDlet.loadingSteps, 8);
        }
    }
}
