/*
 * Checks camera drags and flings, the speed button, the bomb's shake and the sound and vibration
 * output. The camera is in fixed point, so a pixel offset p reads as p << 8. The last test
 * captures System.out, because the device calls show up there as printed text.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.jupiter.api.Test;

class CameraTest
{
    /**
     * Drags the map by dx in steps of step pixels.
     */
    static void scroll(final int dx, final int step) {
        // Each step moves x toward 600 + dx by at most step pixels, with one frame per drag. For
        // dx = -100 and step 4, that is 25 drags, and the clamp makes the last one land exactly on
        // 500. step must be positive, or the loop never reaches its target.
        Game.pointerPressed(600, 300);
        for (int x = 600; x != 600 + dx;) {
            x += Math.max(-step, Math.min(step, 600 + dx - x));
            Game.pointerDragged(x, 300);
            Play.frames(1);
        }
        Game.pointerReleased(600 + dx, 300);
        Play.frames(1);
    }
    
    @Test
    void dragScrollsTheMapAndStopsAtItsEdge() throws Exception {
        Play.start(true);
        // The trigger area's dialog would stop the scroll when it comes into view.
        Game.remove(Play.first(18));
        scroll(-100, 4);
        // Dragging left by 100 moves the camera right by 100 pixels, which is 25600 in fixed
        // point. Slow 4-pixel steps leave the cursor in state 0, with no fling.
        assertEquals(100 << 8, Game.cameraX);
        assertEquals(0, Game.cursor.state);
        scroll(-1000, 4);
        // The right limit is the map width, columns * 48, less the 800-pixel view, in fixed point.
        // screenRect[0] follows the camera.
        assertEquals(Game.columns * 48 - 800 << 8, Game.cameraX);
        assertEquals(Game.cameraX, Game.screenRect[0]);
    }
    
    @Test
    void aFlingBrakesToAStopInsideTheMap() throws Exception {
        Play.start(true);
        // The trigger area's dialog would stop the scroll when it comes into view.
        Game.remove(Play.first(18));
        // Four 25-pixel drags end with the cursor in state 12. The camera keeps moving on until
        // the state returns to 0.
        scroll(-100, 25);
        assertEquals(12, Game.cursor.state);
        final int start = Game.cameraX;
        assertTrue(WaveTest.runUntil(20, () -> Game.cursor.state == 0));
        assertTrue(Game.cameraX > start);
        final int stopped = Game.cameraX;
        Play.frames(5);
        // Five more frames show the camera stays put once the state is 0.
        assertEquals(stopped, Game.cameraX);
        // A 300-pixel fling in 100-pixel steps would carry past the edge, yet the camera stops at
        // the same right limit.
        scroll(-300, 100);
        assertTrue(WaveTest.runUntil(20, () -> Game.cursor.state == 0));
        assertEquals(Game.columns * 48 - 800 << 8, Game.cameraX);
    }
    
    @Test
    void theSpeedButtonRunsEverythingFaster() throws Exception {
        Play.start(true);
        // (766, 20) is the speed button. Taps cycle the speed 1, 2, 4 and back to 1.
        Play.tap(766, 20);
        assertEquals(2, Game.speed);
        Play.tap(766, 20);
        assertEquals(4, Game.speed);
        final Unit walker = Unit.spawnAt(13, Game.doors[0].posX, Game.doors[0].posY, Game.doors[0]);
        Play.frames(2);
        // The expected speed is the game speed times the configured value in fixed point, over
        // 100. For example, a value of 50 at speed 4 gives 4 * 12800 / 100 = 512 as the sum of
        // |velX| and |velY|.
        assertEquals(4 * (Config.values[21] << 8) / 100, Math.abs(walker.velX) + Math.abs(walker.velY));
        // A flyer too moves four times its speed, not sixteen.
        final Unit flyer = Unit.spawnAt(20, Game.doors[1].posX, Game.doors[1].posY, Game.doors[1]);
        Play.frames(1);
        // The flyer's speed is compared as a vector length, with a tolerance of 8.
        assertEquals(4 * (Config.values[22] << 8) / 100, Game.distance(flyer.velX, flyer.velY), 8);
        Play.tap(766, 20);
        assertEquals(1, Game.speed);
    }
    
    @Test
    void theBombShakesTheView() throws Exception {
        Play.start(true);
        Play.frames(1);
        // Pixel (797, 200) near the right edge is not black before the bomb. The shake counts as
        // seen if that pixel or (2, 200) turns black in any of the next four frames.
        assertTrue((Play.SCREEN.getRGB(797, 200) & 0xFFFFFF) != 0);
        Game.bombCharges = 1;
        Play.tap(700, 440);
        boolean shaken = false;
        for (int i = 0; i < 4; ++i) {
            Play.frames(1);
            shaken |= (Play.SCREEN.getRGB(797, 200) & 0xFFFFFF) == 0 || (Play.SCREEN.getRGB(2, 200) & 0xFFFFFF) == 0;
        }
        assertTrue(shaken);
        Play.frames(25);
        assertTrue((Play.SCREEN.getRGB(797, 200) & 0xFFFFFF) != 0 && (Play.SCREEN.getRGB(2, 200) & 0xFFFFFF) != 0);
    }
    
    @Test
    void soundsAndVibrationReachTheDevice() throws Exception {
        Play.start(true);
        final PrintStream out = System.out;
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Output is restored in finally, so a failed wait cannot leave System.out captured for
        // later tests.
        System.setOut(new PrintStream(printed, true));
        try {
            Unit.spawnAt(13, Game.doors[1].posX, Game.doors[1].posY, Game.doors[1]);
            WaveTest.runUntil(4000, () -> Game.leaks > 0);
            Play.frames(6);
        }
        finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("vibrate 400 ms"));
        assertTrue(printed.toString().contains("sound 17"));
    }
}
