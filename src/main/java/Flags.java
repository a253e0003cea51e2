/**
 * Global settings read through static fields. Each starts off, or at zero.
 */
final class Flags {

    static boolean vibrate = false;
    static boolean sound = false;
    static int level = 0;
    static boolean running = false;

}
