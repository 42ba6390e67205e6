/*
 * Test driver shared by the other test classes. start loads level 0 afresh, and frames runs
 * update, then draw, into an 800x480 image. tap, drag, count and first give input and lookups.
 * Each input helper runs frames after its pointer events, so every call leaves the game at least
 * one step further on.
 */
import java.awt.image.BufferedImage;
import java.nio.file.Files;

/**
 * Test helper: starts level 0 as the window does, headless, and runs frames.
 */
final class Play
{
    /**
     * Each frame draws here through a new Graphics that is disposed afterwards. Tests read pixels
     * from this image.
     */
    static final BufferedImage SCREEN = new BufferedImage(800, 480, BufferedImage.TYPE_INT_RGB);
    
    /**
     * A fresh level 0 with no save; skipIntro ends the scripted intro at once.
     */
    static void start(final boolean skipIntro) throws Exception {
        Game.levelId = 0;
        // Without a save file, Game.start begins a new level instead of resuming one.
        Files.deleteIfExists(Game.savePath());
        Game.start(0, 1);
        if (skipIntro) {
            Game.scripted = false;
            Level.introDone = true;
        }
    }
    
    static void frames(final int count) {
        for (int i = 0; i < count; ++i) {
            Game.update();
            Core.graphics = SCREEN.getGraphics();
            Game.draw();
            Core.graphics.dispose();
        }
    }
    
    /**
     * Like WaveTest.runUntil, but kills every enemy the waves send, all but keep.
     */
    static boolean runKilling(final int limit, final Unit keep, final java.util.function.BooleanSupplier done) {
        // Every target except keep gets hp 0 before each check, so only keep and the game's own
        // state can end the wait.
        return WaveTest.runUntil(limit, () -> {
            for (int i = 0; i < Game.targetCount; ++i) {
                if (Game.targets[i] != keep) {
                    Game.targets[i].hp = 0;
                }
            }
            return done.getAsBoolean();
        });
    }
    
    static void tap(final int x, final int y) {
        Game.pointerPressed(x, y);
        Game.pointerReleased(x, y);
        frames(1);
    }
    
    static void drag(final int fromX, final int fromY, final int toX, final int toY) {
        Game.pointerPressed(fromX, fromY);
        frames(1);
        for (int i = 1; i <= 4; ++i) {
            // Four even steps with integer division; at i = 4 the point lands exactly on (toX,
            // toY).
            Game.pointerDragged(fromX + (toX - fromX) * i / 4, fromY + (toY - fromY) * i / 4);
            frames(1);
        }
        Game.pointerReleased(toX, toY);
        frames(1);
    }
    
    static int count(final int type) {
        int count = 0;
        for (int i = 0; i < Game.entityCount; ++i) {
            // Entities with flag 0x40 set are left out; the tests treat that flag as marking a
            // unit that is gone.
            if (Game.entities[i].type == type && (Game.entities[i].flags & 0x40) == 0) {
                ++count;
            }
        }
        return count;
    }
    
    static Unit first(final int type) {
        for (int i = 0; i < Game.entityCount; ++i) {
            if (Game.entities[i].type == type && (Game.entities[i].flags & 0x40) == 0) {
                return Game.entities[i];
            }
        }
        return null;
    }
}
