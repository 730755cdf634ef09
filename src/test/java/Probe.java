import java.util.concurrent.Callable;

// Loaded through the running game's class loader: reads (and for a test's setup, sets) the game's state.
public final class Probe implements Callable {
    public static Object ARG;

    public Object call() {
        String what = (String) ARG;
        if (what.equals("menu")) {
            return new int[] { GameState.currentState, MenuScreen.mode, MenuScreen.selected, GameState.showDialog ? 1 : 0,
                    SplashScreen.rateMode ? 1 : 0, MenuScreen.messageShown ? 1 : 0, GameState.confirmPending ? 1 : 0 };
        }
        if (what.equals("message")) {
            return MenuScreen.message;
        }
        if (what.equals("pages")) {
            return new int[] { GameState.pageLines == null ? 0 : GameState.pageLines.length };
        }
        throw new IllegalArgumentException(what);
    }
}
