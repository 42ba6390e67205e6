import java.io.IOException;
import java.util.Iterator;

/**
 * Loads a level from its resource and runs its waves. A wave sets doorTriggered for each door
 * that has groups in it and Game.doorSignal 2; a door that has opened sets its doorStates entry
 * to 1, its groups then come out of it, and 2 lets it close.
 */
final class Level
{
    static int wave;
    static int[] doorStates;
    static boolean introDone;
    static int lastWave;
    // Pause in ms before the next wave, once the last one has come out and been dealt with.
    private static final int WAVE_GAP = 4000;
    private static int rest;
    static int openDoors;
    private static int[] spawned;
    private static int[] timers;
    private static int[][] intro;
    
    /**
     * The level file holds its size, the tile rows (one character a tile), the tile flag rows,
     * then unit records in the layout Unit.load reads, wave triggers, markers and the intro's two
     * speech boxes.
     */
    static void load(final int id) throws IOException {
        // These are static and outlive a level, so each load sets them again.
        wave = 0;
        rest = 0;
        openDoors = 0;
        lastWave = 0;
        intro = null;
        Game.triggerCount = 0;
        final String tileCodes = "#.2:41z+h=c";
        final int[] tileValues = { 0, 16, 2, 2, 4, 1, 8, 8, 32, 64, 64 };
        final Iterator<String> lines = Game.readResource("/level" + id + ".txt").iterator();
        while (lines.hasNext()) {
            final String[] parts = lines.next().trim().split("\\s+");
            // A blank line splits into one empty part and falls to default.
            switch (parts[0]) {
                case "size": {
                    Game.columns = Integer.parseInt(parts[1]);
                    Game.rows = Integer.parseInt(parts[2]);
                    Game.tiles = new byte[Game.columns * Game.rows];
                    Game.tileFlags = new byte[Game.columns * Game.rows];
                    // Positions are kept in 1/256 steps of a 48-wide tile, and the multiply binds
                    // before the shift: 20 columns give 960 << 8 = 245760.
                    Game.worldRect = new int[] { 0, 0, Game.columns * 48 << 8, Game.rows * 48 << 8 };
                    break;
                }
                case "tiles":
                case "flags": {
                    for (int y = 0; y < Game.rows; ++y) {
                        // The rows come from the same iterator, so "size" must come first; a file
                        // that ends early throws.
                        final String row = lines.next().trim();
                        for (int x = 0; x < Game.columns; ++x) {
                            if (parts[0].equals("tiles")) {
                                // A character's place in tileCodes picks its value, so '#' gives 0
                                // and '.' gives 16; a character not in the list, or a row shorter
                                // than columns, throws.
                                Game.tiles[x + y * Game.columns] = (byte)tileValues[tileCodes.indexOf(row.charAt(x))];
                            }
                            else {
                                Game.tileFlags[x + y * Game.columns] = (byte)(row.charAt(x) - '0');
                            }
                        }
                    }
                    // Units change tiles from here on; what they restore comes from the copy.
                    Game.baseTiles = Game.tiles.clone();
                    break;
                }
                case "unit": {
                    final short[] data = new short[parts.length - 1];
                    for (int i = 1; i < parts.length; ++i) {
                        data[i - 1] = Short.parseShort(parts[i]);
                    }
                    Unit.create(data);
                    break;
                }
                case "trigger": {
                    final Trigger trigger = new Trigger();
                    for (int i = 0; i < 4; ++i) {
                        trigger.params[i] = Integer.parseInt(parts[i + 1]);
                    }
                    // The five numbers are the wave, the unit type handed to spawnAt, the count,
                    // the ms between units and a fifth value kept in params[10].
                    trigger.params[10] = Integer.parseInt(parts[5]);
                    // The highest wave any trigger names; the level is won after that wave's gap.
                    lastWave = Math.max(lastWave, trigger.params[0]);
                    Game.triggers[Game.triggerCount++] = trigger;
                    break;
                }
                case "marker": {
                    Unit.createMarker(Integer.parseInt(parts[1]));
                    break;
                }
                case "intro": {
                    intro = new int[2][4];
                    for (int i = 0; i < 8; ++i) {
                        // Numbers 1 to 4 make the first box, 5 to 8 the second.
                        intro[i / 4][i % 4] = Integer.parseInt(parts[i + 1]);
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
        // Sized only after the whole file is read, so they match the final counts.
        Game.doorTriggered = new boolean[Game.doorCount];
        spawned = new int[Game.triggerCount];
        timers = new int[Game.triggerCount];
    }
    
    /**
     * The two speech boxes of the intro, each the other's subordinate: the first starts the
     * second while it holds, and whichever ends last ends the script.
     */
    static void startIntro() {
        if (intro == null) {
            introDone = true;
            return;
        }
        Game.scripted = true;
        final Unit first = Unit.createUnit(21, null, intro[0]);
        final Unit second = Unit.createUnit(21, null, intro[1]);
        first.subordinate = second;
        second.subordinate = first;
        first.state = 1;
    }
    
    static void update() {
        // While doors still send groups, the gap does not run and the level cannot be won.
        if (openDoors > 0) {
            spawnGroups();
            return;
        }
        if (Game.targetCount > 0) {
            return;
        }
        // Scaled by game speed: at a frameTime of 40 and speed 2 each frame adds 80, so the gap
        // takes 50 frames.
        rest += Core.frameTime * Game.speed;
        if (rest < WAVE_GAP) {
            return;
        }
        rest = 0;
        // A level with no triggers has lastWave 0 and is won after the first gap.
        if (wave >= lastWave) {
            Game.changeState(Game.WON, false);
            return;
        }
        startWave();
    }
    
    static void startWave() {
        ++wave;
        Unit.applyCurrentWave();
        for (int i = 0; i < Game.doorCount; ++i) {
            Game.doorTriggered[i] = false;
        }
        for (int i = 0; i < Game.triggerCount; ++i) {
            final int[] params = Game.triggers[i].params;
            if (params[0] != wave) {
                continue;
            }
            // A timer of 0 lets the first unit out on the first frame the door is open.
            spawned[i] = 0;
            timers[i] = 0;
            // Raiders head for an altar, so a level without altars sends none: the group counts as
            // out already.
            if (params[1] == 34 && Game.altarCount == 0) {
                spawned[i] = params[2];
                continue;
            }
            // An owner not among Game.doors counts as door 0.
            final int door = doorIndex(Game.triggers[i].owner);
            // Several triggers may share a door, but it is counted once in openDoors.
            if (!Game.doorTriggered[door]) {
                Game.doorTriggered[door] = true;
                ++openDoors;
            }
        }
        Game.doorSignal = 2;
        Game.save();
    }
    
    private static int doorIndex(final Unit door) {
        for (int i = 0; i < Game.doorCount; ++i) {
            if (Game.doors[i] == door) {
                return i;
            }
        }
        return 0;
    }
    
    /**
     * Each open door sends its groups of this wave, one unit every params[3] ms, and is let
     * close once all have come out.
     */
    private static void spawnGroups() {
        for (int i = 0; i < Game.doorCount; ++i) {
            // Only a door of this wave whose state has reached 1, opened, sends.
            if (!Game.doorTriggered[i] || doorStates[i] != 1) {
                continue;
            }
            final Unit door = Game.doors[i];
            boolean left = false;
            for (int j = 0; j < Game.triggerCount; ++j) {
                final int[] params = Game.triggers[j].params;
                if (Game.triggers[j].owner != door || params[0] != wave || spawned[j] >= params[2]) {
                    continue;
                }
                left = true;
                timers[j] -= Core.frameTime * Game.speed;
                if (timers[j] <= 0) {
                    Unit.spawnAt(params[1], door.posX, door.posY, door);
                    ++spawned[j];
                    // The timer is set, not added to, so time past zero is dropped and each
                    // trigger sends at most one unit a frame.
                    timers[j] = params[3];
                }
            }
            // A door with nothing left closes once; its state 2 no longer passes the check above,
            // so openDoors drops only once for it.
            if (!left) {
                doorStates[i] = 2;
                --openDoors;
            }
        }
    }
}
