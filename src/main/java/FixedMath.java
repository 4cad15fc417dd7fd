/**
 * 20.12 fixed-point arithmetic.
 */
public final class FixedMath {
    public static int div(int a, int b) {
        // Shifts in long to avoid overflow; div(4096, 8192) gives 2048, a half.
        return (int) (((long) a << 12) / b);
    }
}
