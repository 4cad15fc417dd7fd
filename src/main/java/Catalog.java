import java.util.Hashtable;

/**
 * Shared sprites: every id is loaded once and the same sprite is returned from then on.
 */
public final class Catalog {
    private static Catalog instance;
    private final Hashtable sprites = new Hashtable();

    public static Catalog getInstance() {
        if (instance == null) {
            instance = new Catalog();
        }
        return instance;
    }

    public AnimatedSprite getSprite(int id) {
        Integer key = new Integer(id);
        AnimatedSprite sprite = (AnimatedSprite) sprites.get(key);
        if (sprite == null) {
            sprite = new AnimatedSprite(id);
            sprites.put(key, sprite);
        }
        return sprite;
    }
}
