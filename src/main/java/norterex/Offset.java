package norterex;

import org.jetbrains.annotations.NotNull;

/** A token count (x) and a token weight (y). */
record Offset(int x, int y) {
    int getX() {
        return x;
    }

    int getY() {
        return y;
    }

    boolean isWithin(@NotNull Offset limit) {
        return x <= limit.x && y <= limit.y;
    }
}
