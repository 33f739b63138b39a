package norterex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The blocks of each line: one block, or a list of them where several blocks touch a line. */
final class BlockIndex {
    private final Map<Integer, Object> blocks = new HashMap<>();

    private BlockIndex() {
    }

    @NotNull
    static BlockIndex create() {
        return new BlockIndex();
    }

    @SuppressWarnings("unchecked")
    void add(int line, @NotNull Object block) {
        blocks.merge(line, block, (present, added) -> {
            if (present instanceof List<?>) {
                ((List<Object>) present).add(added);
                return present;
            }
            List<Object> list = new ArrayList<>();
            list.add(present);
            list.add(added);
            return list;
        });
    }

    /** The block of the line, a list of blocks, or {@code null}. */
    @Nullable
    Object get(int line) {
        return blocks.get(line);
    }
}
