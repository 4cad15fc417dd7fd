/**
 * What the last finished challenge run earned, for DialogManager states 6, 7 and 9: rewards of
 * the chosen kind, one per round won.
 */
public final class Reward {
    static int count;

    public static int getKind() {
        return Choices.kind;
    }

    public static int getCount() {
        return count;
    }
}
