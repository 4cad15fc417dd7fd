public final class Choices {
    public static DataBuffer read(DataBuffer buf) {
        return buf;
    }

    public static DataBuffer write(DataBuffer buf) {
        return buf;
    }

    public static DataBuffer writeReset(DataBuffer buf, boolean resetProgress, boolean resetSettings) {
        return buf;
    }
}
