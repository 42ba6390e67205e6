/*
 * Checks the altars: sending to one costs gold and takes its slot, altars the player holds give
 * trap and bomb charges, and altars the raiders hold strike the map or strengthen the waves. Each
 * test starts a fresh level 0 through Play.start, then drives taps, frames and the altarState
 * fields directly. The helpers below look up an altar, count crater tiles and perform a send.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AltarTest
{
    /**
     * Scans the first altarCount altars for one whose stats[0] equals kind. It returns null when
     * none matches, so callers rely on level 0 having that kind.
     */
    static Unit altar(final int kind) {
        for (int i = 0; i < Game.altarCount; ++i) {
            if (Game.altars[i].stats[0] == kind) {
                return Game.altars[i];
            }
        }
        return null;
    }
    
    /**
     * Counts every tile equal to 2 in the whole map. A rise of one is how the raider test sees a
     * strike land.
     */
    static int craters() {
        int craters = 0;
        for (final byte tile : Game.tiles) {
            craters += tile == 2 ? 1 : 0;
        }
        return craters;
    }
    
    /**
     * Two taps on the altar's pixel, each followed by a frame, make one send. The tests check gold
     * and the type 27 count only after both taps.
     */
    static void sendRunner(final Unit altar) {
        Play.tap(altar.pixelX(), altar.pixelY());
        Play.tap(altar.pixelX(), altar.pixelY());
    }
    
    @Test
    void aRunnerTakesTheAltarAndItsSlotIsHeldMeanwhile() throws Exception {
        Play.start(true);
        final Unit altar = altar(0);
        sendRunner(altar);
        // 250 is the starting 300 less the 50 that the next test shows a send needs.
        assertEquals(250, Game.gold);
        assertEquals(1, Play.count(27));
        // The slot is taken: a second send does nothing.
        sendRunner(altar);
        assertEquals(250, Game.gold);
        assertEquals(1, Play.count(27));
        // Every wave enemy is killed while waiting, so only the altar's own change can end the
        // wait.
        assertTrue(Play.runKilling(2000, null, () -> Game.altarState0 == 1));
        // Two more frames let the altar's animator switch before its animation is read.
        Play.frames(2);
        assertEquals(1, altar.animator.getAnimation());
        assertEquals(0, Game.runnerCount);
        // A held altar gives its charges.
        assertEquals(Game.altarSetting, Game.trapCount);
    }
    
    @Test
    void noRunnerWithoutFiftyGold() throws Exception {
        Play.start(true);
        Game.gold = 49;
        sendRunner(altar(1));
        assertEquals(0, Play.count(27));
        assertEquals(49, Game.gold);
    }
    
    @Test
    void raidersTakeAltarsBackAndStrike() throws Exception {
        Play.start(true);
        // Altar 2 is already held when the tower goes up, so a single frame yields the one bomb
        // charge checked below.
        Game.altarState2 = 1;
        Game.gold = 1000;
        final Unit tower = TowerTest.build(0, 0, 6);
        Play.frames(1);
        assertEquals(1, Game.bombCharges);
        // The type 34 unit is spared from runKilling so it can reach the altar. When altarState2
        // turns to 2 the raiders hold the altar, and one frame later its bomb charge is gone.
        final Unit raider = Unit.spawnAt(34, Game.doors[0].posX, Game.doors[0].posY, Game.doors[0]);
        assertTrue(Play.runKilling(3000, raider, () -> Game.altarState2 == 2));
        Play.frames(1);
        assertEquals(0, Game.bombCharges);
        // Kind 2 craters a free path cell when the strike comes.
        final int before = craters();
        assertTrue(Play.runKilling(400, null, () -> craters() == before + 1));
        // Kind 0 held by raiders chases a tower and destroys it at the next strike (altar 2,
        // updated first, would take the strike itself while raiders hold it).
        Game.altarState2 = 0;
        Game.altarState0 = 2;
        assertTrue(Play.runKilling(400, null, () -> (tower.flags & 0x40) != 0));
    }
    
    @Test
    void kindOneHeldByRaidersStrengthensEveryWave() throws Exception {
        Play.start(true);
        // The first applyWaves(1) gives the plain strength at index 8. unitStrength is then reset
        // from Config.values, so the second call starts from the same base values.
        Unit.applyWaves(1);
        final int plain = Unit.unitStrength[8];
        System.arraycopy(Config.values, 0, Unit.unitStrength, 0, 10);
        Game.altarState1 = 2;
        Unit.applyWaves(1);
        // The boost is five percent with integer division: for example, a plain value of 200
        // becomes 210.
        assertEquals(plain * 105 / 100, Unit.unitStrength[8]);
    }
    
    @Test
    void trapsGoOnFreePathCellsAndKillWalkers() throws Exception {
        Play.start(true);
        Game.trapCount = 2;
        // The trap button, then a ground cell: nothing is laid.
        Play.tap(630, 440);
        Play.tap(2 * 48 + 24, 1 * 48 + 24);
        assertEquals(0, Play.count(39));
        assertEquals(2, Game.trapCount);
        Play.tap(630, 440);
        // Cell (2, 3) is on the path. One trap is laid, one charge is spent and the tile becomes
        // 2.
        Play.tap(2 * 48 + 24, 3 * 48 + 24);
        assertEquals(1, Play.count(39));
        assertEquals(1, Game.trapCount);
        assertEquals(2, Game.tiles[2 + 3 * Game.columns]);
        final Unit walker = Unit.spawnAt(24, Game.doors[0].posX, Game.doors[0].posY, Game.doors[0]);
        // The walker from door 0 dies on the trap without leaking, and that trap is used up.
        assertTrue(WaveTest.runUntil(300, () -> (walker.flags & 0x40) != 0));
        assertEquals(0, Game.leaks);
        assertEquals(0, Play.count(39));
    }
    
    @Test
    void theBombKillsEveryWalkerAndSparesFlyers() throws Exception {
        Play.start(true);
        Game.bombCharges = 1;
        final Unit walker = Unit.spawnAt(13, Game.doors[0].posX, Game.doors[0].posY, Game.doors[0]);
        final Unit other = Unit.spawnAt(42, Game.doors[1].posX, Game.doors[1].posY, Game.doors[1]);
        final Unit flyer = Unit.spawnAt(26, Game.doors[1].posX, Game.doors[1].posY, Game.doors[1]);
        // Five frames put the three units on the map before the tap on the bomb button at (700,
        // 440).
        Play.frames(5);
        Play.tap(700, 440);
        assertEquals(0, Game.bombCharges);
        assertEquals(0, walker.hp);
        assertEquals(0, other.hp);
        assertTrue(flyer.hp > 0);
    }
}
