/*
 * Holds the whole running game as static state that the units, the level and the drawing code read
 * and write. start resets that state, loads the sprites and texts on its first call, loads the
 * level and then replays a save file over it if one exists, while save writes it back as plain
 * numbers. update advances one 50 ms step, running the level, the altar logic and every live unit,
 * then compacts the unit lists, because removal only sets flag 0x40 during the pass. draw paints
 * the units sorted by layer under a shake offset, then the HUD unshaken. The three pointer
 * handlers track each touch and set cursor.state (2 select, 3 build drag, 8 trap, 9 bomb, 10 and
 * 11 platform drag, 12 fling), and update resets state 4 and recenters the view while the state is
 * 12.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The game state the units share, the update and draw passes, the HUD, and touches turned into
 * cursor states. Positions are fixed point with 8 fractional bits; touches are screen pixels.
 */
final class Game
{
    static final int PLAYING = 0;
    /**
     * Screen ids for the end of a game; drawHud shows text 102 + screenId - GAME_OVER, so 6 shows
     * text 102 and 7 shows text 103.
     */
    static final int GAME_OVER = 6;
    static final int WON = 7;
    // Tower type by subtype: hit, bolts, beam, flame, slow, lure; and the sheet each draws with.
    static final int[] TOWER_TYPES = { 7, 29, 9, 5, 8, 36 };
    /**
     * Sprite sheet index for each subtype, in the same order as TOWER_TYPES; the build bar and the
     * placement ghost draw frame 0 of it.
     */
    private static final int[] TOWER_SHEETS = { 14, 19, 16, 18, 15, 39 };
    // Gold a kill pays, by enemy kind.
    private static final int[] REWARDS = { 5, 8, 15, 10, 12, 12, 10, 15, 20, 12 };
    // HUD buttons as left, top, right, bottom: 1 speed, 2 trap, 3 the build bar, 4 bomb.
    private static final int[][] BUTTONS = { null, { 740, 4, 792, 36 }, { 600, 420, 660, 476 }, { 8, 420, 388, 476 }, { 670, 420, 730, 476 } };
    // Time in ms from raiders taking altar 0 or 2 to their strike.
    private static final int STRIKE_DELAY = 15000;
    /**
     * Counted with Core.frameTime alone, not times speed, so at 50 ms a step a type 41 unit
     * appears every 400 updates whatever the game speed.
     */
    private static final int BEACON_INTERVAL = 20000;
    /**
     * Loaded only when still null, so the sheets and texts persist across later start calls.
     */
    static SpriteSheet[] sprites;
    private static Map<Integer, String> texts;
    static int levelId;
    static int difficulty;
    /**
     * 1, 2 or 4, cycled by the speed button; it scales the strike countdown.
     */
    static int speed;
    static int[] waveBonus = { 0, 2, 4, 6 };
    static int screenId;
    static boolean gameOver;
    static boolean scripted;
    static boolean restoring;
    static int gold;
    /**
     * The HUD shows it out of 20, and from 5 on the warning blinks.
     */
    static int leaks;
    static int hitFlashTimer;
    static boolean warningEnabled = true;
    static boolean warningVisible;
    /**
     * Each of the three lists holds at most 1024 units; add has no bounds check, so a further add
     * throws ArrayIndexOutOfBoundsException.
     */
    static Unit[] entities;
    static int entityCount;
    static Unit[] targets;
    static int targetCount;
    static Unit[] towers;
    static int towerCount;
    static Unit[] doors;
    static int doorCount;
    static boolean[] doorTriggered;
    static int doorSignal;
    static Trigger[] triggers;
    static int triggerCount;
    static Unit base;
    static Unit cursor;
    static Unit selected;
    static int menuKind;
    static int columns;
    static int rows;
    /**
     * tiles is the live map and baseTiles the map as loaded; selling a tower or lifting a platform
     * copies baseTiles cells back into tiles.
     */
    static byte[] tiles;
    static byte[] baseTiles;
    /**
     * For conveyor tiles (64): bit 1 set means horizontal, bit 2 set reverses the direction.
     */
    static byte[] tileFlags;
    /**
     * Camera and screenRect are in 8-bit fixed point, the top-left of the 800 by 480 view.
     */
    static int cameraX;
    static int cameraY;
    static int[] screenRect = new int[4];
    static int[] worldRect;
    static boolean showRange;
    static boolean placementValid;
    static boolean dragging;
    static boolean touching;
    static int touchX;
    static int touchY;
    static int trapCount;
    static boolean trapPending;
    static int bombCharges;
    static boolean strikeReady;
    /**
     * A negative value arms the countdown, a positive one counts down, and 0 leaves it idle.
     */
    static int strikeTimer;
    static Unit[] altars;
    static int altarCount;
    /**
     * The trap count granted each time altar 0 passes to the player.
     */
    static int altarSetting;
    /**
     * Per altar: 1 means held by the player and 2 held by raiders, as updateCommand reads them.
     */
    static int altarState0;
    static int altarState1;
    static int altarState2;
    static Unit[] altarRunners;
    static int runnerCount;
    static Unit[] platforms;
    static int platformCount;
    static Unit movingPlatform;
    static int dragX;
    static int dragY;
    static int dragStartX;
    static int dragStartY;
    static int gridColor = 0x50FFFFFF;
    static int gridHighlight = 0x90FFE040;
    static Unit[] portals;
    static int portalCount;
    private static int buildKind;
    private static boolean trapMode;
    private static int dialog;
    private static int dialogText;
    private static boolean dialogPauses;
    // Only a touch that began on the dialog closes it, not the end of a drag it opened under.
    private static boolean pressedOnDialog;
    /**
     * The altar states seen on the previous update, so a charge is granted only on the update an
     * altar changes to 1.
     */
    private static int heldState0;
    private static int heldState2;
    private static int beaconTimer;
    /**
     * Shake length and period are in ms; shakeX and shakeY are pixel offsets whose sign alternates
     * each period.
     */
    private static int shakeTime;
    private static int shakeX;
    private static int shakeY;
    private static int shakePeriod;
    private static int pressX;
    private static int pressY;
    private static int lastX;
    private static int lastY;
    /**
     * The last single-step finger movement of a drag, in pixels, used to decide a fling on
     * release.
     */
    private static int flingX;
    private static int flingY;
    
    /**
     * Starts a level; a save for it is restored, and a level that has not shown its intro shows
     * it.
     */
    static void start(final int level, final int difficulty) throws IOException {
        if (sprites == null) {
            sprites = SpriteSheet.load("/sprites.txt");
            texts = loadTexts();
        }
        levelId = level;
        Game.difficulty = difficulty;
        speed = 1;
        screenId = PLAYING;
        gameOver = false;
        scripted = false;
        gold = 300;
        leaks = 0;
        hitFlashTimer = 0;
        // Fresh arrays on every start, so nothing from the last level survives.
        entities = new Unit[1024];
        targets = new Unit[1024];
        towers = new Unit[1024];
        entityCount = 0;
        targetCount = 0;
        towerCount = 0;
        doors = new Unit[8];
        doorCount = 0;
        doorSignal = 0;
        triggers = new Trigger[64];
        altars = new Unit[3];
        altarCount = 0;
        altarRunners = new Unit[3];
        runnerCount = 0;
        altarState0 = 0;
        altarState1 = 0;
        altarState2 = 0;
        heldState0 = 0;
        heldState2 = 0;
        platforms = new Unit[8];
        platformCount = 0;
        movingPlatform = null;
        portals = new Unit[4];
        portalCount = 0;
        dialog = 0;
        shakeTime = 0;
        beaconTimer = 0;
        Level.introDone = false;
        Unit.resetCommand(true, true);
        // Puts the ten base strengths from Config.values back into Unit.unitStrength before any
        // wave changes them.
        System.arraycopy(Config.values, 0, Unit.unitStrength, 0, 10);
        // The save is read before Level.load, and restoring stays true only across Level.load and
        // restore, so code they call can tell a resume from a fresh start.
        final List<String> saved = Files.exists(savePath()) ? Files.readAllLines(savePath()) : null;
        restoring = saved != null;
        Level.load(level);
        if (restoring) {
            // Runs after Level.load so the saved towers are spawned onto the loaded map.
            restore(saved);
        }
        restoring = false;
        resetCursor();
        // restore may have set introDone from the save, so a resumed level that already showed its
        // intro skips it.
        if (!Level.introDone) {
            Level.startIntro();
        }
    }
    
    private static Map<Integer, String> loadTexts() throws IOException {
        // Each line is an id, one space, then the text; lines with no space or a leading space are
        // skipped, a later duplicate id replaces an earlier one, and a non-numeric id throws
        // NumberFormatException.
        final Map<Integer, String> map = new HashMap<>();
        for (final String line : readResource("/texts.txt")) {
            final int space = line.indexOf(' ');
            if (space > 0) {
                map.put(Integer.parseInt(line.substring(0, space)), line.substring(space + 1));
            }
        }
        return map;
    }
    
    /**
     * The lines of a data resource: the sprites, the texts and the levels.
     */
    static List<String> readResource(final String name) throws IOException {
        // getResourceAsStream gives null for a missing resource, so a wrong name fails here with
        // NullPointerException.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(Game.class.getResourceAsStream(name), StandardCharsets.UTF_8))) {
            return reader.lines().collect(Collectors.toList());
        }
    }
    
    static String getText(final int id) {
        // An unknown id gives an empty string rather than null.
        return texts.getOrDefault(id, "");
    }
    
    /**
     * An underscore keeps two words on one line when wrapping and shows as a space.
     */
    static String formatText(final String text) {
        return text.replace('_', ' ');
    }
    
    // Save and resume.
    
    static Path savePath() {
        // The property game.saves chooses the folder, otherwise .towerdefence under the user's
        // home; level 3 saves as level3.sav.
        return Paths.get(System.getProperty("game.saves", System.getProperty("user.home") + "/.towerdefence"), "level" + levelId + ".sav");
    }
    
    /**
     * The first line holds the waves finished, gold, leaks, the three altar states, whether the
     * intro was seen, the traps and the bomb charge; then a line for each tower: type, cell,
     * subtype, level, platform id (65535 for none) and slot.
     */
    static void save() {
        // No save after the game ends or before the first start.
        if (gameOver || entities == null) {
            return;
        }
        // With wave 5 reached and doors still open or enemies alive, 4 is written, so the resume
        // replays wave 5.
        final StringBuilder text = new StringBuilder();
        // A wave still under way is played again from its start.
        text.append(Level.wave - (Level.openDoors > 0 || targetCount > 0 ? 1 : 0)).append(' ').append(gold).append(' ').append(leaks).append(' ')
                .append(altarState0).append(' ').append(altarState1).append(' ').append(altarState2).append(' ').append(Level.introDone ? 1 : 0).append(' ')
                .append(trapCount).append(' ').append(bombCharges).append('\n');
        // Only live towers are written; an unplaced platform id of -1 is stored as 65535, the same
        // value towerAction passes to spawnAtCell for a tower on open ground.
        for (int i = 0; i < towerCount; ++i) {
            final Unit tower = towers[i];
            if (isTower(tower) && (tower.flags & 0x40) == 0) {
                text.append(tower.type).append(' ').append(tower.cellX()).append(' ').append(tower.cellY()).append(' ').append(tower.subtype).append(' ')
                        .append(tower.level).append(' ').append(tower.stats[6] == -1 ? 65535 : tower.stats[6]).append(' ').append(tower.stats[7]).append('\n');
            }
        }
        // A failed write is only reported; play goes on.
        try {
            Files.createDirectories(savePath().getParent());
            Files.writeString(savePath(), text);
        }
        catch (final IOException e) {
            System.err.println("Could not save: " + e.getMessage());
        }
    }
    
    private static void restore(final List<String> lines) {
        // The first line's nine numbers are read in the order save wrote them.
        final int[] head = numbers(lines.get(0));
        Level.wave = head[0];
        gold = head[1];
        leaks = head[2];
        altarState0 = head[3];
        altarState1 = head[4];
        altarState2 = head[5];
        // Copying the states into heldState0 and heldState2 keeps updateCommand from treating
        // restored altars as fresh captures and refilling traps or the bomb.
        heldState0 = altarState0;
        heldState2 = altarState2;
        Level.introDone = head[6] == 1;
        trapCount = head[7];
        bombCharges = head[8];
        // Each later line spawns one tower from its seven numbers.
        for (int i = 1; i < lines.size(); ++i) {
            final int[] tower = numbers(lines.get(i));
            Unit.spawnAtCell(tower[0], tower[1], tower[2], tower[3], tower[4], tower[5], tower[6]);
        }
        // Zones, occupants and wave scaling are applied once, after every tower exists.
        Unit.refreshAllZones();
        Unit.refreshOccupants();
        Unit.applyWaves(Level.wave);
    }
    
    private static int[] numbers(final String line) {
        // Fields must be separated by single spaces; a double space gives an empty field and
        // NumberFormatException, while trim absorbs leading and trailing blanks.
        return Arrays.stream(line.trim().split(" ")).mapToInt(Integer::parseInt).toArray();
    }
    
    // The lists.
    
    static void add(final Unit unit) {
        // Every unit enters entities; enemies also enter targets, and towers plus type 38 also
        // enter towers, so one unit can sit in several lists.
        entities[entityCount++] = unit;
        if (unit.isEnemy()) {
            targets[targetCount++] = unit;
        }
        if (isTower(unit) || unit.type == 38) {
            towers[towerCount++] = unit;
        }
    }
    
    /**
     * Marks the unit; it leaves the lists after the update pass.
     */
    static void remove(final Unit unit) {
        // Lists are compacted only in dropRemoved, after the update pass, so the loops over them
        // never shift while running.
        unit.flags |= 0x40;
    }
    
    private static void dropRemoved() {
        // All three lists are compacted, since a marked unit may appear in more than one.
        entityCount = compact(entities, entityCount);
        targetCount = compact(targets, targetCount);
        towerCount = compact(towers, towerCount);
    }
    
    /**
     * Keeps the order of the unmarked units and nulls the freed tail; with count 4 and index 1
     * marked, 3 are kept and slot 3 becomes null.
     */
    private static int compact(final Unit[] units, final int count) {
        int kept = 0;
        for (int i = 0; i < count; ++i) {
            if ((units[i].flags & 0x40) == 0) {
                units[kept++] = units[i];
            }
        }
        Arrays.fill(units, kept, count, null);
        return kept;
    }
    
    static Unit findUnit(final int id) {
        // Matches by teamId and returns the first hit, without checking the removal flag; null
        // when no unit has the id.
        for (int i = 0; i < entityCount; ++i) {
            if (entities[i].teamId == id) {
                return entities[i];
            }
        }
        return null;
    }
    
    /**
     * The tower or altar standing on a cell.
     */
    static Unit unitAtCell(final int cellX, final int cellY) {
        for (int i = 0; i < entityCount; ++i) {
            final Unit unit = entities[i];
            // Type 28 is matched alongside towers; marked units are ignored so a sold tower frees
            // its cell at once.
            if ((isTower(unit) || unit.type == 28) && (unit.flags & 0x40) == 0 && unit.cellX() == cellX && unit.cellY() == cellY) {
                return unit;
            }
        }
        return null;
    }
    
    static boolean isTower(final Unit unit) {
        if (unit == null) {
            return false;
        }
        for (final int type : TOWER_TYPES) {
            if (unit.type == type) {
                return true;
            }
        }
        return false;
    }
    
    static boolean isAirborne(final Unit unit) {
        // Types 20 and 26.
        return unit.type == 20 || unit.type == 26;
    }
    
    /**
     * Only the hidden kinds answer a lure; for the others stats[2] means something else.
     */
    static boolean canBeLured(final Unit unit) {
        return unit.type == 32 || unit.type == 38;
    }
    
    /**
     * Whether a unit of that type has already deployed on the cell.
     */
    static boolean isClaimed(final int cell, final int type) {
        for (int i = 0; i < entityCount; ++i) {
            // stats[2] == 1 is the deployed mark; marked units no longer claim the cell.
            if (entities[i].type == type && entities[i].stats[2] == 1 && entities[i].cellIndex() == cell && (entities[i].flags & 0x40) == 0) {
                return true;
            }
        }
        return false;
    }
    
    static int distance(final int dx, final int dy) {
        // Squares are taken in double so large fixed-point deltas don't overflow int; the root is
        // truncated, so (3, 4) gives 5 and (1, 1) gives 1.
        return (int)Math.sqrt((double)dx * dx + (double)dy * dy);
    }
    
    static int velocityX(final int speed, final int dx, final int dy) {
        final int length = distance(dx, dy);
        // Scales speed along the direction; the long product avoids overflow, and a zero vector
        // gives 0. Speed 256 toward (3, 4) gives 256 * 3 / 5 = 153 after truncation.
        return length == 0 ? 0 : (int)((long)speed * dx / length);
    }
    
    static int velocityY(final int speed, final int dx, final int dy) {
        final int length = distance(dx, dy);
        return length == 0 ? 0 : (int)((long)speed * dy / length);
    }
    
    static boolean isInside(final int x, final int y, final int[] box) {
        return Unit.containsPoint(x, y, box);
    }
    
    // Camera.
    
    /**
     * Centers the view on the cursor, kept inside the map.
     */
    static void centerCamera() {
        // Puts the cursor at the view center, clamped so the view stays on the map; with 20
        // columns (960 px) cameraX lies in 0 to 160 << 8, and a map narrower than 800 px pins it
        // to 0.
        cameraX = Math.max(0, Math.min(cursor.posX - (400 << 8), (columns * 48 - 800) << 8));
        cameraY = Math.max(0, Math.min(cursor.posY - (240 << 8), (rows * 48 - 480) << 8));
        // screenRect is the visible area in the same fixed-point units as unit positions.
        screenRect[0] = cameraX;
        screenRect[1] = cameraY;
        screenRect[2] = cameraX + (800 << 8);
        screenRect[3] = cameraY + (480 << 8);
    }
    
    static void shake(final int duration, final int dx, final int dy, final int period) {
        // update lowers shakeTime by 50 ms per step; draw flips the offset sign every period ms.
        shakeTime = duration;
        shakeX = dx;
        shakeY = dy;
        shakePeriod = period;
    }
    
    static void playSound(final int id) {
        Device.playSound(id);
    }
    
    static void vibrate(final int ms) {
        Device.vibrate(ms);
    }
    
    // States and menus.
    
    /**
     * id 6 is the game-over screen and 7 the won one; either stops play.
     */
    static void changeState(final int id, final boolean playing) {
        screenId = id;
        // Ending play stops spawns, resets the cursor and deletes the save, so the next start of
        // the level is fresh; a failed delete is only reported.
        if (!playing) {
            gameOver = true;
            Unit.clearSpawns();
            resetCursor();
            try {
                Files.deleteIfExists(savePath());
            }
            catch (final IOException e) {
                System.err.println("Could not remove the save: " + e.getMessage());
            }
        }
    }
    
    static void showDialog(final int id, final int text, final boolean pause) {
        // id 0 means no dialog; pause true stops update until the dialog is closed by a tap.
        dialog = id;
        dialogText = text;
        dialogPauses = pause;
    }
    
    static boolean isMenuOpen() {
        return dialog != 0;
    }
    
    /**
     * 16 while the level has altars to send runners to.
     */
    static int getMenuMode() {
        return altarCount > 0 ? 16 : 0;
    }
    
    static void resetCursor() {
        // Drops every touch mode at once: build drag, trap mode, selection and any fling motion.
        cursor.state = 0;
        cursor.velX = 0;
        cursor.velY = 0;
        cursor.accelX = 0;
        cursor.accelY = 0;
        Unit.engaged = false;
        Unit.retreating = false;
        showRange = false;
        placementValid = false;
        selected = null;
        menuKind = 0;
        buildKind = -1;
        trapMode = false;
        trapPending = false;
    }
    
    static boolean hitButton(final int x, final int y, final int id) {
        // The trap and bomb buttons take no hit while they have no charges, so the tap falls
        // through to the map; id 3 is the whole build bar.
        if ((id == 2 && trapCount <= 0) || (id == 4 && bombCharges <= 0)) {
            return false;
        }
        return Unit.containsPoint(x, y, BUTTONS[id]);
    }
    
    private static int upgradeCost(final Unit tower) {
        // Rows 1 and 2 of towerStats hold the two upgrade costs; a beam tower (subtype 2) at level
        // 0 reads index 8, cost 80, and at level 1 index 14, cost 120.
        return Config.towerStats[tower.subtype + 6 * (1 + tower.level)];
    }
    
    static boolean canUpgrade(final boolean checkGold) {
        // Level 2 is the cap; checkGold false asks only whether another level exists.
        return selected != null && selected.level < 2 && (!checkGold || gold >= upgradeCost(selected));
    }
    
    static boolean hasPlacement() {
        // True while a build drag is under way, the cursor is inside the map in pixels and the
        // finger is not back over the build bar.
        return buildKind >= 0 && Unit.containsPoint(cursor.posX >> 8, cursor.posY >> 8, new int[] { 0, 0, columns * 48 - 1, rows * 48 - 1 })
                && !hitButton(touchX, touchY, 3);
    }
    
    /**
     * Free ground or an empty platform cell, and gold enough.
     */
    static boolean checkPlacement() {
        // Needs buildKind >= 0, since it indexes towerStats row 0 with it; towerAction checks that
        // first. Tiles 16 and 1 are the free cells.
        final int tile = tiles[cursor.cellIndex()];
        return (tile == 16 || tile == 1) && gold >= Config.towerStats[buildKind];
    }
    
    /**
     * 0 builds the chosen kind at the unit's cell, 1 upgrades a tower, 2 sells it.
     */
    static void towerAction(final int action, final Unit unit) {
        switch (action) {
            case 0: {
                // The cell is read before spawning, so the platform lookup uses the chosen cell.
                final int cell = unit.cellIndex();
                if (buildKind < 0 || !checkPlacement()) {
                    return;
                }
                gold -= Config.towerStats[buildKind];
                // Spawned as level 0 with no platform (65535) and slot 0; a platform below
                // replaces those values next.
                final Unit tower = Unit.spawnAtCell(TOWER_TYPES[buildKind], unit.cellX(), unit.cellY(), buildKind, 0, 65535, 0);
                final Unit platform = platformAt(cell);
                if (platform != null) {
                    // stats[0..stats[11]-1] are the platform's cell indices; the slot whose cell
                    // matches takes the tower as its occupant.
                    for (int i = 0; i < platform.stats[11]; ++i) {
                        if (platform.stats[i] == cell) {
                            tower.stats[6] = platform.teamId;
                            tower.stats[7] = i;
                            platform.occupants[i] = tower;
                        }
                    }
                    platform.snapToGrid();
                }
                else {
                    // On open ground the tile becomes 4, which checkPlacement rejects, so no
                    // second tower fits there.
                    tiles[cell] = 4;
                }
                playSound(19);
                break;
            }
            case 1: {
                if (unit.level >= 2 || gold < upgradeCost(unit)) {
                    return;
                }
                gold -= upgradeCost(unit);
                ++unit.level;
                // Range comes from rows 8 to 10 in pixels, stored in fixed point; a hit tower
                // going to level 1 reads index 54, 125 px, stored as 125 << 8.
                unit.stats[0] = Config.towerStats[unit.subtype + 6 * (8 + unit.level)] << 8;
                // Damage comes from rows 4 to 6; the same upgrade reads index 30, damage 18.
                unit.stats[3] = Config.towerStats[unit.subtype + 6 * (4 + unit.level)];
                playSound(21);
                break;
            }
            case 2: {
                // A raider's hold that runs out on the base costs a leak; the base stays.
                if (unit == base) {
                    Unit.registerLeak();
                    break;
                }
                // Row 3 is the sell value, 25 gold for a hit tower.
                gold += Config.towerStats[18 + unit.subtype];
                remove(unit);
                // A platform tower frees its slot; a ground tower gives its cell back its loaded
                // tile.
                if (unit.stats[6] != -1) {
                    final Unit platform = findUnit(unit.stats[6]);
                    platform.occupants[unit.stats[7]] = null;
                    platform.snapToGrid();
                }
                else {
                    tiles[unit.cellIndex()] = baseTiles[unit.cellIndex()];
                }
                playSound(22);
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * The platform that covers a cell, or null.
     */
    private static Unit platformAt(final int cell) {
        // Scans every platform's cell list; the first platform listing the cell wins.
        for (int i = 0; i < platformCount; ++i) {
            for (int j = 0; j < platforms[i].stats[11]; ++j) {
                if (platforms[i].stats[j] == cell) {
                    return platforms[i];
                }
            }
        }
        return null;
    }
    
    static void onKill(final int type) {
        // type must be one of Config.KINDS, because kind returns -1 otherwise and REWARDS[-1]
        // throws.
        gold += REWARDS[Config.kind(type)];
    }
    
    // The loop.
    
    static void update() {
        // Counts even while paused or over, and drives the warning blink: frameCounter / 8 % 2
        // shows it for 8 updates (400 ms), then hides it for 8.
        ++Core.frameCounter;
        if (gameOver || (dialog != 0 && dialogPauses)) {
            return;
        }
        // A scripted scene freezes waves, altars and the beacon but still moves the units.
        if (!scripted) {
            Level.update();
            updateCommand();
            beaconTimer += Core.frameTime;
            if (beaconTimer >= BEACON_INTERVAL) {
                beaconTimer = 0;
                Unit.createUnit(41, null, null);
            }
        }
        warningVisible = leaks >= 5 && Core.frameCounter / 8 % 2 == 0;
        // entityCount is read every iteration, so units added during the pass are updated in the
        // same pass.
        for (int i = 0; i < entityCount; ++i) {
            final Unit unit = entities[i];
            if ((unit.flags & 0x40) == 0) {
                unit.update();
                unit.updateBounds();
                // A trigger area that has fired shows its dialog once.
                if (unit.type == 18 && (unit.flags & 0x800) != 0) {
                    showDialog(unit.stats[0], unit.stats[1], false);
                    remove(unit);
                }
            }
        }
        // A release over a HUD button builds nothing and leaves the cursor in state 4.
        if (cursor.state == 4) {
            resetCursor();
        }
        // During a fling the camera follows the braking cursor every update.
        if (cursor.state == 12) {
            centerCamera();
        }
        // Compaction comes after the pass, so units marked during it leave the lists here.
        dropRemoved();
        if (shakeTime > 0) {
            shakeTime -= Core.frameTime;
        }
    }
    
    /**
     * Altars held by the player give charges; held by raiders, they count down to a strike.
     */
    private static void updateCommand() {
        // Trap charges are set to altarSetting, not added to, on the update altar 0 changes to the
        // player.
        if (altarState0 == 1 && heldState0 != 1) {
            trapCount = altarSetting;
        }
        if (altarState2 == 1 && heldState2 != 1) {
            bombCharges = 1;
        }
        heldState0 = altarState0;
        heldState2 = altarState2;
        // The countdown runs while raiders hold altar 0 or 2; at speed 4 the 15000 ms pass in 75
        // updates.
        if (altarState0 == 2 || altarState2 == 2) {
            if (strikeTimer < 0) {
                strikeTimer = STRIKE_DELAY;
            }
            else if (strikeTimer > 0) {
                strikeTimer -= Core.frameTime * speed;
                if (strikeTimer <= 0) {
                    strikeTimer = 0;
                    strikeReady = true;
                }
            }
        }
    }
    
    static void draw() {
        final Graphics g = Core.graphics;
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, 800, 480);
        int offsetX = 0;
        int offsetY = 0;
        if (shakeTime > 0) {
            // With period 100 and shakeTime 300, 300 / 100 = 3 is odd, so the offsets are negated
            // for that step.
            final boolean flip = shakeTime / Math.max(shakePeriod, 1) % 2 == 0;
            offsetX = flip ? shakeX : -shakeX;
            offsetY = flip ? shakeY : -shakeY;
        }
        g.translate(offsetX, offsetY);
        // A sorted copy keeps the list order used by update; Arrays.sort on objects is stable, so
        // units of equal layer keep their list order.
        final Unit[] order = Arrays.copyOf(entities, entityCount);
        Arrays.sort(order, Comparator.comparingInt(unit -> unit.layer));
        for (final Unit unit : order) {
            // A unit is drawn when either bit 0x08 or bit 0x20 is set.
            if ((unit.flags & 0x40) == 0 && (unit.flags & 0x28) != 0) {
                unit.draw();
            }
        }
        // Labels share the world shake; the HUD is drawn after the translate is undone, so it
        // stays still.
        drawLabels(g);
        g.translate(-offsetX, -offsetY);
        drawHud(g);
    }
    
    /**
     * The tile map, under every unit; the even marker calls it.
     */
    static void drawOverlay() {
        final Graphics g = Core.graphics;
        final int left = cameraX >> 8;
        final int top = cameraY >> 8;
        // Only the visible cells are filled; with the camera at 100 px, columns 2 through (100 +
        // 799) / 48 = 18 are drawn.
        for (int y = top / 48; y <= (top + 479) / 48 && y < rows; ++y) {
            for (int x = left / 48; x <= (left + 799) / 48 && x < columns; ++x) {
                g.setColor(new Color(tileColor(tiles[x + y * columns])));
                g.fillRect(x * 48 - left, y * 48 - top, 48, 48);
                if (tiles[x + y * columns] == 64) {
                    // The conveyor's direction, from its flags.
                    final int flags = tileFlags[x + y * columns];
                    // A 24 px line through the cell center, horizontal when bit 1 is set, with a
                    // dot marking the end it points to.
                    final int sign = (flags & 2) == 0 ? 1 : -1;
                    final int centerX = x * 48 - left + 24;
                    final int centerY = y * 48 - top + 24;
                    final int dx = (flags & 1) != 0 ? 12 * sign : 0;
                    final int dy = (flags & 1) == 0 ? 12 * sign : 0;
                    drawLine(g, centerX - dx, centerY - dy, centerX + dx, centerY + dy, 0xFF404040);
                    g.fillOval(centerX + dx - 3, centerY + dy - 3, 6, 6);
                }
            }
        }
    }
    
    private static int tileColor(final int tile) {
        // Tiles 1 and 8 share a colour; any unknown value is dark grey.
        switch (tile) {
            case 0: {
                return 0xC8A86A;
            }
            case 4: {
                return 0x4E8A3A;
            }
            case 2: {
                return 0xA08048;
            }
            case 1:
            case 8: {
                return 0x2F5F9F;
            }
            case 32: {
                return 0x8A6AA8;
            }
            case 64: {
                return 0x9A9A9A;
            }
            case 16: {
                return 0x5FA040;
            }
            default: {
                return 0x303030;
            }
        }
    }
    
    static void drawGrid(final int left, final int top, final int color) {
        final Graphics g = Core.graphics;
        // Lines start at -(left % 48) so they stay on cell edges while scrolling; left 100 starts
        // at x = -4.
        for (int x = -(left % 48); x < 800; x += 48) {
            drawLine(g, x, 0, x, 480, color);
        }
        for (int y = -(top % 48); y < 480; y += 48) {
            drawLine(g, 0, y, 800, y, color);
        }
    }
    
    static void drawLine(final Graphics g, final int x0, final int y0, final int x1, final int y1, final int color) {
        g.setColor(new Color(color, true));
        g.drawLine(x0, y0, x1, y1);
    }
    
    static void fillRect(final Graphics g, final int x, final int y, final int width, final int height) {
        g.fillRect(x, y, width, height);
    }
    
    /**
     * Bar colours are plain RGB.
     */
    static void drawBar(final int x, final int y, final int width, final int height, final int color, final int background, final int percent) {
        final Graphics g = Core.graphics;
        g.setColor(new Color(background));
        g.fillRect(x, y, width, height);
        g.setColor(new Color(color));
        // percent is clamped to 0..100, so a width of 50 at 150 percent fills 50.
        g.fillRect(x, y, width * Math.max(0, Math.min(percent, 100)) / 100, height);
    }
    
    /**
     * The ghost of the tower being dragged, with its range, red where it can't be built.
     */
    static void drawPlacement() {
        if (!hasPlacement()) {
            return;
        }
        final Graphics g = Core.graphics;
        // The ghost snaps to the cell center in screen pixels, not to the finger.
        final int x = cursor.cellX() * 48 + 24 - (cameraX >> 8);
        final int y = cursor.cellY() * 48 + 24 - (cameraY >> 8);
        // Index buildKind + 48 is row 8, the level 0 range in pixels.
        final int range = Config.towerStats[buildKind + 48];
        g.setColor(new Color(placementValid ? 0x5040FF40 : 0x50FF4040, true));
        g.fillOval(x - range, y - range, range * 2, range * 2);
        sprites[TOWER_SHEETS[buildKind]].setPalette(placementValid ? 0 : 2);
        sprites[TOWER_SHEETS[buildKind]].drawSprite(g, 0, x, y, 0);
        if (!placementValid) {
            drawLine(g, x - 20, y - 20, x + 20, y + 20, 0xFFFF2020);
            drawLine(g, x - 20, y + 20, x + 20, y - 20, 0xFFFF2020);
        }
    }
    
    /**
     * Menu 6: the sell and upgrade buttons where Unit's cursor state 2 looks for them. Menu 8's
     * send button sits on the altar itself, so the HUD pass draws it over the altar.
     */
    static void drawTowerMenu(final Unit unit) {
        final Graphics g = Core.graphics;
        if (menuKind != 6) {
            return;
        }
        // stats[0] holds the range in fixed point, so it is shifted back to pixels.
        final int range = unit.stats[0] >> 8;
        g.setColor(new Color(0x40FFFFFF, true));
        g.fillOval(unit.screenX - range, unit.screenY - range, range * 2, range * 2);
        int sellX = unit.screenX;
        int sellY = unit.screenY;
        // Sell sits 80 px left, but within 200 px of the left edge it moves right and up when in
        // the lower half, or below when in the upper half.
        if (sellX - 200 < 0) {
            if (sellY > 240) {
                sellX += 80;
                sellY -= 80;
            }
            else {
                sellY += 80;
            }
        }
        else {
            sellX -= 80;
        }
        drawButton(g, sellX, sellY, getText(125) + " +" + Config.towerStats[18 + unit.subtype]);
        if (canUpgrade(true)) {
            // Upgrade sits 80 px right unless that passes x 780, then 80 px below.
            final boolean below = unit.screenX + 80 > 780;
            drawButton(g, below ? unit.screenX : unit.screenX + 80, below ? unit.screenY + 80 : unit.screenY, getText(126) + " -" + upgradeCost(unit));
        }
    }
    
    private static void drawButton(final Graphics g, final int x, final int y, final String label) {
        sprites[10].setPalette(0);
        sprites[10].drawSprite(g, 6, x, y, 0);
        sprites[1].setStyle(0);
        sprites[1].drawString(g, label, x, y, SpriteSheet.HCENTER | SpriteSheet.VCENTER);
    }
    
    /**
     * The handles by which platforms are dragged.
     */
    private static void drawLabels(final Graphics g) {
        for (int i = 0; i < platformCount; ++i) {
            final int[] rect = platforms[i].labelRect;
            g.setColor(new Color(0x90203050, true));
            // The handle is a 30 px bar starting 20 px below the label rect's top, offset by the
            // camera.
            g.fillRoundRect(rect[0] - (cameraX >> 8), rect[1] - (cameraY >> 8) + 20, rect[2] - rect[0], 30, 12, 12);
            sprites[1].setStyle(0);
            sprites[1].drawString(g, getText(128), (rect[0] + rect[2] >> 1) - (cameraX >> 8), rect[1] - (cameraY >> 8) + 35, SpriteSheet.HCENTER | SpriteSheet.VCENTER);
        }
    }
    
    private static void drawHud(final Graphics g) {
        final SpriteSheet font = sprites[1];
        g.setColor(new Color(0xA0000000, true));
        g.fillRect(0, 0, 800, 40);
        g.fillRect(0, 416, 800, 64);
        font.setStyle(1);
        font.drawString(g, getText(120) + " " + gold + "    " + getText(121) + " " + Level.wave + "/" + Level.lastWave + "    " + getText(122) + " " + leaks + "/20", 10, 20,
                SpriteSheet.VCENTER);
        if (warningVisible) {
            font.drawString(g, getText(123), 560, 20, SpriteSheet.HCENTER | SpriteSheet.VCENTER, 0xFFFF4040);
        }
        drawHudButton(g, 1, speed + "x");
        // Six slots of 60 px at a 64 px pitch, from x 8 to 388, matching BUTTONS[3]; an
        // unaffordable kind uses palette 2.
        for (int i = 0; i < 6; ++i) {
            g.setColor(new Color(0x80404040, true));
            g.fillRect(8 + i * 64, 420, 60, 56);
            sprites[TOWER_SHEETS[i]].setPalette(gold >= Config.towerStats[i] ? 0 : 2);
            sprites[TOWER_SHEETS[i]].drawSprite(g, 0, 38 + i * 64, 448, 0);
            font.setStyle(0);
            font.drawString(g, "" + Config.towerStats[i], 38 + i * 64, 476, SpriteSheet.HCENTER | SpriteSheet.BOTTOM);
        }
        // Menu 8 puts its send button straight on the selected unit's screen position.
        if (selected != null && menuKind == 8) {
            drawButton(g, selected.screenX, selected.screenY, getText(127) + " 50");
        }
        if (trapCount > 0) {
            drawHudButton(g, 2, getText(124) + " " + trapCount);
        }
        if (bombCharges > 0) {
            drawHudButton(g, 4, getText(129));
        }
        if (dialog != 0 || gameOver) {
            // Game over takes precedence over a dialog text; the close hint (text 105) is left out
            // once the game has ended.
            final String text = formatText(getText(gameOver ? 102 + screenId - GAME_OVER : dialogText));
            g.setColor(new Color(0xE0182038, true));
            g.fillRect(150, 150, 500, 180);
            font.setStyle(1);
            font.drawWrappedText(g, text, font.wrapText(text, 460, true), 400, 225, 0, 5, SpriteSheet.HCENTER | SpriteSheet.VCENTER, -1);
            if (!gameOver) {
                font.setStyle(0);
                font.drawString(g, getText(105), 400, 310, SpriteSheet.HCENTER | SpriteSheet.VCENTER, 0xFFC0C0C0);
            }
        }
    }
    
    private static void drawHudButton(final Graphics g, final int id, final String label) {
        final int[] box = BUTTONS[id];
        // The trap button is tinted while trap mode is on.
        g.setColor(new Color(id == 2 && trapMode ? 0xC0A06020 : 0xC0304060, true));
        g.fillRect(box[0], box[1], box[2] - box[0], box[3] - box[1]);
        sprites[1].setStyle(1);
        sprites[1].drawString(g, label, box[0] + box[2] >> 1, box[1] + box[3] >> 1, SpriteSheet.HCENTER | SpriteSheet.VCENTER);
    }
    
    // Touches, in screen pixels.
    
    private static void moveCursor(final int x, final int y) {
        // Screen pixels to world fixed point, adding the camera offset.
        cursor.posX = (x << 8) + cameraX;
        cursor.posY = (y << 8) + cameraY;
        cursor.updateScreenPosition();
    }
    
    static void pointerPressed(final int x, final int y) {
        // Drag tracking restarts from this point, and pressedOnDialog records whether the touch
        // began over an open dialog.
        touching = true;
        dragging = false;
        touchX = x;
        touchY = y;
        pressX = x;
        pressY = y;
        lastX = x;
        lastY = y;
        flingX = 0;
        flingY = 0;
        pressedOnDialog = dialog != 0;
        // Only an idle cursor starts a build or platform drag; other states keep running.
        if (dialog != 0 || gameOver || scripted || cursor.state != 0) {
            return;
        }
        // (x - 8) % 64 < 60 skips the 4 px gaps: x 70 gives 62, a gap, while x 80 gives 8 and
        // builds kind (80 - 8) / 64 = 1.
        if (hitButton(x, y, 3) && selected == null && (x - 8) % 64 < 60) {
            buildKind = (x - 8) / 64;
            Unit.engaged = true;
            Unit.retreating = false;
            // A fresh leader unit is placed at the cursor for the drag.
            Unit.leader = new Unit();
            moveCursor(x, y);
            Unit.leader.posX = cursor.posX;
            Unit.leader.posY = cursor.posY;
            cursor.state = 3;
            return;
        }
        final int worldX = x + (cameraX >> 8);
        final int worldY = y + (cameraY >> 8);
        for (int i = 0; i < platformCount; ++i) {
            final Unit platform = platforms[i];
            // Platform handles are hit in world pixels, and only while nothing is selected.
            if (selected == null && Unit.containsPoint(worldX, worldY, platform.labelRect)) {
                for (int j = 0; j < platform.stats[11]; ++j) {
                    // The platform's cells go back to their loaded tiles while it is lifted, and
                    // its start position in pixels goes into stats[9] and stats[10].
                    tiles[platform.stats[j]] = baseTiles[platform.stats[j]];
                }
                platform.stats[9] = platform.posX >> 8;
                platform.stats[10] = platform.posY >> 8;
                dragStartX = x;
                dragStartY = y;
                dragX = x;
                dragY = y;
                movingPlatform = platform;
                cursor.state = 10;
                return;
            }
        }
    }
    
    static void pointerDragged(final int x, final int y) {
        touchX = x;
        touchY = y;
        // Movement of more than 8 px in x plus y from the press makes the touch a drag instead of
        // a tap.
        if (Math.abs(x - pressX) + Math.abs(y - pressY) > 8) {
            dragging = true;
        }
        if (cursor.state == 3) {
            moveCursor(x, y);
        }
        else if (cursor.state == 10) {
            dragX = x;
            dragY = y;
        }
        else if (dragging && cursor.state == 0 && dialog == 0 && !gameOver) {
            // The cursor stands at the view's center while the map scrolls under the finger.
            cursor.posX = cameraX + (400 << 8) - (x - lastX << 8);
            cursor.posY = cameraY + (240 << 8) - (y - lastY << 8);
            centerCamera();
            // Only the last step is kept, so a fling reflects the finger's final speed.
            flingX = x - lastX;
            flingY = y - lastY;
        }
        // Until the finger has moved far enough to drag, the scroll keeps counting from the press.
        if (dragging) {
            lastX = x;
            lastY = y;
        }
    }
    
    static void pointerReleased(final int x, final int y) {
        touching = false;
        touchX = x;
        touchY = y;
        if (dialog != 0) {
            // Releasing a drag that started under the dialog leaves it open.
            if (pressedOnDialog) {
                dialog = 0;
            }
        }
        else if (!gameOver && !scripted) {
            switch (cursor.state) {
                case 3: {
                    moveCursor(x, y);
                    Unit.retreating = true;
                    // The drop position is set first so state 4 reads the final cell.
                    cursor.state = 4;
                    break;
                }
                case 10: {
                    dragX = x;
                    dragY = y;
                    cursor.state = 11;
                    break;
                }
                case 0: {
                    // A touch that never passed the 8 px threshold is a tap.
                    if (!dragging) {
                        tap(x, y);
                    }
                    else if (Math.abs(flingX) + Math.abs(flingY) >= 6) {
                        // A quick drag flings the view; the cursor brakes over eight updates.
                        cursor.posX = cameraX + (400 << 8);
                        cursor.posY = cameraY + (240 << 8);
                        // The velocity is opposite to the finger, as the map moves under it; a
                        // last step of (4, 3) sums to 7 and flings, and accel of minus a quarter
                        // of velocity halved again, velocity / 8, stops it in 8 updates.
                        cursor.velX = -flingX << 8;
                        cursor.velY = -flingY << 8;
                        cursor.accelX = -cursor.velX / 8;
                        cursor.accelY = -cursor.velY / 8;
                        cursor.state = 12;
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
        // Cleared whatever the state, so the next press starts as a tap.
        dragging = false;
    }
    
    private static void tap(final int x, final int y) {
        if (hitButton(x, y, 1)) {
            // Cycles 1, 2, 4, then back to 1.
            speed = speed == 4 ? 1 : speed * 2;
            return;
        }
        if (hitButton(x, y, 2)) {
            trapMode = true;
            return;
        }
        if (hitButton(x, y, 4)) {
            cursor.state = 9;
            return;
        }
        // A tap on the build bar does nothing, as building needs a press and drag.
        if (hitButton(x, y, 3)) {
            return;
        }
        moveCursor(x, y);
        if (trapMode) {
            // A trap goes only on a free path cell.
            trapPending = trapCount > 0 && tiles[cursor.cellIndex()] == 0;
            cursor.state = 8;
            return;
        }
        // Any other map tap selects the cell with its range shown, through state 2.
        showRange = true;
        cursor.state = 2;
    }
}
