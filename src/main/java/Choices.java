/**
 * The first block of the save record: the kind chosen on dialog 4 and the rewards collected with
 * it over finished challenge runs. read also takes the block Progress hands over after a run.
 */
public final class Choices {
    /** 0..2 as chosen by actions 5-7; -1 before the first choice. */
    static int kind = -1;
    static int total;

    public static DataBuffer read(DataBuffer buf) {
        kind = buf.readInt();
        total = buf.readInt();
        return buf;
    }

    public static DataBuffer write(DataBuffer buf) {
        return write(buf, kind, total);
    }

    /**
     * Both parts belong to the challenge side, so only resetProgress clears the collected
     * rewards. The choice stays, as resetSaveData keeps choicesFlag.
     */
    public static DataBuffer writeReset(DataBuffer buf, boolean resetProgress, boolean resetSettings) {
        if (resetProgress) {
            total = 0;
        }
        return write(buf);
    }

    /** The block layout, also used by Progress for the block it hands over. */
    static DataBuffer write(DataBuffer buf, int kind, int total) {
        return buf.writeInt(kind).writeInt(total);
    }
}
