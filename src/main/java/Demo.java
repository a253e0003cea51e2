/**
 * Demo mode. Ball reads active to give every ball the fixed speed; nothing turns it on.
 */
final class Demo {
    static boolean active = false;
}
