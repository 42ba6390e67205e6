/**
 * One group of a level's waves. params: [0] the wave, [1] the enemy type, [2] how many, [3] ms
 * between two of them, [10] the team id of the door they come from. owner is the door that
 * claimed the trigger in its state 0.
 */
final class Trigger
{
    /**
     * Eleven entries, so index 10, the door's team id, fits.
     */
    final int[] params = new int[11];
    Unit owner;
}
