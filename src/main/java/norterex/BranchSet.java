package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/** Branches an operation brings up to date together. */
public record BranchSet(@NotNull List<BranchRef2> branches) {
}
