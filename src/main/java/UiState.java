/**
 * Holds shared static UI flags and a step counter, all starting cleared.
 */
final class UiState {

    static boolean redraw = false;
    static boolean levelSwitched = false;
    static int reloadStep = 0;
    static boolean resumeLocked = false;

}
