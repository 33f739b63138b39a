package norterex;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RemoteAddress implements LabelPair {

    private final RemoteInfo remote;

    RemoteAddress(@NotNull RemoteInfo remote) {
        this.remote = remote;
    }

    @Override
    public String getLabel() {
        return remote.getName();
    }

    @Override
    public String getDescription() {
        return "remote://" + remote.getName();
    }

    @Override
    public final String toString() {
        return getDescription();
    }

    @Override
    public final int hashCode() {
        return remote.hashCode();
    }

    @Override
    public final boolean equals(@Nullable Object obj) {
        // Classes are compared exactly, so instances of different classes are unequal even when
        // they wrap the same remote.
        if (obj == null || obj.getClass() != getClass()) return false;
        RemoteAddress other = (RemoteAddress) obj;
        return Objects.equals(remote, other.remote);
    }
}
