/*
 * Runs the game on a double-buffered canvas. It loads the images, builds a pool of 16 asteroids
 * and one ship, and paints the blinking splash, the intro overlay or the running game into an
 * offscreen image. Sprite callbacks drive the rules: a removed ship costs a life, and a removed
 * asteroid scores and then either grows into an extra pooled copy or, if it was the last one,
 * starts the next level. update is the hand-off after a level clear or a finished explosion. It
 * returns the ship to intro mode until the centre is free, or ends the game when the lives run
 * out.
 */
import game.engine.core.BaseCanvas;
import game.engine.core.GameMIDlet;
import game.engine.core.GameSprite;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game canvas: draws the ship, asteroids and HUD and runs level progression.
 */
class GameScreen extends BaseCanvas
{
    /**
     * These are static so Asteroid can read its variant images directly, indexed by the VARIANT
     * constants.
     */
    public static Image introImages[] =
        new Image[2];
    public static Image asteroidImages[] =
        new Image[3];
    public static Image shipImage;
    public static Image backgroundImage;

    /**
     * Offscreen image that every frame is drawn into before a single copy to the screen in paint.
     */
    private final Image buffer;

    private final Graphics bufferGraphics;

    /**
     * Pool of asteroids, reused as they are destroyed and split
     */
    private final Asteroid asteroids[] = new Asteroid[16];
    private final PlayerShip ship;

    private boolean blinkState = true;// toggles the splash image each frame

    /**
     * The current level, starting at 1; spawnAsteroids derives the asteroid count and speed from
     * it.
     */
    private int level;

    /**
     * While this is true, paint overlays the intro and keyPressed ignores every key. drawIntro
     * clears it once the ship is placed.
     */
    private boolean introMode   = false;
    private int     introTimer  = 0;

    public GameScreen(GameMIDlet game)
    {
        super(game);
        // Must run before the asteroids are created, because the Asteroid constructor reads
        // asteroidImages[Asteroid.VARIANT_SMALL].
        loadImages();

        buffer = Image.createImage(canvasWidth,canvasHeight);
        bufferGraphics = buffer.getGraphics();

        // Registers this screen with GameSprite as its listener before any sprite is created.
        GameSprite.setListener(this);
        for(int i = 0; i < asteroids.length; i++)
        {
                               asteroids[i] = new Asteroid();
        }
        ship = new PlayerShip();

        // The game thread starts last, once the buffer and every sprite exist.
        gameThread.start();
    }

    public void loadImages()
    {
        try
        {
            // Yields between loads so other threads, such as the one showing the loading progress,
            // get to run.
            Thread.yield();

            introImages [ 0 ] = Image.createImage("/intro1.png");
            introImages [ 1 ] = Image.createImage("/intro2.png");
            BaseCanvas.watermark = Image.createImage("/watermark.png");

            shipImage = Image.createImage("/ship.png");
            loadProgress.setStep(1);
            Thread.yield();

            loadProgress.setStep(2);
            Thread.yield();

            asteroidImages [ Asteroid.VARIANT_SMALL  ] =
                Image.createImage("/ast1.png");
            asteroidImages [ Asteroid.VARIANT_MEDIUM ] =
                Image.createImage("/ast2.png");
            asteroidImages [ Asteroid.VARIANT_LARGE  ] =
                Image.createImage("/ast3.png");

            loadProgress.setStep(3);
            Thread.yield();


            backgroundImage = Image.createImage("/background.png");

            loadProgress.setStep(4);
        }
        catch(Exception exc)
        {
            // images that fail to load stay null
        }
    }

    /**
     * Starts a new game at level 1 with three lives.
     */
    protected void startLevel()
    {
        super.startLevel();

        for(int i = 0; i < asteroids.length; i++)
        {
           // Each pool slot is cleared and deactivated so no asteroid from a previous game carries
           // over.
           asteroids[i].clear();
           asteroids[i].deactivate();
        }
               score = 0;
               lives = 3;

        level = 1;

        introMode  = true;
        introTimer = 0;

        spawnAsteroids();
    }

    public void update()
    {
        // Called after a level clear and after the ship's explosion ends. With no lives left the
        // game ends. Otherwise the ship is removed, and intro mode brings it back at the centre
        // once that area is clear.
        if(lives <= 0)
        {
            ship.deactivate();

            super.endGame();

            introMode = false;
        }
        else
        {
            introMode = true;
            introTimer = 0;
            ship.deactivate();
        }

        // Demo mode stops on reaching level 3. lives is set to zero so any later call also ends
        // the game.
        if(level == 3 && BaseCanvas.demoMode)
        {
            ship.deactivate();

            super.endGame();

            introMode = false;
            lives = 0;
        }
    }

    protected void paint(Graphics g)
    {
        // The painting flag stops a second paint from drawing into the shared buffer while one is
        // still in progress.
        if(painting) return;
                    painting = true;
        if(introMode)
        {
            drawGame(bufferGraphics);
            drawHud(bufferGraphics);
            drawIntro(bufferGraphics);
        }
        else
        if(showingSplash)
        {
            drawSplash(bufferGraphics);
        }
        else
        {
            drawGame(bufferGraphics);
            drawHud(bufferGraphics);
        }

        g.drawImage(buffer,0,0,Graphics.TOP | Graphics.LEFT);

        painting = false;
    }

    private void drawGame(Graphics g)
    {
        g.setColor(0x000000);
        g.fillRect(0,0,canvasWidth,canvasHeight);

        for(int i = 0; i < asteroids.length; i++)
        {
            asteroids[i].draw(g);
        }
        ship.draw(g);
    }

    /**
     * Draws the score and the remaining lives.
     */
    private void drawHud(Graphics g)
    {
        g.setColor(0xFFFFFF);
        g.setFont(GameMIDlet.smallFont);
        g.drawString(BaseCanvas.formatNumber(score,5),0,0, (Graphics.TOP | Graphics.LEFT));

        // The ship icon sits against the right edge, and the lives number is drawn 12 pixels
        // further left.
        g.drawImage(shipImage, canvasWidth, 1,Graphics.TOP | Graphics.RIGHT);

        g.drawString(lives + "",canvasWidth - 12, 0, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * Shows the intro text, then brings the ship in once the centre is clear.
     */
    private void drawIntro(Graphics g)
    {
        // The post-increment shows the text for the first 10 paints, while introTimer runs from 0
        // to 9. After that the centre is tested on each paint, and the ship appears only when no
        // asteroid is near it.
        if(introTimer++ < 10)
        {
            g.setColor(0xFFFFFF);
            g.setFont(GameMIDlet.largeFont);
            g.drawString(GameMIDlet.introText, canvasWidth / 2, canvasHeight / 2 - 10,
                           Graphics.TOP | Graphics.HCENTER);
        }
        else
        if(isCenterClear())
        {
            introTimer = 0;
            introMode  = false;

            ship.activate();
        }
    }

    /**
     * Returns false while an active asteroid is near the screen centre.
     */
    private boolean isCenterClear()
    {
        int centerX  = canvasWidth  / 2;
        int centerY = canvasHeight / 2;

        for(int i = 0; i < asteroids.length; i++)
        {
            if(asteroids[i].isActive())
            {
                // Compares each active asteroid's top-left corner with a 41 by 41 box around the
                // centre; the asteroid's size is not considered.
                if
                (
                    (asteroids[i].getX() >= centerX - 20) &&
                    (asteroids[i].getX() <= centerX + 20) &&
                    (asteroids[i].getY() >= centerY - 20) &&
                    (asteroids[i].getY() <= centerY + 20)
                )
                {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Draws the blinking splash screen.
     */
    private void drawSplash(Graphics g)
    {
        g.setColor(255,255,255);
        g.fillRect(0,0,canvasWidth,canvasHeight);

        // Flipped on every paint, so the two intro images alternate from frame to frame.
        blinkState = !blinkState;

        if(blinkState)
        {
            g.drawImage
            (
                introImages [ 0 ],
                canvasWidth/2,
                canvasHeight/2,
                Graphics.VCENTER | Graphics.HCENTER
            );
        }
        else
        {
             g.drawImage
            (
                introImages [ 1 ],
                canvasWidth/2,
                canvasHeight/2,
                Graphics.VCENTER | Graphics.HCENTER
            );
        }
    }

    protected void keyReleased(int keyCode)
    {
        ship.handleKeyReleased
        (
            mapKey(keyCode)
        );
    }

    /**
     * Ignores keys during the intro; FIRE on the splash screen starts the game,
     * other keys control the ship.
     */
    protected void keyPressed(int keyCode)
    {
        if( (introMode) )
        {
            return;
        }
        int key = mapKey(keyCode);
        // FIRE on the splash screen acts like choosing the start command; every other key goes to
        // the ship.
        if(showingSplash && (key == Canvas.FIRE))
        {
            commandAction(GameMIDlet.startCommand, this);
        }
        else
        {
            ship.handleKeyPressed(key);
        }
    }

    public void onChildEvent(GameSprite child)
    {
    }

    public void onSpriteRemoved(GameSprite sprite)
    {
        // Removing the ship costs a life, and PlayerShip's hyperspace jump reports itself here as
        // well. Every other sprite is cast to Asteroid, so only the ship and asteroids may be
        // reported.
        if(sprite == ship)
        {
            lives--;
        }
        else
        {
            Asteroid ast = (Asteroid)sprite;
            // The score is added before onAsteroidHit advances the variant.
            score += ast.getPoints();
            onAsteroidHit(ast);
        }
    }

    public int getBufferWidth()
    {
        return buffer.getWidth();
    }

    public int getBufferHeight()
    {
        return buffer.getHeight();
    }

    public void addScore(int points)
    {
        score += points;
    }

    /**
     * Spawns the asteroids for the current level; count and speed grow with the level.
     */
    private void spawnAsteroids()
    {
        int speed;

        // Worked numbers: level 2 spawns 2 asteroids at speed 2, level 5 spawns 3 at speed 4, and
        // level 9 spawns 3 at speed 6. The count drops at each band while the speed rises.
        if(level < 4)
        {
            asteroidCount = level;
            speed = 2;
        }
        else
        if(level < 8)
        {
            asteroidCount = level - 2;
            speed = 4;
        }
        else
        {
            asteroidCount = level - 6;
            speed = 6;
        }

        // Only the first asteroidCount pool slots are used, and each starts as the small variant.
        for(int i = 0; i < asteroidCount; i++)
        {
            asteroids[i].setSpeed(speed);
            asteroids[i].spawn(Asteroid.VARIANT_SMALL);
        }
    }

    /**
     * Splits a hit asteroid, or starts the next level when the last one is destroyed.
     */
    private void onAsteroidHit(Asteroid sprite)
    {
        // advanceVariant both applies and returns the next variant. A destroyed asteroid is
        // deactivated inside that call and then counted off.
        if(sprite.advanceVariant() == Asteroid.VARIANT_DESTROYED)
        {
            asteroidCount--;
            // Clearing the last asteroid raises the level, sends the ship back through intro mode
            // via update, and then spawns the new wave.
            if(asteroidCount == 0)
            {
                level++;

                update();

                spawnAsteroids();
            }
        }
        else
        {
            // Otherwise a second asteroid of the new variant is placed in a free slot at the same
            // position.
            addAsteroid(sprite);
        }
    }

    private void addAsteroid(Asteroid source)
    {
        // Takes the first inactive slot. If all 16 slots are active, no copy is made and
        // asteroidCount is unchanged.
        for(int i = 0; i < asteroids.length; i++)
        {
            if(!asteroids[i].isActive())
            {
                asteroids[i].splitFrom(source);
                asteroidCount++;
                break;
            }
        }
    }
}
