public final class SpriteFrame {
}
