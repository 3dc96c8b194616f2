import static org.junit.Assert.*;

import game.engine.core.BaseCanvas;
import game.engine.core.GameMIDlet;
import game.engine.core.GameSprite;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real AstroBelt MIDlet once in MicroEmulator and plays its GameScreen as a player does:
 * key codes, the Start command and the running game loop. Job tests first, in order, then rules.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AstroBeltTest
{
    /**
     * Key codes passed straight to keyPressed and keyReleased, in the same form the device would
     * send them.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, FIRE = -5;

    /**
     * Filled once by boot and shared by every test; w and h copy the screen size that the
     * BaseCanvas constructor stored in GameSprite.
     */
    static MIDlet midlet;
    static GameScreen screen;
    static PlayerShip ship;
    static Asteroid[] pool;
    static int w, h;

    @BeforeClass
    public static void boot()
    {
        // With the system class loader the MIDlet's classes are the ones the test compiles
        // against, so the casts to GameScreen, PlayerShip and Asteroid succeed.
        Headless.main(new String[] {"--logCallLocation", "false", "--appclassloader", "system", "AstroBelt"});
        // The assignment inside the condition keeps the MIDlet for later use. The condition holds
        // only after init's thread has put the game canvas on the display.
        waitFor("the game screen", () -> (midlet = MIDletBridge.getCurrentMIDlet()) != null
            && Display.getDisplay(midlet).getCurrent() instanceof GameScreen);
        screen = (GameScreen) Display.getDisplay(midlet).getCurrent();
        ship = (PlayerShip) get(screen, "ship");
        pool = (Asteroid[]) get(screen, "asteroids");
        w = GameSprite.screenWidth;
        h = GameSprite.screenHeight;
    }

    @Test
    public void job01StartShowsLoadingThenSplashAndResumesTheSameCanvas() throws Exception
    {
        // The MIDlet still holds the loading screen after the switch, so it can be painted
        // offscreen here.
        Object loading = get(midlet, "loadingScreen");
        Image img = paint(loading);
        // The bar runs from x 10 to w - 10, so a full fill of barWidth pixels ends at column w -
        // 11. Row h * 3 / 4 + 4 lies inside the 8-pixel-high bar.
        assertEquals("bar full after 4 steps", 0xFFFFFF, px(img, w - 11, h * 3 / 4 + 4));
        assertEquals("watermark", 0x606090, px(img, w / 2, h / 2));

        assertTrue(flag(screen, "showingSplash"));
        boolean[] seen = new boolean[2];
        // The splash shows one image or the other depending on when it is painted, so it is
        // repainted until the centre pixel has shown both colours.
        waitFor("both splash images", () -> {
            Image s = paint(screen);
            assertEquals(0xFFFFFF, px(s, 0, 0));
            int c = px(s, w / 2, h / 2);
            seen[0] |= c == 0x2040C0; // intro1
            seen[1] |= c == 0xC02020; // intro2
            return seen[0] && seen[1];
        });

        // Pause and then resume: startApp finds the canvas already built and shows it again
        // instead of loading anew.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        MIDletBridge.getMIDletAccess(midlet).startApp();
        waitFor("the same canvas", () -> Display.getDisplay(midlet).getCurrent() == screen);
        assertSame(screen, get(midlet, "canvas"));
    }

    @Test
    public void job02FireOnTheSplashStartsAGameAndTheIntroBringsTheShip()
    {
        // On the splash, FIRE starts level 1 with 3 lives and one asteroid placed on the top or
        // bottom edge. The ship arrives only when the intro ends.
        screen.keyPressed(FIRE);
        assertTrue(flag(screen, "introMode"));
        assertEquals(1, num(screen, "level"));
        assertEquals(3, num(screen, "lives"));
        assertEquals(1, active(pool));
        int y = pool[0].getY();
        assertTrue("spawned on an edge: " + y, y <= 0 || y >= h - 2);
        waitFor("the ship", () -> ship.isActive() && !flag(screen, "introMode"));
        assertEquals(w / 2, ship.getX());
        assertEquals(h / 2, ship.getY());

        // A new game at any time: old asteroids and score go; presses wait out the intro, releases don't.
        pool[0].explode();
        screen.keyPressed(UP);
        // The ship's acceleration is nonzero while UP is held.
        assertNotEquals(0, num(ship, "accelX") | num(ship, "accelY"));
        screen.commandAction(GameMIDlet.startCommand, screen);
        // Pressed during the restarted intro, LEFT leaves turnRate at 0, yet releasing UP below
        // still clears the acceleration.
        screen.keyPressed(LEFT);
        assertEquals(0, num(ship, "turnRate"));
        screen.keyReleased(UP);
        assertEquals(0, num(ship, "accelX") | num(ship, "accelY"));
        assertEquals(0, num(screen, "score"));
        // The asteroid exploded above had split into two; the restart brings back a single one and
        // zero score.
        assertEquals(1, active(pool));
    }

    @Test
    public void job03HudShowsScoreShipIconAndLives()
    {
        newGame();
        // An empty field keeps the HUD rows free of asteroid pixels.
        calm();
        int[] before = top(paint(screen));
        set(screen, "score", 120);
        set(screen, "lives", 2);
        int[] after = top(paint(screen));
        // The index is row times w plus column: row 5, column w - 5, inside the ship icon.
        assertEquals("ship icon", 0xFFFFFF, after[5 * w + w - 5]);
        assertTrue("score top left", changed(before, after, 0, 30));
        // Lives are drawn in columns w - 24 to w - 13, just left of the icon.
        assertTrue("lives left of the icon", changed(before, after, w - 24, w - 12));
    }

    @Test
    public void job04SteerTurnsThrustsAndDrifts()
    {
        newGame();
        calm();
        int h0 = num(ship, "heading");
        screen.keyPressed(LEFT);
        waitFor("a turn", () -> num(ship, "heading") != h0);
        // Pressing other keys while LEFT is still held must not stop the turn.
        screen.keyPressed(FIRE);
        screen.keyReleased(FIRE);
        screen.keyPressed(UP);
        assertEquals("turning on while LEFT is held", 1, num(ship, "turnRate"));
        screen.keyReleased(LEFT);
        assertEquals(0, num(ship, "turnRate"));

        // Thrust builds speed up to 50, the larger of the two velocity magnitudes. Another frame
        // later it is still 50, and after release the ship keeps drifting.
        waitFor("full speed", () -> speed() >= 50);
        int x = ship.getX(), y = ship.getY();
        waitFor("another frame", () -> ship.getX() != x || ship.getY() != y);
        screen.keyReleased(UP);
        assertEquals("clamped", 50, speed());
        int x2 = ship.getX(), y2 = ship.getY();
        waitFor("a drift", () -> ship.getX() != x2 || ship.getY() != y2);
    }

    @Test
    public void job05HyperspaceJumpsInsideTheEdgesAndSometimesCostsALife()
    {
        newGame();
        calm();
        // A seeded random makes the 20 hyperspace jumps land the same way on every run.
        GameSprite.random = new Random(1);
        set(ship, "velocityX", 30);
        int lost = 0;
        for(int i = 0; i < 20; i++)
        {
            int lives = num(screen, "lives");
            screen.keyPressed(DOWN);
            screen.keyReleased(DOWN);
            lost += lives - num(screen, "lives");
            // Each jump zeroes the velocity of 30 set above and lands at least 9 pixels from every
            // edge. Some, but not all, jumps cost a life.
            assertEquals(0, speed());
            assertTrue(ship.getX() >= 9 && ship.getX() <= w - 9 && ship.getY() >= 9 && ship.getY() <= h - 9);
        }
        assertTrue("lives lost: " + lost, lost > 0 && lost < 20);
    }

    @Test
    public void job06FireShootsAtMostFiveBulletsAlongTheHeadingThatEnd()
    {
        newGame();
        calm();
        // Waiting for earlier shots to end leaves all five bullet slots free.
        waitFor("no shots in flight", () -> active(PlayerShip.bullets) == 0);
        for(int i = 0; i < 6; i++)
        {
            screen.keyPressed(FIRE);
        }
        assertEquals(5, active(PlayerShip.bullets));
        int hd = num(ship, "heading");
        // xOffsets and yOffsets hold one direction per heading index.
        int dx = ((int[]) get(ship, "xOffsets"))[hd], dy = ((int[]) get(ship, "yOffsets"))[hd];
        int bx = PlayerShip.bullets[0].getX() - ship.getX(), by = PlayerShip.bullets[0].getY() - ship.getY();
        // A zero cross product puts the bullet on the heading's line, and a non-negative dot
        // product puts it ahead. For example, with offsets (0, -5) and a bullet 12 above the ship:
        // 0 times -5 equals -12 times 0, and the dot product is 60.
        assertTrue("along the heading", bx * dy == by * dx && bx * dx + by * dy >= 0);

        // Shots end on their own after their travel, which frees every slot for the next press.
        waitFor("the shots' end", () -> active(PlayerShip.bullets) == 0);
        screen.keyPressed(FIRE);
        assertEquals(1, active(PlayerShip.bullets));
    }

    @Test
    public void job07ShootingAnAsteroidScoresAndSplitsIt()
    {
        newGame();
        Asteroid a = pool[0];
        a.setSpeed(0);
        set(ship, "heading", 0);
        set(a, "x", ship.getX() - 4);
        set(a, "y", ship.getY() - 40);
        screen.keyPressed(FIRE);
        waitFor("the hit", () -> num(screen, "score") == 10);
        // A hit small asteroid is worth 10 and grows to width 12. A twin of the same size is
        // placed in pool[1] at the same x, raising the count to 2.
        assertEquals(12, num(a, "width"));
        assertTrue(pool[1].isActive());
        assertEquals(12, num(pool[1], "width"));
        assertEquals(a.getX(), pool[1].getX());
        assertEquals(2, num(screen, "asteroidCount"));
    }

    @Test
    public void job08AsteroidsDrift()
    {
        newGame();
        // Without the ship, nothing can ram the asteroid while it is watched.
        ship.deactivate();
        int x = pool[0].getX(), y = pool[0].getY();
        waitFor("a drift", () -> pool[0].getX() != x && pool[0].getY() != y);
    }

    @Test
    public void job09RamExplodesBothCostsOneLifeAndTheIntroBringsTheShipBack()
    {
        newGame();
        ram();
        // The ram costs one life and scores the asteroid as a hit, so it grows from 8 to 12.
        assertEquals(2, num(screen, "lives"));
        assertEquals(10, num(screen, "score"));
        assertEquals(12, num(pool[0], "width"));
        waitFor("the explosion's end", () -> flag(screen, "introMode"));
        // The ship stays out of play until the intro, so asteroids lying over its spot take no
        // further lives.
        assertEquals("still one life, though the asteroids overlap it", 2, num(screen, "lives"));
        calm();
        waitFor("the ship's return", () -> ship.isActive() && !flag(screen, "introMode"));
        assertEquals(w / 2, ship.getX());
    }

    @Test
    public void job10DestroyingTheLastAsteroidStartsTheNextLevel()
    {
        newGame();
        clearLevel();
        assertEquals(2, num(screen, "level"));
        // Level 1's single small asteroid splits 1 into 2 mediums into 4 larges, so clearing it
        // scores 10 + 2 × 20 + 4 × 30 = 170.
        assertEquals(170, num(screen, "score"));
        assertTrue(flag(screen, "introMode"));
        assertFalse(ship.isActive());
        assertEquals(2, active(pool));
    }

    @Test
    public void job11LosingTheLastLifeEndsTheGameAndANewOneStartsClean()
    {
        newGame();
        set(screen, "lives", 1);
        ram();
        waitFor("the splash", () -> flag(screen, "showingSplash"));
        // Losing the last life returns to the splash with 0 lives, no intro and the ship inactive.
        assertEquals(0, num(screen, "lives"));
        assertFalse(flag(screen, "introMode"));
        assertFalse(ship.isActive());

        // FIRE on the splash starts a fresh game at level 1 with 3 lives and no score.
        screen.keyPressed(FIRE);
        assertEquals(3, num(screen, "lives"));
        assertEquals(0, num(screen, "score"));
        assertEquals(1, num(screen, "level"));
        assertEquals(1, active(pool));

        newGame();
        set(screen, "lives", 1);
        while(num(screen, "lives") > 0) screen.keyPressed(DOWN);
        // Hyperspace has already taken the last life, and the next ram must end the game.
        ram();
        waitFor("the splash after hyperspace took the last life", () -> flag(screen, "showingSplash"));
    }

    @Test
    public void job12DemoModeEndsTheGameAtLevel3()
    {
        // Set directly in place of the Demo-Mode attribute; the finally block restores it so later
        // tests play the full game.
        BaseCanvas.demoMode = true;
        try
        {
            newGame();
            clearLevel();
            clearLevel();
            // In demo mode, reaching level 3 ends the game at once, with lives at 0.
            assertEquals(3, num(screen, "level"));
            assertTrue(flag(screen, "showingSplash"));
            assertEquals(0, num(screen, "lives"));
        }
        finally
        {
            BaseCanvas.demoMode = false;
        }
    }

    @Test
    public void rulesVariantsGrowInOrderWorthMoreAndTheLastHitDestroys()
    {
        // A detached asteroid is not moved by the game loop while its variants are stepped by
        // hand.
        Asteroid a = detached(Asteroid::new);
        a.spawn(Asteroid.VARIANT_SMALL);
        int[] sizes = {8, 12, 16};
        for(int v = 0; v < 3; v++)
        {
            // Variant v is worth (v + 1) × 10 and is 8, 12 or 16 wide. advanceVariant returns the
            // next variant, and after the largest it returns VARIANT_DESTROYED and leaves the
            // asteroid inactive.
            assertEquals((v + 1) * 10, a.getPoints());
            assertEquals(sizes[v], num(a, "width"));
            assertEquals(v == 2 ? Asteroid.VARIANT_DESTROYED : v + 1, a.advanceVariant());
        }
        assertFalse(a.isActive());
    }

    @Test
    public void rulesSplitTakesTheFirstFreeSlotAndNoneWhenThePoolIsFull()
    {
        newGame();
        ship.deactivate();
        for(Asteroid a : pool)
        {
            if(!a.isActive()) a.spawn(Asteroid.VARIANT_SMALL);
        }
        // Slot 5 becomes the only free slot, with the count at 15 to match.
        pool[5].deactivate();
        set(screen, "asteroidCount", 15);
        pool[0].explode();
        // The split fills the first free slot, slot 5, with a width-12 twin and raises the count
        // to 16.
        assertTrue(pool[5].isActive());
        assertEquals(12, num(pool[5], "width"));
        assertEquals(16, num(screen, "asteroidCount"));

        // With every slot taken, pool[0] still grows to width 16, but no twin appears and the
        // count stays at 16.
        pool[0].explode();
        assertEquals(16, num(pool[0], "width"));
        assertEquals(16, active(pool));
        assertEquals(16, num(screen, "asteroidCount"));
    }

    @Test
    public void rulesHitsRectTestsTheThreeCornersInclusively()
    {
        PlayerShip p = detached(PlayerShip::new);
        set(p, "heading", 0);
        p.activate();
        // A rectangle hits only when it contains one of these three corners, edges included. The
        // first rectangle spans x from cx - 3 to cx and y from cy - 8 to cy - 5, so the nose lies
        // on its corner.
        int cx = w / 2, cy = h / 2; // nose (cx, cy - 5), tail corners (cx - 2, cy + 4) and (cx + 2, cy + 4)
        assertTrue(p.hitsRect(cx - 3, cy - 8, 3, 3));
        // Zero-sized rectangles on the tail corners still hit, which shows the test includes the
        // edges.
        assertTrue(p.hitsRect(cx - 2, cy + 4, 0, 0));
        assertTrue(p.hitsRect(cx + 2, cy + 4, 0, 0));
        // This rectangle covers the ship's body but none of its corners, so it misses.
        assertFalse("the middle of the ship", p.hitsRect(cx - 1, cy - 1, 2, 2));
        assertFalse(p.hitsRect(cx + 1, cy - 8, 3, 3));
    }

    @Test
    public void rulesLevelTableCountsAndSpeeds()
    {
        // Both tables are indexed by level, with slot 0 unused. For example, level 8 has 2
        // asteroids at speed 6.
        int[] count = {0, 1, 2, 3, 2, 3, 4, 5, 2}, speed = {0, 2, 2, 2, 4, 4, 4, 4, 6};
        newGame();
        for(int level = 1; ; level++)
        {
            assertEquals(level, num(screen, "level"));
            assertFalse("the full game plays on", flag(screen, "showingSplash"));
            assertEquals(count[level], num(screen, "asteroidCount"));
            assertEquals(count[level], active(pool));
            assertEquals(speed[level], num(pool[0], "speed"));
            if(level == 8) break;
            clearLevel();
        }
    }

    @Test
    public void rulesAsteroidsMoveInTenthsAndBothWrapAtTheEdges()
    {
        ship.deactivate();
        Asteroid a = detached(Asteroid::new);
        a.spawn(Asteroid.VARIANT_SMALL);
        a.setSpeed(2);
        set(a, "speedX", 7);
        set(a, "speedY", 0);
        set(a, "x", 50);
        set(a, "y", 10);
        // Speed 2 with speedX 7 moves 14 tenths per update: x stays at 50 after the first update
        // and reaches 52 after the second.
        a.update();
        assertEquals(50, a.getX());
        a.update();
        assertEquals(52, a.getX());
        set(a, "x", w - 1);
        // Past the right edge the asteroid comes back at -2, partly off the left edge. Moving left
        // from -3, it comes back at w - 2.
        a.update();
        assertEquals(-2, a.getX());
        set(a, "speedX", -7);
        set(a, "x", -3);
        a.update();
        assertEquals(w - 2, a.getX());

        PlayerShip p = detached(PlayerShip::new);
        p.activate();
        set(p, "velocityX", 50);
        set(p, "x", w - 2);
        // The ship wraps at exactly 0 and w, with no margin.
        p.update();
        assertEquals(0, p.getX());
        set(p, "velocityX", -50);
        set(p, "x", 2);
        p.update();
        assertEquals(w, p.getX());
    }

    @Test
    public void rulesFormatNumberPadsWithZeros()
    {
        assertEquals("00120", BaseCanvas.formatNumber(120, 5));
        assertEquals("00000", BaseCanvas.formatNumber(0, 5));
        assertEquals("12345", BaseCanvas.formatNumber(12345, 5));
    }

    /** Starts a game with the Start command and waits until the intro brings the ship in. */
    static void newGame()
    {
        // The Start command works both from the splash and during a game.
        screen.commandAction(GameMIDlet.startCommand, screen);
        waitFor("the ship", () -> ship.isActive() && !ship.isExploding() && !flag(screen, "introMode"));
    }

    /** Takes every asteroid off the field. */
    static void calm()
    {
        // Inactive asteroids are neither drawn nor rammed nor hit.
        for(Asteroid a : pool) a.deactivate();
    }

    /** Stops the first asteroid on the ship's nose and waits for the ram. */
    static void ram()
    {
        pool[0].setSpeed(0);
        set(pool[0], "x", num(ship, "noseX") - 1);
        set(pool[0], "y", num(ship, "noseY") - 1);
        waitFor("the ram", () -> ship.isExploding() && num(pool[0], "width") > 8);
    }

    /** Shoots the asteroids of this level, as bullets do, until the next level starts. */
    static void clearLevel()
    {
        int level = num(screen, "level");
        // Splits keep adding asteroids, so every active one is exploded on each poll. The level
        // check stops this once the next level's asteroids arrive.
        waitFor("level " + (level + 1), () -> {
            for(Asteroid a : pool)
            {
                if(a.isActive() && num(screen, "level") == level) a.explode();
            }
            return num(screen, "level") > level;
        });
    }

    /** A sprite that the game loop does not update. */
    static <T extends GameSprite> T detached(Supplier<T> make)
    {
        // The constructors register the sprite by replacing the arrays, so restoring the saved
        // arrays drops that registration.
        GameSprite[] ships = GameSprite.ships, targets = GameSprite.targets;
        T sprite = make.get();
        GameSprite.ships = ships;
        GameSprite.targets = targets;
        return sprite;
    }

    static int active(GameSprite[] sprites)
    {
        int n = 0;
        for(GameSprite s : sprites) n += s.isActive() ? 1 : 0;
        return n;
    }

    static int speed()
    {
        // The larger velocity magnitude, the same measure as the 50 limit.
        return Math.max(Math.abs(num(ship, "velocityX")), Math.abs(num(ship, "velocityY")));
    }

    /** Paints a canvas offscreen, again while the game loop's own paint kept it from drawing. */
    static Image paint(Object canvas)
    {
        Image img = Image.createImage(w, h);
        waitFor("a paint", () -> {
            // A sentinel colour fills the image. The bottom-left pixel still holding it means
            // paint returned without drawing, so it is tried again.
            img.getGraphics().setColor(0x123456);
            img.getGraphics().fillRect(0, 0, w, h);
            try
            {
                Method paint = canvas.getClass().getDeclaredMethod("paint", Graphics.class);
                paint.setAccessible(true);
                paint.invoke(canvas, img.getGraphics());
            }
            catch(Exception e)
            {
                throw new RuntimeException(e);
            }
            return px(img, 0, h - 1) != 0x123456;
        });
        return img;
    }

    static int px(Image img, int x, int y)
    {
        int[] p = new int[1];
        img.getRGB(p, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte so pixels compare as plain RGB.
        return p[0] & 0xFFFFFF;
    }

    /** The top 12 rows' pixels. */
    static int[] top(Image img)
    {
        int[] p = new int[w * 12];
        // The scan length w stores the 12 rows one after another, so row r and column c sit at r ×
        // w + c.
        img.getRGB(p, 0, w, 0, 0, w, 12);
        for(int i = 0; i < p.length; i++) p[i] &= 0xFFFFFF;
        return p;
    }

    /** Whether any pixel of the columns from..to-1 differs. */
    static boolean changed(int[] a, int[] b, int from, int to)
    {
        // i % w is the pixel's column.
        for(int i = 0; i < a.length; i++) if(i % w >= from && i % w < to && a[i] != b[i]) return true;
        return false;
    }

    static void waitFor(String what, BooleanSupplier done)
    {
        // Polls every 5 ms and fails the test with the given name after 10 seconds.
        long end = System.currentTimeMillis() + 10000;
        while(!done.getAsBoolean())
        {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try { Thread.sleep(5); } catch(InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    static Field field(Object o, String name)
    {
        // The walk goes up the superclasses until one declares the name. A name that no class
        // declares ends in a NullPointerException once getSuperclass returns null.
        for(Class<?> c = o.getClass(); ; c = c.getSuperclass())
        {
            try
            {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            }
            catch(NoSuchFieldException e)
            {
                // declared higher up
            }
        }
    }

    static Object get(Object o, String name)
    {
        try { return field(o, name).get(o); } catch(IllegalAccessException e) { throw new RuntimeException(e); }
    }

    static void set(Object o, String name, Object value)
    {
        try { field(o, name).set(o, value); } catch(IllegalAccessException e) { throw new RuntimeException(e); }
    }

    static int num(Object o, String name)
    {
        // The cast unboxes, so the field must hold an int; flag below needs a boolean.
        return (Integer) get(o, name);
    }

    static boolean flag(Object o, String name)
    {
        return (Boolean) get(o, name);
    }
}
