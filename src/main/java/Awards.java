/**
 * Awards given at the end of a challenge run, each once (the given bits are kept in Profile).
 * Ids 0-2 are the award for a run with every round won, one per kind (DialogManager state 9).
 * Ids 3-6 come with finished runs and ids 7-21 with collected rewards; each run queues at most
 * one of each in the two pending slots that state 10 shows and clears.
 */
public final class Awards {
    public static final int[] ids = new int[22];
    public static final int[] titleIds = new int[12];
    public static final int[] textIds = new int[12];
    /** Finished runs for ids 3-6 and collected rewards for ids 7-21. */
    private static final int[] RUNS = {1, 5, 10, 20};
    private static final int[] TOTALS = {1, 2, 3, 5, 8, 10, 15, 20, 25, 30, 40, 50, 75, 100, 150};
    private static final int[] pending = {-1, -1};
    static int given;

    static {
        for (int i = 0; i < ids.length; ++i) {
            ids[i] = i;
        }
        for (int i = 0; i < titleIds.length; ++i) {
            titleIds[i] = 292 + i;
            textIds[i] = 304 + i;
        }
    }

    public static int[] getPending() {
        return pending;
    }

    public static void clearPending(int slot) {
        pending[slot] = -1;
    }

    /** Marks the award given; false when it had been given before. */
    static boolean give(int id) {
        if ((given & 1 << id) != 0) {
            return false;
        }
        given |= 1 << id;
        return true;
    }

    /**
     * Queues the awards that the totals reached: slot 0 for runs, slot 1 for rewards. When one
     * run passes several limits, all are given and the highest is shown.
     */
    static void check(int runs, int total) {
        for (int i = 0; i < RUNS.length; ++i) {
            if (runs >= RUNS[i] && give(ids[3 + i])) {
                pending[0] = ids[3 + i];
            }
        }
        for (int i = 0; i < TOTALS.length; ++i) {
            if (total >= TOTALS[i] && give(ids[7 + i])) {
                pending[1] = ids[7 + i];
            }
        }
    }
}
