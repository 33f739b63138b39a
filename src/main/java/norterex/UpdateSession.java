package norterex;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import org.jetbrains.annotations.NotNull;

/**
 * The update data of this installation: the control files of the downloaded builds and the "current" file live in a
 * folder of the updates directory named by the session id, while the downloaded files (the "repo" folder) are shared.
 */
public final class UpdateSession {
    private UpdateSession() {
    }

    /** The id of this installation: a digest of its root folder's path, so two installations keep their update data apart. */
    @NotNull
    public static String getSessionId() {
        final String root = FilePaths.getAbsolutePathString(Bootloader.getInstallRoot());
        try {
            final byte[] digest = MessageDigest.getInstance("SHA-1").digest(root.getBytes(StandardCharsets.UTF_8));
            return "install-" + HexFormat.of().formatHex(digest, 0, 6);
        }
        catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
