public final class Profile {
    public static DataBuffer read(DataBuffer buf) {
        return buf;
    }

    public static DataBuffer write(DataBuffer buf) {
        return buf;
    }

    public static DataBuffer writeReset(DataBuffer buf) {
        return buf;
    }
}
