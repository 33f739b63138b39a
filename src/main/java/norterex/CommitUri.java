package norterex;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CommitUri implements LabelPair {
    private final CommitId commitId;

    public static LabelPair of(@NotNull CommitId commitId) {

        return new CommitUri(commitId);

    }

    private CommitUri(@NotNull CommitId commitId) {

        this.commitId = commitId;

    }

    @Override
    public String getLabel() {

        return CommitLabels.format(this.commitId);

    }

    @Override
    public String getDescription() {

        return "commit://" + this.commitId.toHexString();

    }

    @Override
    public final String toString() {

        return getDescription();

    }

    @Override
    public final int hashCode() {

        return this.commitId.hashCode();

    }

    @Override
    public final boolean equals(@Nullable Object obj) {

        // Compares exact classes rather than using instanceof, so null and every other LabelPair
        // type are unequal.
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        return Objects.equals(this.commitId, ((CommitUri) obj).commitId);

    }
}
