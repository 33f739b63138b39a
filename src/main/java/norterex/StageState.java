package norterex;

import org.jetbrains.annotations.Nullable;

/** Which side of the working tree a change lies on: staged in the index, or not staged yet in the working tree. */
public enum StageState {
    index,
    workingTree;

    public static boolean isWorkingTree(@Nullable StageState state) {
        return state == workingTree;
    }
}
