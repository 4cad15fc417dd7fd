public final class Reward {
    public static int getKind() {
        return 0;
    }

    public static int getCount() {
        return 0;
    }
}
