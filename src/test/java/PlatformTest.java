/*
 * Checks moving platforms and portals on level 0. view places the camera by putting the cursor at
 * the view's centre, 400 and 240 pixels in, and centring on it. The first test builds a tower on a
 * platform slot and drags the platform by its label, checking that the tower and the tile marks
 * move with it. The portal tests check that a walker uses the portal only while its exit can reach
 * the base.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PlatformTest
{
    /**
     * Puts the view's top-left corner on pixel (x, y) of the map.
     */
    static void view(final int x, final int y) {
        // Because + binds tighter than <<, this is (x + 400) << 8, the cursor's fixed-point
        // position.
        Game.cursor.posX = x + 400 << 8;
        Game.cursor.posY = y + 240 << 8;
        Game.centerCamera();
    }
    
    @Test
    void aPlatformDraggedByItsLabelCarriesItsTowersInsideItsZone() throws Exception {
        Play.start(true);
        view(600, 0);
        // The view now shows the trigger area, whose dialog a tap closes.
        Play.frames(1);
        assertTrue(Game.isMenuOpen());
        Play.tap(400, 240);
        final Unit platform = Game.findUnit(50);
        assertEquals(1, Game.tiles[17 + 1 * Game.columns]);
        // Build button 0 is dropped on cell (17, 1). Screen x is map x less the 600-pixel view
        // offset. The tile there goes from 1 to 4.
        Play.drag(38, 448, 17 * 48 + 24 - 600, 1 * 48 + 24);
        final Unit tower = Game.unitAtCell(17, 1);
        // The tower keeps the platform's team id in stats[6] and its slot in stats[7], and the
        // platform's occupants array points back at the tower.
        assertEquals(platform.teamId, tower.stats[6]);
        assertEquals(tower, platform.occupants[tower.stats[7]]);
        assertEquals(4, Game.tiles[17 + 1 * Game.columns]);
        final int towerX = tower.posX;
        // Drag the label 100 px right: the platform snaps two cells on and the tower rides along.
        final int labelX = (platform.labelRect[0] + platform.labelRect[2]) / 2 - 600;
        final int labelY = platform.labelRect[1] + 30;
        Play.drag(labelX, labelY, labelX + 100, labelY);
        assertEquals(0, Game.cursor.state);
        // The 100-pixel drag snaps to two 48-pixel cells. The platform lands at x 960 and the
        // tower moves 96 pixels, leaving 8 on (17, 1) and 4 on (19, 1).
        assertEquals(960 << 8, platform.posX);
        assertEquals(towerX + (96 << 8), tower.posX);
        assertEquals(4, Game.tiles[19 + 1 * Game.columns]);
        assertEquals(8, Game.tiles[17 + 1 * Game.columns]);
        // The zone edge blocks: dragged far left, it stays inside the zone.
        Play.drag(labelX + 96, labelY, labelX - 400, labelY);
        // pixelX less 48 stays at or beyond 15 * 48 = 720.
        assertTrue(platform.pixelX() - 48 >= 15 * 48);
        assertEquals(4, Game.tiles[tower.cellIndex()]);
        // Selling frees the slot.
        Game.towerAction(2, tower);
        assertEquals(null, platform.occupants[tower.stats[7]]);
        assertEquals(1, Game.tiles[tower.cellIndex()]);
    }
    
    @Test
    void thePortalHoldsWalkersAtItsExitThenSendsThemOn() throws Exception {
        Play.start(true);
        final Unit exit = Game.findUnit(40);
        final Unit walker = Unit.spawnAt(12, Game.doors[0].posX, Game.doors[0].posY, Game.doors[0]);
        // The walker heads for portal 0 first. Once stats[2] > 0 it waits at the exit's x, with
        // flag 0x80 clear, for at least ten frames, then goes on to leak.
        assertEquals(Game.portals[0], walker.target);
        assertTrue(Play.runKilling(600, walker, () -> walker.stats[2] > 0));
        assertEquals(exit.posX, walker.posX);
        assertEquals(0, walker.flags & 0x80);
        Play.frames(10);
        assertEquals(exit.posX, walker.posX);
        assertTrue(Play.runKilling(2000, walker, () -> Game.leaks == 1));
    }
    
    @Test
    void aPortalWhoseExitCannotReachTheBaseTakesNoOne() throws Exception {
        Play.start(true);
        final Unit exit = Game.findUnit(40);
        // The exit is moved to cell (2, 12). From there the walker targets the base directly and
        // never takes the portal, so stats[2] stays 0.
        exit.posX = 2 * 48 + 24 << 8;
        exit.posY = 12 * 48 + 24 << 8;
        final Unit walker = Unit.spawnAt(12, Game.doors[0].posX, Game.doors[0].posY, Game.doors[0]);
        assertEquals(Game.base, walker.target);
        assertTrue(Play.runKilling(3000, walker, () -> Game.leaks == 1));
        assertEquals(0, walker.stats[2]);
    }
}
