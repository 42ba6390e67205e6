/*
 * JUnit tests that drive the static game state frame by frame through Play.frames and the runUntil
 * helper. They cover doors opening and sending walkers, waves growing stronger, kill rewards, each
 * unit kind's route to the base, raider and bomber behaviour, leaks ending the game, and winning
 * on the last wave. Every test calls Play.start(true) before it makes its checks.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import org.junit.jupiter.api.Test;

class WaveTest
{
    /**
     * Runs until the predicate holds, at most limit frames; true if it did.
     */
    static boolean runUntil(final int limit, final java.util.function.BooleanSupplier done) {
        // The predicate is checked before each frame, so if it already holds no frame is run.
        // Example: with limit 3 and a predicate that first holds after frame 3, the three checks
        // fail, three frames run, and the final check returns true.
        for (int i = 0; i < limit; ++i) {
            if (done.getAsBoolean()) {
                return true;
            }
            Play.frames(1);
        }
        return done.getAsBoolean();
    }
    
    @Test
    void doorsOpenSendTheirGroupsAndClose() throws Exception {
        Play.start(true);
        Level.update();
        assertTrue(runUntil(200, () -> Level.wave == 1));
        assertEquals(2, Game.doorSignal);
        assertTrue(Game.doorTriggered[0]);
        assertFalse(Game.doorTriggered[1]);
        // The door is expected to pass from state 1 to state 2 or 0, then settle at 0, with
        // separate frame budgets for each step.
        assertTrue(runUntil(60, () -> Level.doorStates[0] == 1));
        assertTrue(runUntil(200, () -> Level.doorStates[0] == 2 || Level.doorStates[0] == 0));
        assertTrue(runUntil(40, () -> Level.doorStates[0] == 0));
        assertEquals(1, Game.doorSignal);
        // Updates test the door's mirror bit and keep the flags it loaded with.
        assertEquals(0x400, Game.doors[0].flags & 0x400);
        // Six kind-12 walkers came out of door A in wave 1.
        assertEquals(6, Play.count(12) + Game.leaks);
    }
    
    @Test
    void wavesGrowStrongerAndKillsPay() throws Exception {
        Play.start(true);
        final int base = Unit.unitStrength[0];
        final int gold = Game.gold;
        assertTrue(runUntil(200, () -> Level.wave == 1));
        final int first = Unit.unitStrength[0];
        // Strength is scaled by Config.values[10] read as a percentage, and integer division
        // truncates: a base of 150 with a value of 115 gives 172.
        assertEquals(base * Config.values[10] / 100, first);
        // Kill everything that comes out; each kill pays.
        assertTrue(runUntil(3000, () -> {
            for (int i = 0; i < Game.targetCount; ++i) {
                Game.targets[i].hp = 0;
            }
            return Level.wave == 2;
        }));
        assertTrue(Unit.unitStrength[0] > first);
        // Six kills at 5 gold each add 30.
        assertEquals(gold + 6 * 5, Game.gold);
        assertEquals(0, Game.leaks);
    }
    
    @Test
    void everyKindReachesTheBaseItsOwnWay() throws Exception {
        for (final int type : Config.KINDS) {
            Play.start(true);
            // Door B sends flyers from the top; kind 12 takes the portal on door A's road.
            final Unit door = Game.doors[type == 20 || type == 26 ? 1 : 0];
            final Unit unit = Unit.spawnAt(type, door.posX, door.posY, door);
            assertTrue(unit.hp > 0, "type " + type);
            // Type 34 is checked by the altar state instead of by a leak, and continue skips the
            // leak assertion.
            if (type == 34) {
                assertTrue(runUntil(3000, () -> Game.altarState2 == 2), "raider takes an altar");
                continue;
            }
            assertTrue(runUntil(4000, () -> Game.leaks > 0), "type " + type + " leaks");
        }
    }
    
    @Test
    void aRaiderHoldingTheBaseCostsALeakAndTheBaseStays() throws Exception {
        Play.start(true);
        // At 4x the raider stops a cell short of the base instead of walking in.
        Game.speed = 4;
        final Unit raider = Unit.spawnAt(38, Game.doors[0].posX, Game.doors[0].posY, Game.doors[0]);
        // The raider must reach state 1 with its 0x40 flag bit clear.
        assertTrue(runUntil(1000, () -> raider.state == 1 && (raider.flags & 0x40) == 0));
        assertEquals(Game.base, raider.target);
        final int gold = Game.gold;
        assertTrue(runUntil(100, () -> raider.state == 0));
        assertEquals(1, Game.leaks);
        assertEquals(0, Game.base.flags & 0x40);
        assertEquals(gold, Game.gold);
        Play.frames(5);
    }
    
    @Test
    void bomberDropsWalkersOverThePath() throws Exception {
        Play.start(true);
        Unit.spawnAt(20, Game.doors[0].posX, Game.doors[0].posY, Game.doors[0]);
        assertTrue(WaveTest.runUntil(400, () -> Play.count(12) > 0));
        final Unit dropped = Play.first(12);
        final int tile = Game.tiles[dropped.cellIndex()];
        // The walker dropped by the bomber must land on a cell whose tile value is 0 or 2.
        assertTrue(tile == 0 || tile == 2);
    }
    
    @Test
    void leaksWarnFlashAndEndTheGameAtTwenty() throws Exception {
        Play.start(true);
        // Starting at 19 means a single leak reaches the limit of 20.
        Game.leaks = 19;
        Unit.spawnAt(12, Game.doors[1].posX, Game.doors[1].posY, Game.doors[1]);
        // Saving first lets the test check that the save file is gone once the game ends.
        Game.save();
        assertTrue(runUntil(4000, () -> Game.hitFlashTimer > 0));
        assertEquals(20, Game.leaks);
        assertTrue(Game.warningEnabled);
        Play.frames(2);
        assertTrue(Game.gameOver);
        assertEquals(Game.GAME_OVER, Game.screenId);
        assertFalse(Files.exists(Game.savePath()));
        // Play has stopped.
        final int frame = Game.base.animator.getFrame();
        final int wave = Level.wave;
        Play.frames(100);
        assertEquals(wave, Level.wave);
        assertEquals(frame, Game.base.animator.getFrame());
    }
    
    @Test
    void theLastWaveBeatenWinsTheLevel() throws Exception {
        Play.start(true);
        // Setting the wave to the last one means the next wave advance should end the game as won.
        Level.wave = Level.lastWave;
        assertTrue(runUntil(200, () -> Game.gameOver));
        assertEquals(Game.WON, Game.screenId);
    }
}
