package norterex;

import org.jetbrains.annotations.NotNull;

/** The remote a branch pulls from and the one it pushes to (branch.NAME.pushRemote, remote.pushDefault, else the same). */
final class RemotePair {
    @NotNull
    private final Remote pullRemote;
    @NotNull
    private final Remote pushRemote;

    RemotePair(@NotNull Remote pullRemote, @NotNull Remote pushRemote) {
        this.pullRemote = pullRemote;
        this.pushRemote = pushRemote;
    }

    @NotNull
    Remote getPullRemote() {
        return pullRemote;
    }

    @NotNull
    Remote getPushRemote() {
        return pushRemote;
    }
}
