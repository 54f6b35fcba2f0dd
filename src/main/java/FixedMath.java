public final class FixedMath {
    // fixed point with 6 fraction bits; a full turn is 65536
    public static final int sin(final int angle) {
        return (int) (Math.sin(angle * Math.PI / 32768) * 64);
    }

    public static final int sqrt(final int value) {
        return (int) Math.sqrt((double) value * 64);
    }
}
