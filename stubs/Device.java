/**
 * Stand-in for the phone's speaker and vibration motor, which this desktop build does not have:
 * it prints each request on standard output.
 */
final class Device
{
    static void playSound(final int id) {
        System.out.println("sound " + id);
    }
    
    static void vibrate(final int ms) {
        System.out.println("vibrate " + ms + " ms");
    }
}
