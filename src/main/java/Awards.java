public final class Awards {
    public static final int[] ids = new int[22];
    public static final int[] titleIds = new int[12];
    public static final int[] textIds = new int[12];

    public static int[] getPending() {
        return new int[]{-1, -1};
    }

    public static void clearPending(int slot) {
    }
}
