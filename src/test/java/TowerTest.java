/*
 * Checks building, fighting, firing rate, blast damage, kill pay and the tap menu of the six tower
 * kinds. build drags from button kind, at x 38 + 64 * kind on the bar, to a cell centre, then
 * returns what unitAtCell finds, or null. The gold checks read Config.towerStats: entry kind is
 * the build price, 6 + kind the first upgrade and 18 + kind what selling a level-2 tower returns.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TowerTest
{
    /**
     * Drags build button kind onto cell (x, y) of the first screen and returns what stands there.
     */
    static Unit build(final int kind, final int x, final int y) {
        // With the camera at the origin, cell (3, 2) is pixel (168, 120).
        Play.drag(38 + kind * 64, 448, x * 48 + 24, y * 48 + 24);
        return Game.unitAtCell(x, y);
    }
    
    @Test
    void eachKindIsBuiltByDraggingItsButton() throws Exception {
        Play.start(true);
        Game.gold = 1000;
        // The kinds go side by side on cells (2, 1) to (7, 1). Each build charges towerStats[kind]
        // and marks its cell 4.
        for (int kind = 0; kind < 6; ++kind) {
            final int gold = Game.gold;
            final Unit tower = build(kind, 2 + kind, 1);
            assertEquals(Game.TOWER_TYPES[kind], tower.type);
            assertEquals(kind, tower.subtype);
            assertEquals(gold - Config.towerStats[kind], Game.gold);
            assertEquals(4, Game.tiles[tower.cellIndex()]);
        }
    }
    
    @Test
    void aDropOnThePathOrWithoutGoldBuildsNothing() throws Exception {
        Play.start(true);
        // Cell (3, 3) is on the path, so nothing is built and gold stays at the starting 300.
        assertNull(build(0, 3, 3));
        assertEquals(300, Game.gold);
        Game.gold = Config.towerStats[2] - 1;
        assertNull(build(2, 3, 2));
        assertEquals(Config.towerStats[2] - 1, Game.gold);
        // Dropped back on the bar: nothing, and the cursor is free again.
        Game.gold = 300;
        // (100, 440) lies on the bar, so the drop builds nothing and frees the cursor.
        Play.drag(38, 448, 100, 440);
        assertEquals(300, Game.gold);
        assertEquals(0, Game.cursor.state);
    }
    
    @Test
    void eachKindFightsItsOwnWay() throws Exception {
        for (int kind = 0; kind < 6; ++kind) {
            Play.start(true);
            final Unit tower = build(kind, 3, 2);
            // Kind 32 hides off its purple tiles; only the lure shows it.
            final int type = kind == 5 ? 32 : 24;
            final Unit enemy = Unit.spawnAt(type, Game.doors[0].posX, Game.doors[0].posY, Game.doors[0]);
            final int hp = enemy.hp;
            final int kindNow = kind;
            // The wait ends differently per kind: kind 4 needs stats[0] > 0 together with an hp
            // loss; kind 5 needs the enemy parented to the tower, with stats[2] at 1 and flag 0x80
            // set; every other kind needs any hp loss.
            assertTrue(WaveTest.runUntil(300, () -> {
                switch (kindNow) {
                    case 4: {
                        return enemy.stats[0] > 0 && enemy.hp < hp;
                    }
                    case 5: {
                        return enemy.parent == tower && enemy.stats[2] == 1 && (enemy.flags & 0x80) != 0;
                    }
                    default: {
                        return enemy.hp < hp;
                    }
                }
            }), "kind " + kind);
        }
    }
    
    @Test
    void beamAndSlowTowersFireEveryRoundAtSpeedFour() throws Exception {
        for (final int kind : new int[] { 2, 4 }) {
            Play.start(true);
            final Unit tower = build(kind, 3, 2);
            // Two taps on the speed button bring the speed from 1 to 4.
            Play.tap(766, 20);
            Play.tap(766, 20);
            assertEquals(4, Game.speed);
            final Unit enemy = Unit.spawnAt(24, Game.doors[0].posX, Game.doors[0].posY, Game.doors[0]);
            // 1 << 20 hp keeps the enemy alive for all 300 frames.
            enemy.hp = 1 << 20;
            int rounds = 0;
            int shots = 0;
            // Only rounds begun with the enemy in range count: slow hits nothing out of it.
            boolean near = false;
            for (int i = 0; i < 300 && Game.leaks == 0; ++i) {
                final int state = tower.state;
                final int hp = enemy.hp;
                Play.frames(1);
                // A round begins when the state turns to 3. near is worked out at that moment and
                // kept until the next round, so a hit counts only within a round that began in
                // range.
                if (tower.state == 3 && state != 3) {
                    near = Game.distance(tower.posX - enemy.posX, tower.posY - enemy.posY) < tower.stats[0];
                    rounds += near ? 1 : 0;
                }
                shots += enemy.hp < hp && near ? 1 : 0;
            }
            assertTrue(rounds >= 3, "kind " + kind + " rounds " + rounds);
            assertEquals(rounds, shots, "kind " + kind);
        }
    }
    
    @Test
    void aBoltHitsEachEnemyNearItsBlastOnce() throws Exception {
        Play.start(true);
        build(1, 3, 2);
        final Unit door = Game.doors[0];
        final Unit first = Unit.spawnAt(24, door.posX, door.posY, door);
        final Unit second = Unit.spawnAt(24, door.posX, door.posY, door);
        final int hp = first.hp;
        // Both enemies start on the same spot, so one blast reaches both. Equal hp afterwards
        // shows that neither was hit twice.
        assertTrue(WaveTest.runUntil(300, () -> first.hp < hp || second.hp < hp));
        assertTrue(first.hp < hp);
        assertEquals(first.hp, second.hp);
    }
    
    @Test
    void killsByTowersPay() throws Exception {
        Play.start(true);
        Game.gold = 1000;
        build(2, 3, 2);
        build(0, 4, 4);
        final int gold = Game.gold;
        Unit.spawnAt(12, Game.doors[0].posX, Game.doors[0].posY, Game.doors[0]);
        // The wait ends on any rise above the gold left after both builds.
        Unit.unitStrength[0] = 1;
        Unit.spawnAt(12, Game.doors[0].posX, Game.doors[0].posY, Game.doors[0]);
        assertTrue(WaveTest.runUntil(300, () -> Game.gold > gold));
    }
    
    @Test
    void tappingATowerUpgradesOrSellsIt() throws Exception {
        Play.start(true);
        Game.gold = 1000;
        final Unit tower = build(1, 6, 6);
        final int range = tower.stats[0];
        // Tapping the tower selects it and opens menu 6, with its buttons 80 pixels to either
        // side.
        Play.tap(6 * 48 + 24, 6 * 48 + 24);
        assertEquals(tower, Game.selected);
        assertEquals(6, Game.menuKind);
        // Upgrade sits 80 px right of the tower.
        int gold = Game.gold;
        Play.tap(6 * 48 + 24 + 80, 6 * 48 + 24);
        assertEquals(1, tower.level);
        assertEquals(gold - Config.towerStats[1 + 6], Game.gold);
        // The upgrade to level 1 costs towerStats[6 + 1] and enlarges stats[0].
        assertTrue(tower.stats[0] > range);
        Play.tap(6 * 48 + 24, 6 * 48 + 24);
        Play.tap(6 * 48 + 24 + 80, 6 * 48 + 24);
        assertEquals(2, tower.level);
        // At level 2 no upgrade button is left.
        gold = Game.gold;
        Play.tap(6 * 48 + 24, 6 * 48 + 24);
        Play.tap(6 * 48 + 24 + 80, 6 * 48 + 24);
        assertEquals(2, tower.level);
        assertEquals(gold, Game.gold);
        // Sell sits 80 px left.
        Play.tap(6 * 48 + 24, 6 * 48 + 24);
        Play.tap(6 * 48 + 24 - 80, 6 * 48 + 24);
        assertTrue((tower.flags & 0x40) != 0);
        // Selling marks the tower with 0x40, returns towerStats[18 + 1], turns the cell to 16 and
        // clears the selection.
        assertEquals(gold + Config.towerStats[18 + 1], Game.gold);
        assertEquals(16, Game.tiles[6 + 6 * Game.columns]);
        assertNull(Game.selected);
    }
}
