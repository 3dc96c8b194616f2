package game.engine.core;

import javax.microedition.lcdui.Graphics;

/**
 * A shot that flies in a straight line and explodes the first target it hits.
 */
public class Bullet extends GameSprite
{
    /**
     * A wrapping bullet crosses the screen edges and ends after one screen's travel; any other
     * ends at the edge.
     */
    private final boolean wrap;

    private int strokeStyle = Graphics.SOLID;
    private int color;

    private int dx, dy;
    private int travelled;

    public Bullet(boolean wrap)
    {
        super();

        initialize();

        this.wrap = wrap;
    }

    /**
     * Sets the stroke style it is drawn with: Graphics.SOLID or Graphics.DOTTED.
     */
    public void setMode(int mode)
    {
        strokeStyle = mode;
    }

    public void setColor(int color)
    {
        this.color = color;
    }

    /**
     * Fires from (x, y), moving (dx, dy) times the speed on each update.
     */
    public void fire(int x, int y, int dx, int dy)
    {
        this.x = x;
        this.y = y;
        this.dx = dx;
        this.dy = dy;

        activate();
    }

    protected void reset()
    {
        travelled = 0;
    }

    public void draw(Graphics g)
    {
        if(!visible)
        {
            return;
        }

        g.setColor(color);
        g.setStrokeStyle(strokeStyle);
        g.drawLine(x, y, x - dx, y - dy);
        g.setStrokeStyle(Graphics.SOLID);
    }

    public void update()
    {
        update(GameSprite.targets);
    }

    public void update(GameSprite targets[])
    {
        if(!visible)
        {
            return;
        }

        x += dx * speed;
        y += dy * speed;
        travelled += (Math.abs(dx) + Math.abs(dy)) * speed;

        if(wrap)
        {
            x = (x + GameSprite.screenWidth) % GameSprite.screenWidth;
            y = (y + GameSprite.screenHeight) % GameSprite.screenHeight;
            if(travelled > Math.max(GameSprite.screenWidth, GameSprite.screenHeight))
            {
                deactivate();
                return;
            }
        }
        else
        if(x < 0 || y < 0 || x >= GameSprite.screenWidth || y >= GameSprite.screenHeight)
        {
            deactivate();
            return;
        }

        for(int i = 0; i < targets.length; i++)
        {
            GameSprite t = targets[i];
            if(t.isActive() && !t.isExploding() &&
               x >= t.x && x < t.x + t.width && y >= t.y && y < t.y + t.height)
            {
                deactivate();
                t.explode();
                return;
            }
        }
    }
}
