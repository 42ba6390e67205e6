/*
 * Checks that level 0 loads and draws, that PathFinder routes keep to walkable tiles, and how
 * Animator times its frames. It also checks Core's angle maths, which as tested uses 256 steps to
 * a turn, scales trig results by 256 and takes x before y in atan2.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StartTest
{
    @Test
    void levelZeroLoadsAndRunsFrames() throws Exception {
        Play.start(false);
        // The map is larger than the 800x480 screen in both directions, so the camera has room to
        // scroll.
        assertTrue(Game.columns * 48 > 800 && Game.rows * 48 > 480);
        assertEquals(2, Game.doorCount);
        assertNotNull(Game.base);
        Play.frames(40);
        // The map, its units and the HUD were drawn: the gold label's corner is not black.
        assertNotEquals(0, Play.SCREEN.getRGB(20, 20) & 0xFFFFFF);
        assertNotEquals(0, Play.SCREEN.getRGB(100, 300) & 0xFFFFFF);
    }
    
    @Test
    void pathsRunFromGoalToStartOverWalkableTiles() throws Exception {
        Play.start(true);
        final PathFinder route = new PathFinder();
        // From door A's cell (0, 3) to the base at (27, 8).
        final int cost = route.find(24, 168, Game.base.pixelX(), Game.base.pixelY(), null);
        assertTrue(cost > 0);
        assertEquals(27, route.nodes.getX(0));
        assertEquals(8, route.nodes.getY(0));
        assertEquals(0, route.nodes.getX(route.length - 1));
        assertEquals(3, route.nodes.getY(route.length - 1));
        for (int i = 1; i < route.length - 1; ++i) {
            final int tile = Game.tiles[route.nodes.getX(i) + route.nodes.getY(i) * Game.columns];
            // Only tile values 0, 2, 32 and 64 may appear between the two ends.
            assertTrue(tile == 0 || tile == 2 || tile == 32 || tile == 64, "tile " + tile);
        }
        // A goal on ground is allowed, but not when its base tile is -1.
        assertTrue(route.find(24, 168, 4 * 48 + 24, 4 * 48 + 24, null) > 0);
        Game.baseTiles[4 + 4 * Game.columns] = -1;
        assertEquals(0, route.find(24, 168, 4 * 48 + 24, 4 * 48 + 24, null));
        // A goal in the middle of the grass has no walkable cell beside it.
        assertEquals(0, route.find(24, 168, 2 * 48 + 24, 10 * 48 + 24, null));
    }
    
    @Test
    void animationsAdvanceLoopAndFinish() throws Exception {
        Play.start(true);
        final Animator animator = new Animator();
        animator.setSheet(Game.sprites[20]);
        assertTrue(animator.isFinished());
        // 199 ms stays on frame 0 and the 200th ms moves to frame 1, so each frame lasts 200 ms.
        // After 400 ms this animation finishes and holds its last frame, 1.
        animator.play(4, 1);
        animator.update(199);
        assertEquals(0, animator.getFrame());
        animator.update(1);
        assertEquals(1, animator.getFrame());
        assertFalse(animator.isFinished());
        animator.update(200);
        assertTrue(animator.isFinished());
        assertEquals(1, animator.getFrame());
        // Asking again for a running loop keeps its frame; a finished one starts over.
        animator.play(2, -1);
        animator.update(200);
        animator.play(2, -1);
        assertEquals(1, animator.getFrame());
        // A play with -1 is still running after 400 more ms.
        animator.update(400);
        assertFalse(animator.isFinished());
        animator.play(4, 1);
        animator.update(400);
        animator.play(4, 1);
        assertEquals(0, animator.getFrame());
    }
    
    @Test
    void anglesRunCounterClockwiseWithYUp() {
        // The first argument is x: (10, 0) gives angle 0 and (0, 10) gives a quarter turn, 64.
        assertEquals(0, Core.atan2(10, 0));
        assertEquals(64, Core.atan2(0, 10));
        assertEquals(128, Core.atan2(-10, 0));
        assertEquals(192, Core.atan2(0, -10));
        assertEquals(256, Core.cos(0));
        assertEquals(256, Core.sin(64));
        assertEquals(-256, Core.sin(192));
        // 90 degrees is 64 of the 256 steps.
        assertEquals(64, Core.toAngle(90));
        assertEquals(5, Core.random(5, 5));
        // t = 128 is halfway. For the points (0, 0), (100, 100) and (200, 0), x = (0 + 200 + 200)
        // / 4 = 100 and y = (0 + 200 + 0) / 4 = 50.
        Core.bezier(0, 0, 100, 100, 200, 0, 128);
        assertEquals(100, Core.curveX);
        assertEquals(50, Core.curveY);
    }
}
