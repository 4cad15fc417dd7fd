public final class LevelData {
    public static final int[] modes1 = new int[25];
    public static final int[] modes2 = new int[25];
    public static final int[] modes3 = new int[25];
    public static final int[] modes4 = new int[24];
    public static final int[] puzzles = new int[99];
}
