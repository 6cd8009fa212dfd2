/*
 * Fixed resource ids for the hint shake animation and the bundled reference gesture library.
 */
package ana.gesturelock.gesture;

public final class Resources {
    public static final class Anim {
        public static final int shake = 0x7f040000;
    }

    public static final class Raw {
        public static final int sl = 0x7f060000;
    }
}
