/*
 * Controls the player's triangular ship. The key handlers set thrust, turning and hyperspace;
 * update turns velocity into movement once per frame; and draw renders either the ship or its
 * breaking-apart explosion. Position and heading live in x, y and an index into two 28-entry
 * offset tables. updateVertices turns them into three cached corner points that both draw and
 * hitsRect read, so it must run after any change to position or heading. A shared static pool of
 * five bullets is fired from the ship's centre along the heading and updated against the shared
 * target list.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import game.engine.core.Bullet;
import game.engine.core.GameSprite;

/**
 * Player ship, drawn as a triangle that can point in 28 directions.
 */
class PlayerShip extends GameSprite
{
    /**
     * A static pool shared by every ship. Each shot needs a free slot, so at most five bullets are
     * in flight at once.
     */
    protected final static Bullet bullets [] =
        new Bullet[5];

    static
    {
        for(int i = 0; i < bullets.length; i++)
        {
            bullets[i] = new Bullet(true);
            bullets[i].setMode(Graphics.SOLID);
            bullets[i].setSpeed(1);

            bullets[i].setColor(0xFFFFFF);
        }
    }

    // Offset of the nose from the centre for each of the 28 headings
    private final static int xOffsets [] =
        { 0, -1, -2, -3, -4, -4, -5, -5, -5, -4, -4, -3, -2, -1,
                0,  1,  2,  3,  4,  4,  5,  5,  5,  4,  4,  3,  2,  1 };

    /**
     * Paired with xOffsets, these trace a circle of radius 5. Heading 0 is (0,-5), straight up;
     * heading 7 is (-5,0), straight left; heading 21 is (5,0), straight right.
     */
    private final static int yOffsets [] =
        { -5, -5, -4, -4, -3, -2, -1, 0,  1,  2,  3,  4,  4,  5,
                5,  5,  4,  4,  3,  2,  1,  0, -1, -2, -3, -4, -4, -5 };

    /**
     * Movement constants
     */
    private final static int MOVE_DIVISOR = 10;
    /**
     * Velocity is kept in tenths of a pixel per frame, so the cap of 50 allows at most 5 pixels
     * per frame on each axis.
     */
    private final static int MAX_VELOCITY = 50;

    private int     velocityX         = 0;
    private int     velocityY         = 0;
    private int     heading           = 0;// index into offset arrays
    private int     accelX            = 0;// X component
    private int     accelY            = 0;// Y component of acceleration
    /**
     * +1 turns toward higher headings, which is counter-clockwise on screen; -1 turns the other
     * way; 0 holds the heading.
     */
    private int     turnRate          = 0;
    /**
     * The last key acted on by handleKeyPressed; handleKeyReleased uses it to decide whether
     * turning stops.
     */
    private int     lastCommand;

    // Offset array indices of the two tail corners
    private int     tailIndexA, tailIndexB;
    /**
     * Cached screen corners: the nose and the two tail points, rebuilt by updateVertices.
     */
    private int     noseX;
    private int     wingAX, wingBX;

    /**
     * Frames since the explosion began, which is also how far each side has drifted.
     */
    private int     explodeTimer;

    private int     noseY;
    private int     wingAY, wingBY;

    public PlayerShip()
    {
        super();

        initialize();

        GameSprite.registerShip(this);

        width = 10;
        height = 10;

        group = 2;
        kind = 5;
    }

    protected void reset()
    {
        // A reset ship starts at the centre, motionless, with no thrust or turn held. heading is
        // left unchanged, so the ship keeps its last direction.
        x  = GameSprite.screenWidth / 2;
        y  = GameSprite.screenHeight / 2;

        accelX      = accelY      = 0;
        velocityX   = velocityY   = 0;
        exploding    = false;
        visible = true;

        updateVertices();
        lastCommand = 0;
        turnRate    = 0;
    }

    /**
     * Returns whether any corner of the ship lies inside the given rectangle.
     */
    public boolean hitsRect(int X, int Y, int width, int height)
    {
        // Tests only the three corners, with edges inclusive. A box that lies between the corners
        // without covering one of them does not count as a hit.
        if( (noseY >= Y)
            &&
            (noseY <= Y + height)
            &&
            (noseX >= X)
            &&
            (noseX <= X + width)
        )
        {
            return true;
        }
        if( (wingAY >= Y)
            &&
            (wingAY <= Y + height)
            &&
            (wingAX >= X)
            &&
            (wingAX <= X + width)
        )
        {
            return true;
        }
        if( (wingBY >= Y)
            &&
            (wingBY <= Y + height)
            &&
            (wingBX >= X)
            &&
            (wingBX <= X + width)
        )
        {
            return true;
        }

        return false;
    }

    protected void draw(Graphics g)
    {
        // Bullets are drawn even while the ship is hidden, so shots already in flight stay
        // visible.
        for(int i = 0; i < bullets.length; i++)
        {
            bullets[i].draw(g);
        }

        if(!visible)
        {
            return;
        }

        g.setColor(0xFFFFFF);
        if(exploding == true)
        {
            // The three sides drift apart while exploding
            g.drawLine(noseX+explodeTimer, noseY+explodeTimer,wingAX+explodeTimer,wingAY+explodeTimer);
            g.drawLine(noseX-explodeTimer, noseY-explodeTimer,wingBX-explodeTimer,wingBY-explodeTimer);
            g.drawLine(wingBX+explodeTimer,wingBY-explodeTimer,wingAX+explodeTimer,wingAY-explodeTimer);

            explodeTimer++;
            // The explosion advances one step per draw call. After 19 paints it finishes and the
            // listener's update is called.
            if(explodeTimer >= 19)
            {
                finishExplosion();
                GameSprite.listener.update();
                explodeTimer = 0;
            }
        }
        else
        {
            g.drawLine(noseX, noseY, wingAX, wingAY);
            g.drawLine(noseX, noseY, wingBX, wingBY);
            g.drawLine(wingBX, wingBY, wingAX, wingAY);
        }
    }

    protected void handleKeyPressed(int keyCode)
    {
        if(!visible)
        {
            return;
        }

        switch(keyCode)
        {
            case Canvas.UP:
                lastCommand = keyCode;

                // Thrust is taken from the heading at the moment of the press. Turning while UP is
                // held does not redirect it until UP is pressed again.
                accelX  = xOffsets[heading];
                accelY  = yOffsets[heading];

                break;
            case Canvas.LEFT:
                lastCommand = keyCode;

                turnRate = +1;
                break;
            case Canvas.RIGHT:
                lastCommand = keyCode;

                turnRate = -1;
                break;

            case Canvas.DOWN:
                // Hyperspace: stop and jump to a random position
                lastCommand = keyCode;

                accelX = 0;
                accelY = 0;
                velocityX = 0;
                velocityY = 0;
                // The jump lands at least 9 pixels inside each edge, with x from 9 to screenWidth
                // - 10 and y likewise.
                x = Math.abs(GameSprite.random.nextInt()) % (GameSprite.screenWidth - 18) + 9;
                y = Math.abs(GameSprite.random.nextInt()) % (GameSprite.screenHeight - 18) + 9;
                if(GameSprite.random.nextInt() % 2 == 0)// random chance of losing a life
                {
                    // The ship reports itself as removed, which costs a life in GameScreen; this
                    // call alone neither hides nor deactivates it.
                    GameSprite.listener.onSpriteRemoved(this);
                }

                // The corners must follow the new position, or hitsRect and draw would still use
                // the old spot.
                updateVertices();
                break;
            case Canvas.FIRE:
                // Only an active, intact ship fires. The first idle bullet starts at the ship's
                // centre and moves along the heading; nothing happens when all five are busy.
                if(isActive() && !isExploding())
                {
                    for(int i = 0; i < bullets.length; i++)
                    {
                        if(!bullets[i].isActive())
                        {
                            bullets[i].fire
                                (
                                    x,
                                    y,
                                    xOffsets[heading],
                                    yOffsets[heading]
                                );

                            break;
                        }
                    }
                }
                break;
        }
    }

    protected void handleKeyReleased(int keyCode)
    {
        switch(keyCode)
        {
            // Example: hold LEFT, then press RIGHT, which sets lastCommand to RIGHT and turnRate
            // to -1. Releasing LEFT leaves the ship turning right; releasing RIGHT stops it.
            case  Canvas.RIGHT:
            case  Canvas.LEFT:
                // Turning goes on only when the other turn key was pressed last.
                if(keyCode == lastCommand || (lastCommand != Canvas.LEFT && lastCommand != Canvas.RIGHT))
                {
                    turnRate = 0;
                }
                break;
            case  Canvas.UP:
            case  Canvas.DOWN:
                // Releasing thrust keeps the velocity, so the ship coasts at its current speed.
                accelX   = 0;
                accelY   = 0;
                break;
        }
    }

    public void update()
    {
        for(int i = 0; i < bullets.length; i++)
        {
            // Each bullet moves and is tested against the shared target list, whether or not the
            // ship is visible.
            bullets[i].update(GameSprite.targets);
        }

        if(!visible)
        {
            return;
        }

        {
            if(accelX != 0)
            {
                // Example of thrust at heading 0: accelY is -5, so velocityY goes -5, -10 and so
                // on each frame until it is clamped at -50.
                velocityX += accelX;
                if(velocityX < -MAX_VELOCITY)
                {
                    velocityX = -MAX_VELOCITY;
                }
                else if(velocityX > MAX_VELOCITY)
                {
                    velocityX = MAX_VELOCITY;
                }
            }

            if(accelY != 0)
            {
                velocityY += accelY;
                if(velocityY < -MAX_VELOCITY)
                {
                    velocityY = -MAX_VELOCITY;
                }
                else if(velocityY > MAX_VELOCITY)
                {
                    velocityY = MAX_VELOCITY;
                }
            }

            boolean moved = false;
            if(velocityX != 0)
            {
                moved = true;
                // Integer division truncates toward zero, so velocities from -9 to 9 produce no
                // movement. On the first thrust frame, with velocity -5, the ship stays put; on
                // the second, at -10, it moves 1 pixel.
                x += velocityX / MOVE_DIVISOR;
                // The ship wraps at the exact screen edges, whereas asteroids wrap 2 pixels in.
                if(x > GameSprite.screenWidth)
                {
                    x = 0;
                }
                else
                if(x < 0)
                {
                    x = GameSprite.screenWidth;
                }
            }

            if(velocityY != 0)
            {
                moved = true;
                y += velocityY / MOVE_DIVISOR;
                if(y > GameSprite.screenHeight)
                {
                    y = 0;
                }
                else
                if(y < 0)
                {
                    y = GameSprite.screenHeight;
                }
            }

            if(turnRate != 0)
            {
                moved = true;
                heading = heading + turnRate;

                // The heading wraps within 0 to 27, so the offset tables are never indexed out of
                // range.
                if(heading < 0)
                {
                    heading = 27;
                }
                else
                if(heading > 27)
                {
                    heading = 0;
                }
            }


            // The corners are rebuilt only when position or heading changed this frame.
            if(moved)
            {
                updateVertices();
            }
        }
    }

    private void updateVertices()
    {
        // Tail corners sit 12 and 16 steps away from the nose heading
        tailIndexA = (heading + 12) % 28;
        // Example at heading 0: tail indices 12 and 16 give (-2,4) and (2,4). With the nose at
        // (0,-5), the triangle points up and has a base 4 pixels wide.
        tailIndexB = (heading + 16) % 28;

        noseX = x +              xOffsets[heading];
        wingAX = x + xOffsets[tailIndexA];
        wingBX = x + xOffsets[tailIndexB];
        noseY =  y +          yOffsets[heading];
        wingAY = y + yOffsets[tailIndexA];
        wingBY = y + yOffsets[tailIndexB];
    }

    public int getSpeed()
    {
        return speed;
    }
}
