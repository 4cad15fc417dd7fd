/**
 * The puzzle table Settings reads. modes1..modes4 give the mode (1..5) of each puzzle of sections
 * 1..4 in play order; a run of equal modes is one item, five to a section. puzzles holds the
 * resource id of each puzzle record, r3#0..98.
 */
public final class LevelData {
    public static final int[] modes1 = {1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 4, 4, 4, 4, 4, 5, 5, 5, 5, 5};
    public static final int[] modes2 = modes1;
    public static final int[] modes3 = modes1;
    public static final int[] modes4 = {1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 4, 4, 4, 4, 4, 5, 5, 5, 5};
    public static final int[] puzzles = new int[99];

    static {
        for (int i = 0; i < 99; ++i) {
            puzzles[i] = 196608 + i;
        }
    }
}
