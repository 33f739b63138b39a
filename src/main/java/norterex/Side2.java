/*
 * Names the two sides of a comparison; of and fromLeft map a left flag to a side, and opposite and
 * getOpposite swap it.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/** The left (old) or right (new) side of a comparison. */
public enum Side2 {
    LEFT,
    RIGHT;

    @NotNull
    public static Side2 fromLeft(boolean left) {
        return left ? LEFT : RIGHT;
    }

    @NotNull
    public static Side2 of(boolean left) {
        return fromLeft(left);
    }

    public boolean isLeft() {
        return this == LEFT;
    }

    public boolean isRight() {
        return this == RIGHT;
    }

    @NotNull
    public Side2 opposite() {
        return isLeft() ? RIGHT : LEFT;
    }

    @NotNull
    public Side2 getOpposite() {
        return opposite();
    }
}
