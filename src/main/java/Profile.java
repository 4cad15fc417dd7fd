/**
 * The third block of the save record: challenge runs played to their end and the awards given.
 * resetSaveData resets it only when both parts end up reset.
 */
public final class Profile {
    static int runs;

    public static DataBuffer read(DataBuffer buf) {
        runs = buf.readInt();
        Awards.given = buf.readInt();
        return buf;
    }

    public static DataBuffer write(DataBuffer buf) {
        return buf.writeInt(runs).writeInt(Awards.given);
    }

    public static DataBuffer writeReset(DataBuffer buf) {
        runs = 0;
        Awards.given = 0;
        return write(buf);
    }
}
