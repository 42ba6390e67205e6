/*
 * Checks the scripted intro, text wrapping, the drawn map with its animated props, and the trigger
 * area's one-time dialog. The intro test polls the two type 21 boxes every frame until the dialog
 * opens. wrapText returns a short array: [0] holds the line count, followed by the start and end
 * offsets of each line.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SceneTest
{
    @Test
    void theIntroShowsBothBoxesThenTheDialogAndATapStartsPlay() throws Exception {
        Play.start(false);
        assertTrue(Game.scripted);
        final Unit first = Play.first(21);
        assertEquals(2, Play.count(21));
        // shown starts at -1 and keeps the highest stats[3] each box reaches; a value of 1 means
        // its second line was shown.
        final int[] shown = { -1, -1 };
        final Unit second = first.subordinate;
        assertTrue(WaveTest.runUntil(1500, () -> {
            shown[0] = Math.max(shown[0], first.stats[3]);
            shown[1] = Math.max(shown[1], second.stats[3]);
            return Game.isMenuOpen();
        }));
        // Each box showed its two lines, and waves waited for the script.
        assertEquals(1, shown[0]);
        assertEquals(1, shown[1]);
        assertEquals(0, Play.count(21));
        assertTrue(Level.introDone);
        assertFalse(Game.scripted);
        // With the dialog open, 200 frames leave the wave at 0; only the tap starts wave 1.
        Play.frames(200);
        assertEquals(0, Level.wave);
        Play.tap(400, 240);
        assertFalse(Game.isMenuOpen());
        assertTrue(WaveTest.runUntil(200, () -> Level.wave == 1));
    }
    
    @Test
    void textWrapsWithinItsWidth() throws Exception {
        Play.start(true);
        final SpriteSheet font = Game.sprites[1];
        font.setStyle(1);
        final String text = Game.getText(198);
        // With false, a newline does not split lines, as the one-line result for "one\ntwo" below
        // shows.
        final short[] lines = font.wrapText(text, 120, false);
        assertTrue(lines[0] > 2);
        assertEquals(0, lines[1]);
        // The last end offset equals the text length, so every character falls in some line.
        assertEquals(text.length(), lines[2 * lines[0]]);
        final java.awt.FontMetrics metrics = Play.SCREEN.getGraphics().getFontMetrics(new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.BOLD, 15));
        for (int i = 0; i < lines[0]; ++i) {
            final String line = text.substring(lines[1 + 2 * i], lines[2 + 2 * i]);
            // A line may exceed 120 pixels only if it holds no space.
            assertTrue(metrics.stringWidth(line) <= 120 || line.indexOf(' ') < 0, line);
        }
        // An underscore holds two words together and shows as a space.
        assertTrue(text.contains("If_twenty"));
        assertTrue(Game.formatText(text).contains("If twenty"));
        assertEquals(2, font.wrapText("one\ntwo", 400, true)[0]);
        assertEquals(1, font.wrapText("one\ntwo", 400, false)[0]);
    }
    
    @Test
    void theSceneLives() throws Exception {
        Play.start(true);
        Play.frames(1);
        // The tile map is drawn under everything, through the even marker.
        assertEquals(0xC8A86A, Play.SCREEN.getRGB(100, 160) & 0xFFFFFF);
        final Unit prop = Play.first(37);
        // The type 37 prop reaches state 3, then a type 41 unit appears and moves left.
        assertTrue(Play.runKilling(200, null, () -> prop.state == 3));
        assertTrue(Play.runKilling(420, null, () -> Play.count(41) == 1));
        final Unit beacon = Play.first(41);
        final int x = beacon.posX;
        assertTrue(Play.runKilling(200, null, () -> beacon.posX < x));
    }
    
    @Test
    void aTriggerAreaShowsItsDialogOnce() throws Exception {
        Play.start(true);
        Play.frames(5);
        assertFalse(Game.isMenuOpen());
        // Scrolled into view by a drag, its dialog stays open past the drag's release.
        CameraTest.scroll(-640, 4);
        assertTrue(Game.isMenuOpen());
        Play.tap(400, 240);
        assertFalse(Game.isMenuOpen());
        // Viewing away and then back at x 640 does not reopen the dialog.
        PlatformTest.view(0, 0);
        Play.frames(2);
        PlatformTest.view(640, 0);
        Play.frames(2);
        assertFalse(Game.isMenuOpen());
    }
}
