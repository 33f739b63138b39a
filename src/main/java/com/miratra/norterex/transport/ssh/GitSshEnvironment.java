/*
 * Builds the environment variables and git config that send a Git command's SSH traffic to one of
 * several routes: the system ssh, an askpass script, plink, or a wrapper command. The constructor
 * decides once whether a password UI is used and registers it under getId(); only onClose undoes
 * that registration. fillEnvironment takes the first route that applies, in this order: macOS
 * bundle askpass, system ssh, Windows askpass for plain ssh, plink, then the ssh wrapper. The
 * plink and wrapper routes also record the original GIT_SSH value. fillConfig adds the plink ssh
 * variant, and adds credential-helper config when a UI is present.
 */
package com.miratra.norterex.transport.ssh;

import com.miratra.q.core.prop.BooleanProp;

import java.nio.file.Path;
import java.text.ParseException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import com.miratra.norterex.AppContext;
import norterex.CancelToken;
import norterex.CommandContext;
import norterex.CredentialHelperSetup;
import norterex.ErrorReporter;
import norterex.FilePaths;
import norterex.GitCommandEnvironment;
import norterex.JsonUtils;
import norterex.Platform;

public final class GitSshEnvironment extends GitCommandEnvironment {
   /**
    * The wrapper flag's default is the inverse of preferSystemSsh. The same lookup gates both the
    * askpass UI and the ssh wrapper route.
    */
   private static final BooleanProp USE_SSH_WRAPPER = new SshWrapperProp();
   private final AppContext appContext;
   @NotNull
   private final String sshCommand;
   private final boolean batchMode;
   @Nullable
   private final SshAskPassUi askPassUi;

   public GitSshEnvironment(@NotNull AppContext appContext, @NotNull SshAskPassUi askPassUi, @NotNull String sshCommand, boolean batchMode, boolean useAskPass, @Nullable ErrorReporter errorReporter) {
      this.appContext = appContext;
      this.sshCommand = sshCommand;
      this.batchMode = batchMode;
      // The UI is kept only when it is requested and the code runs either on Windows or with the
      // wrapper enabled. A null UI skips registration, credential-helper config and the
      // cancellation check.
      this.askPassUi = useAskPass && (Platform.isWindows() || USE_SSH_WRAPPER.get(!Platform.preferSystemSsh())) ? askPassUi : null;
      if (this.askPassUi != null) {
         this.askPassUi.register(this.getId(), errorReporter);
      }
   }

   @Override
   protected void fillEnvironment(String askPassId, @NotNull Map<String, String> environment) {
      fillBaseEnvironment(this.appContext, environment);
      // On macOS with an app bundle and no inherited SSH_ASKPASS, the bundled script is set and
      // nothing more is added, not even GIT_SSH_orig.
      if (Platform.isMacOs()) {
         Path bundlePath = this.appContext.getAppBundlePath();
         if (bundlePath != null && System.getenv("SSH_ASKPASS") == null) {
            environment.put("SSH_ASKPASS", FilePaths.getAbsolutePathString(bundlePath.resolve("Contents/Resources/ssh-askpass.sh")));
            return;
         }
      }

      // With the system ssh, only the base variables are present.
      if (Platform.usesSystemSsh()) {
         return;
      }

      // The inherited GIT_SSH, or plain "ssh" when unset, is what the later routes pass on as
      // GIT_SSH_orig.
      String gitSsh = System.getenv("GIT_SSH");
      if (gitSsh == null) {
         gitSsh = "ssh";
      }

      // SSH_ASKPASS_REQUIRE=force makes OpenSSH use the askpass program even when a terminal is
      // present. The id variable lets the askpass helper name its session. This route returns
      // before GIT_SSH_orig is set.
      if (Platform.isWindows() && this.askPassUi != null && isSsh(this.sshCommand)) {
         environment.put("SSH_ASKPASS", getScriptPath("ssh-askpass", this.appContext));
         environment.put("SSH_ASKPASS_REQUIRE", "force");
         environment.put("norterex_intern_sshAskPassId", askPassId);
         return;
      }

      if (isPlink(this.sshCommand)) {
         // In batch mode plink gets -batch directly through GIT_SSH_COMMAND instead of the
         // wrapper; GIT_SSH_orig is still added below.
         if (this.batchMode) {
            environment.put("GIT_SSH_COMMAND", this.sshCommand + " -batch");
         } else {
            // A GIT_SSH ending in "plink", compared case-insensitively, gains ".exe"; for example
            // "C:\tools\plink" becomes "C:\tools\plink.exe".
            if (gitSsh.toLowerCase(Locale.US).endsWith("plink")) {
               gitSsh = gitSsh + ".exe";
            }

            environment.put("GIT_SSH", GitCommandEnvironment.getWrapperCommand("plink"));
         }
      } else if (USE_SSH_WRAPPER.get(!Platform.preferSystemSsh())) {
         environment.put("GIT_SSH", GitCommandEnvironment.getWrapperCommand("ssh"));
      }

      environment.put("GIT_SSH_orig", gitSsh);
   }

   @Override
   public void fillConfig(@NotNull Map<String, Object> config) {
      // ssh.variant tells Git which option syntax the ssh program accepts; the value is stored as
      // a one-element list.
      if (isPlink(this.sshCommand)) {
         config.put("ssh.variant", List.of("plink"));
      }
      if (this.askPassUi != null) {
         CredentialHelperSetup.fillConfig(this.appContext, config);
      }
   }

   @Override
   @NotNull
   public CancelToken wrapCancelToken(@NotNull CancelToken cancelToken) {
      // The token is returned unchanged.
      return cancelToken;
   }

   @Override
   public boolean isAskPassCancelled() {
      // True only while a UI is present and the session for this id has recorded a dismissed
      // dialog.
      return this.askPassUi != null && this.askPassUi.isActive(this.getId());
   }

   @Override
   protected void onClose(@NotNull CommandContext context) {
      if (this.askPassUi != null) {
         this.askPassUi.unregister(this.getId());
      }
   }

   /**
    * Windows only. It compares the file name of the command's first token case-insensitively, so
    * "\"C:\Program Files\PuTTY\PLINK.EXE\" -v" gives true.
    */
   private static boolean isPlink(@NotNull String command) {
      if (!Platform.isWindows()) {
         return false;
      }

      Path path = FilePaths.toPathOrNull(parseCommand(command));
      if (path == null) {
         return false;
      }

      Path fileName = path.getFileName();
      if (fileName == null) {
         return false;
      }

      String name = fileName.toString().toLowerCase(Locale.ROOT);
      return name.equals("plink") || name.equals("plink.exe");
   }

   @NotNull
   private static String parseCommand(@NotNull String command) {
      String executable;
      try {
         List parts = JsonUtils.splitCommandLine(command, (String)null, (String)null);
         executable = parts.isEmpty() ? command : (String)parts.getFirst();
      } catch (ParseException e) {
         return command;
      }

      return executable;
   }

   /**
    * Unlike isPlink, this check is not limited to Windows, and a bare "ssh" token matches before
    * any path handling.
    */
   private static boolean isSsh(@NotNull String command) {
      String executable = parseCommand(command);
      if (executable.equals("ssh")) {
         return true;
      }

      Path path = FilePaths.toPathOrNull(executable);
      if (path == null) {
         return false;
      }

      Path fileName = path.getFileName();
      if (fileName == null) {
         return false;
      }

      String name = fileName.toString().toLowerCase(Locale.ROOT);
      return name.equals("ssh") || name.equals("ssh.exe");
   }
}
