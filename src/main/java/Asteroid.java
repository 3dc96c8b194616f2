/*
 * Models an asteroid that drifts in tenth-step increments, wraps around the screen edges and blows
 * up the player ship on contact. spawn places a pooled asteroid on the top or bottom edge.
 * splitFrom copies a hit asteroid's position, speed and variant into a free slot, then reset gives
 * the copy its own direction. Each hit moves the asteroid from small to medium to large and then
 * to destroyed; setVariant swaps the image, size and points to match, and deactivates the asteroid
 * at the destroyed step. The variant images must be loaded before any constructor runs.
 */
import javax.microedition.lcdui.Graphics;

import game.engine.core.GameSprite;

/**
 * Drifting asteroid that advances to its next variant when hit.
 */
class Asteroid extends GameSprite
{
    /**
     * Asteroid variants
     */
    public final static int VARIANT_SMALL    = 0;
    public final static int VARIANT_MEDIUM   = 1;
    public final static int VARIANT_LARGE    = 2;
    public final static int VARIANT_DESTROYED = -1;

    // Sub-pixel movement accumulators, in tenths
    private int fracX;
    private int fracY;

    /**
     * Drift per frame in tenths of a step; reset sets each axis to a value from -9 to -5 or from 5
     * to 9.
     */
    private int speedX;
    private int speedY;

    /**
     * A new asteroid starts small until spawn or splitFrom sets its variant.
     */
    private int variant = VARIANT_SMALL;

    public Asteroid()
    {
        super();

        initialize();

        GameSprite.registerTarget(this);

        // Needs GameScreen.loadImages to have run first, because the small variant's image supplies
        // the size.
        image = GameScreen.asteroidImages[VARIANT_SMALL];
        width = image.getWidth();
        height = image.getHeight();

        group = 2;
        kind = 6;
    }

    public void splitFrom(Asteroid parent)
    {
        x = parent.x;
        y = parent.y;
        fracX = 0;
        fracY = 0;
        // speed is the whole-step multiplier used by update, so the copy moves as fast as its
        // parent.
        speed = parent.speed;
        visible = parent.visible;

        // GameScreen advances the parent's variant before calling this, so the copy takes the new,
        // larger size.
        setVariant(parent.variant);

        exploding = false;

        // reset gives the copy a fresh random direction so it drifts apart from its parent.
        reset();
    }

    public void spawn(int type)
    {
        super.activate();

        setVariant(type);
        fracX = 0;
        fracY = 0;
        exploding = false;
        // The column is random and stays 18 short of the right edge. The row is the top or bottom
        // edge, chosen by the parity of a random int.
        x = Math.abs( GameSprite.random.nextInt() ) % (GameSprite.screenWidth - 18);
        y = GameSprite.random.nextInt() % 2 == 0? 0: GameSprite.screenHeight;
        if( (speedY == 0) && (y < 20) )
        {
            speedY = GameSprite.random.nextInt() % 5;
            speedY += ( speedY < 0 )? -5: 5;
        }
    }

    /**
     * Picks a random drift direction.
     */
    protected void reset()
    {
        exploding = false;
        fracX = 0;
        fracY = 0;
        // nextInt() % 5 lies between -4 and 4. Pushing it 5 further from zero gives -9 to -5 or 5
        // to 9; for example 3 becomes 8, -2 becomes -7, and 0 becomes 5.
        speedX = GameSprite.random.nextInt() % 5;
        speedY = GameSprite.random.nextInt() % 5;
        speedX += ( speedX < 0 )? -5: 5;
        speedY += ( speedY < 0 )? -5: 5;
        if ((speedX == 0) && (speedY == 0))
        {
            speedY = 5;
        }

        if((speedY == 0) && (y < 20))
        {
            speedY = 10;
        }
    }

    public int advanceVariant()
    {
        int type = nextVariant();

        setVariant(type);

        exploding = false;
        return type;
    }

    /**
     * Switches to the given variant; VARIANT_DESTROYED deactivates the asteroid.
     */
    private void setVariant(int type)
    {
        switch(type)
        {
            case VARIANT_DESTROYED:
                deactivate();
                break;
            case VARIANT_SMALL:
            case VARIANT_MEDIUM:
            case VARIANT_LARGE:
                variant = type;
                image = GameScreen.asteroidImages[variant];
                width = image.getWidth();
                height = image.getHeight();
                // Larger variants score more: small 10, medium 20, large 30.
                points = (variant + 1) * 10;
                break;
        }
    }

    public int nextVariant()
    {
        switch(variant)
        {
            case VARIANT_SMALL:
                return VARIANT_MEDIUM;
            case VARIANT_MEDIUM:
                return VARIANT_LARGE;
            case VARIANT_LARGE:
            // Large, and any unknown variant, lead to VARIANT_DESTROYED, which setVariant turns
            // into deactivation.
            default:
                return VARIANT_DESTROYED;
        }
    }

    public void draw(Graphics g)
    {
        if(!visible)
        {
            return;
        }

        g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void update()
    {
        if(!visible)
        {
            return;
        }

        // Example with speedX 7: on the first frame fracX is 7 and ix is 0, so there is no move.
        // On the second frame fracX is 14 and ix is 1, so x grows by speed and fracX drops to 4.
        // Division truncates toward zero, so negative speeds step the same way.
        fracX += ( speedX );
        fracY += ( speedY );
        int ix = fracX / 10;
        int iy = fracY / 10;

        if (ix != 0)
        {
            x += ix * speed;
            fracX += -ix * 10;
        }

        if (iy != 0)
        {
            y += iy * speed;
            fracY += -iy *10;
        }

        // Wrapping keeps y between -2 and screenHeight - 2. The x checks below do the same with
        // the width.
        if(y > GameSprite.screenHeight - 2)
        {
            y = -2;// wrap-around top
        }
        else
        if(y < -2)
        {
            y = GameSprite.screenHeight - 2;// wrap-around bottom
        }

        if(x > GameSprite.screenWidth - 2)
        {
            x = -2;
        }
        else
        if(x < -2)
        {
            x = GameSprite.screenWidth - 2;
        }

        // Contact counts only while ship 0 is active and not already exploding. hitsRect tests the
        // ship's three corners against this asteroid's box, and both sprites then explode.
        if(GameSprite.ships[0].isActive() && !GameSprite.ships[0].isExploding() && ((PlayerShip)GameSprite.ships[0]).hitsRect(x,y,width,height))
        {
            GameSprite.ships[0].explode();
            explode();
        }
    }

    /**
     * Returns the multiplier GameScreen sets through setSpeed for each wave.
     */
    public int getSpeed()
    {
        return speed;
    }
}
