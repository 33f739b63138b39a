package norterex;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import com.miratra.norterex.AppContext;

/**
 * Makes the program git's credential helper for the git commands it runs (HTTPS user names and passwords are then asked
 * by the program and kept while it runs), unless the user's git config names a credential helper of its own.
 */
public final class CredentialHelperSetup {
    private static final ScriptContext SCRIPTS = new ScriptContext(new TempFiles());
    private static String helperCommand;

    private CredentialHelperSetup() {
    }

    /** Adds credential.helper entries to a git command's config: an empty one (git's own are dropped), then the program's. */
    public static void fillConfig(@NotNull AppContext app, @NotNull Map<String, Object> config) {
        if (CredentialHelpers.hasCredentialHelper(Repository.openFallback(FileSystemAccess.create(null, null)))) {
            return;
        }
        config.put(ConfigKeys.CREDENTIAL_HELPER.section + "." + ConfigKeys.CREDENTIAL_HELPER.key, List.of("", command(app)));
    }

    // the helper's command, its script written once a program run
    @NotNull
    private static synchronized String command(@NotNull AppContext app) {
        if (helperCommand == null) {
            helperCommand = CredentialHelpers.getHelperCommand(new HelperContext(app.getUserConfig().getDirectory()), SCRIPTS);
        }
        return helperCommand;
    }
}
