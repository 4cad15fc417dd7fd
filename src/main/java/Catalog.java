public final class Catalog {
    private static Catalog instance;

    public static Catalog getInstance() {
        if (instance == null) {
            instance = new Catalog();
        }
        return instance;
    }

    public AnimatedSprite getSprite(int id) {
        return new AnimatedSprite(id);
    }
}
