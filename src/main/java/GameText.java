// Names shown in the game: labels[kind][0] is the name of a pet of that kind.
public final class GameText {
    public static final String[][] labels = { { "R\u1ed3ng l\u1eeda" }, { "R\u1ed3ng n\u01b0\u1edbc" }, { "R\u1ed3ng \u0111\u1ea5t" } };
}
