/**
 * Balance tables. Enemy kind k is the index of its type in KINDS.
 */
final class Config
{
    /**
     * Order matters: values and the per-kind rows of towerStats are indexed by position here, not
     * by type. Type 24 is kind 3, so it has base strength 120, growth 110 and speed 130, and a hit
     * tower deals it 120 percent from row 23.
     */
    static final int[] KINDS = { 12, 13, 20, 24, 26, 32, 34, 35, 38, 42 };
    /**
     * [0..9] base strength, [10..19] growth percent per wave, [20..29] speed in percent of a pixel
     * per update, each by enemy kind.
     */
    static final int[] values = {
            60, 90, 150, 120, 80, 70, 60, 150, 200, 250,
            110, 110, 108, 110, 108, 110, 108, 108, 108, 112,
            200, 160, 150, 130, 160, 180, 200, 130, 140, 110 };
    /**
     * Six subtypes a row (hit, bolts, beam, flame, slow, lure). Rows 0 to 3 are the build cost,
     * the two upgrade costs and the sell value; 4 to 6 damage by level; 8 to 10 range in pixels by
     * level; 12 to 14 the percent of speed a slowed enemy keeps; 20 to 29 damage percent by enemy
     * kind; 30 the cooldown in ms; 31 the frame that fires.
     */
    static final int[] towerStats = {
            50, 80, 100, 90, 60, 70,
            40, 60, 80, 70, 50, 50,
            60, 90, 120, 100, 70, 70,
            25, 40, 50, 45, 30, 35,
            12, 10, 25, 3, 2, 0,
            18, 15, 38, 4, 3, 0,
            27, 22, 55, 6, 4, 0,
            0, 0, 0, 0, 0, 0,
            110, 130, 150, 90, 100, 120,
            125, 145, 170, 100, 115, 135,
            140, 160, 190, 110, 130, 150,
            0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 60, 0,
            0, 0, 0, 0, 50, 0,
            0, 0, 0, 0, 40, 0,
            0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0,
            100, 100, 100, 100, 100, 100,
            100, 100, 100, 80, 100, 100,
            80, 120, 100, 50, 100, 100,
            120, 100, 100, 100, 100, 100,
            80, 120, 100, 50, 100, 100,
            100, 100, 120, 100, 100, 100,
            100, 100, 100, 120, 100, 100,
            100, 100, 100, 100, 100, 100,
            100, 100, 120, 100, 100, 100,
            100, 100, 150, 100, 100, 100,
            600, 1500, 1800, 300, 2000, 2500,
            1, 0, 1, 0, 1, 0 };
    /**
     * The frames of the attack animation on which a bolt tower fires, by level.
     */
    static final int[][] fireFrames = { { 1, 3 }, { 1, 2, 3 }, { 0, 1, 2, 3 } };
    /**
     * Updates a slow lasts, by the slowing tower's level.
     */
    static final int[] slowDurations = { 40, 60, 80 };
    
    /**
     * A type not listed gives -1, which is a valid index into none of the tables.
     */
    static int kind(final int type) {
        for (int i = 0; i < KINDS.length; ++i) {
            if (KINDS[i] == type) {
                return i;
            }
        }
        return -1;
    }
}
