/*
 * Checks that a save written mid-level brings back gold, leaks, altar states, charges, upgraded
 * towers and platform slots, and that it restarts the saved wave. It also checks that ending the
 * game removes the save. The first test builds its state with the same drags TowerTest and
 * PlatformTest use, calls Game.save, then calls Game.start again to load.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import org.junit.jupiter.api.Test;

class SaveTest
{
    @Test
    void closingMidLevelAndStartingAgainResumesTheGame() throws Exception {
        Play.start(true);
        Game.gold = 1000;
        // A kind 2 tower on cell (3, 1); action 1 raises it to level 1, as the beam checks below
        // expect.
        final Unit ground = TowerTest.build(2, 3, 1);
        Game.towerAction(1, ground);
        // A tower on the first platform's slot 1, then the platform dragged two cells on.
        final Unit platform = Game.findUnit(50);
        PlatformTest.view(600, 0);
        Play.frames(1);
        Play.tap(400, 240);
        // Button 4 sits at 38 + 4 * 64 = 294 on the bar.
        Play.drag(38 + 4 * 64, 448, 17 * 48 + 24 - 600, 1 * 48 + 24);
        final Unit riding = Game.unitAtCell(17, 1);
        final int slot = riding.stats[7];
        final int labelX = (platform.labelRect[0] + platform.labelRect[2]) / 2 - 600;
        Play.drag(labelX, platform.labelRect[1] + 30, labelX + 100, platform.labelRect[1] + 30);
        Game.altarState1 = 1;
        // Altars 0 and 2 held give traps and the bomb; one trap is laid.
        Game.altarState0 = 1;
        Game.altarState2 = 1;
        assertTrue(Play.runKilling(3000, null, () -> Level.wave == 2));
        // The charge is lowered by hand to stand for the one trap laid.
        --Game.trapCount;
        final int traps = Game.trapCount;
        Game.leaks = 3;
        final int gold = Game.gold;
        // The window closes in wave 2 and the game starts again with the same command.
        Game.save();
        Game.start(0, 1);
        // The save was made in wave 2 but loads as wave 1, so the run leads into wave 2 again.
        assertEquals(1, Level.wave);
        assertEquals(gold, Game.gold);
        assertEquals(3, Game.leaks);
        assertEquals(1, Game.altarState1);
        assertEquals(traps, Game.trapCount);
        assertEquals(1, Game.bombCharges);
        assertTrue(Level.introDone);
        assertFalse(Game.scripted);
        final Unit beam = Game.unitAtCell(3, 1);
        assertEquals(9, beam.type);
        assertEquals(2, beam.subtype);
        assertEquals(1, beam.level);
        assertEquals(Config.towerStats[2 + 6 * 9] << 8, beam.stats[0]);
        assertEquals(4, Game.tiles[3 + 1 * Game.columns]);
        final Unit restored = Game.findUnit(50).occupants[slot];
        assertEquals(8, restored.type);
        assertEquals(restored, Game.unitAtCell(17, 1));
        assertEquals(4, Game.tiles[17 + 1 * Game.columns]);
        // Wave 2 comes again, as strong as it was.
        final int[] expected = new int[10];
        // expected holds wave 2's strengths, built by applyWaves(2) from the base values.
        System.arraycopy(Config.values, 0, Unit.unitStrength, 0, 10);
        Unit.applyWaves(2);
        System.arraycopy(Unit.unitStrength, 0, expected, 0, 10);
        // A second start from the same save again reaches wave 2 with the same strength at index
        // 0, and a type 12 unit appears.
        Game.start(0, 1);
        assertTrue(WaveTest.runUntil(200, () -> Level.wave == 2));
        assertEquals(expected[0], Unit.unitStrength[0]);
        assertTrue(WaveTest.runUntil(200, () -> Play.count(12) > 0));
    }
    
    @Test
    void noSaveIsLeftAfterTheGameEnds() throws Exception {
        Play.start(true);
        Game.save();
        assertTrue(Files.exists(Game.savePath()));
        // Twenty leaks end the game within three frames, and the save file goes with it. A later
        // save writes nothing, so the next start begins at wave 0 with the script on.
        Game.leaks = 20;
        Play.frames(3);
        assertTrue(Game.gameOver);
        assertFalse(Files.exists(Game.savePath()));
        Game.save();
        assertFalse(Files.exists(Game.savePath()));
        Game.start(0, 1);
        assertEquals(0, Level.wave);
        assertTrue(Game.scripted);
    }
}
