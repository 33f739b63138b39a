/*
 * Checks, registers and removes the application's own command as a Git credential helper in a
 * repository's configuration. When no helper path resolves, it writes a temporary launcher script
 * instead. registerHelper writes two things: the CREDENTIAL_HELPER values become an empty entry
 * followed by the helper command, and the CREDENTIAL_FLAG boolean is set to true.
 * helperCommandLine builds the command from helperPath and returns null when the file is missing.
 * A null command makes setHelperEnabled and installHelper do nothing and makes getHelperStatus
 * report that the helper is unavailable.
 */
package norterex;

import com.miratra.norterex.transport.askpass.AskpassSupport;
import com.miratra.norterex.transport.askpass.SgCredentialsHelperMain;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CredentialHelpers {
   private static final Logger LOG = LoggerFactory.getLogger("norterex.credentialHelper");

   /**
    * Drops "cache " entries first. An empty list then gives false; otherwise
    * TextHelper.emptyToNull applied to the last remaining entry decides the result.
    */
   public static boolean hasCredentialHelper(ConfigSource config) {
      List helpers = readConfigEntries(config);
      return containsHelper(helpers);
   }

   /**
    * Reads the unfiltered list and checks only that it ends in the empty entry plus our command.
    * The CREDENTIAL_FLAG value is not consulted here, unlike getHelperStatus.
    */
   public static boolean isHelperRegistered(@NotNull CredentialTarget target, @NotNull HelperContext context) {
      if (target == null) {
         throwNullArgument(0);
      }
      if (context == null) {
         throwNullArgument(1);
      }
      List helpers = readHelperList(target.getConfig());
      return endsWithHelper(helpers, context);
   }

   /**
    * A helper counts as foreign only when the filtered list passes containsHelper but does not end
    * in the empty entry plus our command line.
    */
   public static boolean hasForeignHelper(@NotNull ConfigSource config, @NotNull HelperContext context) {
      if (config == null) {
         throwNullArgument(2);
      }
      if (context == null) {
         throwNullArgument(3);
      }
      List helpers = readConfigEntries(config);
      return containsHelper(helpers) && !endsWithHelper(helpers, context);
   }

   /**
    * The result's boolean is matchesHelper's answer. A message is filled in only when the command
    * cannot be built, worded according to debug mode. The repository config is read with null
    * options, and matchesHelper asserts that it has no parent.
    */
   public static ChangeBatch getHelperStatus(@NotNull CredentialTarget target, @NotNull HelperContext context) {
      if (target == null) {
         throwNullArgument(4);
      }
      if (context == null) {
         throwNullArgument(5);
      }
      String helperCommand = helperCommandLine(context);
      if (helperCommand == null) {
         String message = BootFlags.isDebug() ? "NorteRex's credential helper functionality is not available in debug mode." : "NorteRex's credential helper functionality is not available.";
         return new ChangeBatch(false, message);
      } else {
         ConfigSource config = target.getRepository().getConfig((ConfigOptions) null);
         return new ChangeBatch(matchesHelper(helperCommand, config), null);
      }
   }

   /**
    * Writes only when the registered state differs from enabled, so repeated calls with the same
    * value leave the config untouched.
    */
   public static void setHelperEnabled(boolean enabled, CredentialTarget target, HelperContext context) {
      String helperCommand = helperCommandLine(context);
      if (helperCommand != null) {
         Repository repository = target.getRepository();
         boolean registered = matchesHelper(helperCommand, repository.getConfig((ConfigOptions) null));
         if (registered != enabled) {
            if (enabled) {
               registerHelper(repository, helperCommand);
            } else {
               unregisterHelper(repository);
            }
         }
      }
   }

   /**
    * Registers without checking the current state first, unlike setHelperEnabled.
    */
   public static void installHelper(CredentialTarget target, HelperContext context) {
      String helperCommand = helperCommandLine(context);
      if (helperCommand != null) {
         Repository repository = target.getRepository();
         registerHelper(repository, helperCommand);
      }
   }

   @NotNull
   public static String getHelperCommand(HelperContext context, @NotNull ScriptContext scriptContext) {
      if (scriptContext == null) {
         throwNullArgument(6);
      }
      String path = helperPath(context);
      if (path == null) {
         path = writeHelperScript(scriptContext, context);
      }

      String command = AskpassSupport.quoteArgument(path);
      if (command == null) {
         throwNullArgument(7);
      }

      return command;
   }

   private static boolean matchesHelper(@NotNull String helperCommand, @NotNull ConfigSource config) {
      if (helperCommand == null) {
         throwNullArgument(8);
      }
      if (config == null) {
         throwNullArgument(9);
      }
      Check.assertTrue(config.getParent() == null);
      // Both the flag and the trailing pair are required, so a helper list whose flag is off reads
      // as unregistered.
      if (!ConfigKeys.CREDENTIAL_FLAG.isEnabled(config)) {
         return false;
      } else {
         List helpers = readHelperList(config);
         // Example with command C: ["x", "", C] matches; ["", C, "y"] fails on the last entry; [C]
         // fails because its size is below 2.
         int size = helpers.size();
         // registered as an empty entry followed by the helper command
         return size >= 2 && Objects.equals(helpers.get(size - 1), helperCommand) && "".equals(helpers.get(size - 2));
      }
   }

   @NotNull
   private static List readHelperList(@NotNull ConfigSource config) {
      if (config == null) {
         throwNullArgument(10);
      }
      List helpers = ConfigKeys.CREDENTIAL_HELPER.getValues(config, ValueSource.git);
      if (helpers == null) {
         throwNullArgument(11);
      }

      return helpers;
   }

   private static void registerHelper(@NotNull Repository repository, @NotNull String helperCommand) {
      if (repository == null) {
         throwNullArgument(12);
      }
      if (helperCommand == null) {
         throwNullArgument(13);
      }
      // an empty entry followed by the helper command
      repository.setValues(ConfigKeys.CREDENTIAL_HELPER.section, ConfigKeys.CREDENTIAL_HELPER.subsection, ConfigKeys.CREDENTIAL_HELPER.key, List.of("", helperCommand));
      repository.setBoolean(ConfigKeys.CREDENTIAL_FLAG.section, ConfigKeys.CREDENTIAL_FLAG.subsection, ConfigKeys.CREDENTIAL_FLAG.key, true);
   }

   /**
    * Unsets the helper key and the flag key by name, then removes the helper section when
    * hasEntries finds nothing left in it.
    */
   private static void unregisterHelper(@NotNull Repository repository) {
      if (repository == null) {
         throwNullArgument(14);
      }
      String section = ConfigKeys.CREDENTIAL_HELPER.section;
      repository.unset(section, ConfigKeys.CREDENTIAL_HELPER.subsection, ConfigKeys.CREDENTIAL_HELPER.key);
      repository.unset(ConfigKeys.CREDENTIAL_FLAG.section, ConfigKeys.CREDENTIAL_FLAG.subsection, ConfigKeys.CREDENTIAL_FLAG.key);
      if (!repository.hasEntries(section, null)) {
         repository.removeSection(section, null);
      }
   }

   private static boolean containsHelper(List helpers) {
      boolean found = false;
      Iterator iterator = helpers.iterator();

      // only the last entry determines the result
      while(iterator.hasNext()) {
         String helper = (String)iterator.next();
         found = TextHelper.emptyToNull(helper) != null;
      }

      return found;
   }

   @NotNull
   private static List readConfigEntries(@NotNull ConfigSource config) {
      if (config == null) {
         throwNullArgument(15);
      }
      // Dropping "cache " entries lets a trailing cache helper coexist with ours: ["", C, "cache
      // x"] filters to ["", C], which still ends in our pair.
      List helpers = (List)ConfigKeys.CREDENTIAL_HELPER.getValues(config, ValueSource.git).stream().filter((helper) -> {
         return !helper.startsWith("cache ");
      }).collect(Collectors.toList());
      if (helpers == null) {
         throwNullArgument(16);
      }

      return helpers;
   }

   private static boolean endsWithHelper(@NotNull List helpers, @NotNull HelperContext context) {
      if (helpers == null) {
         throwNullArgument(17);
      }
      if (context == null) {
         throwNullArgument(18);
      }
      int size = helpers.size();
      // Same trailing-pair test as matchesHelper but without the flag check. The command line is
      // rebuilt on each call, which checks the file system.
      return size >= 2 && Objects.equals(helpers.get(size - 1), helperCommandLine(context)) && "".equals(helpers.get(size - 2));
   }

   @Nullable
    private static String helperCommandLine(@NotNull final HelperContext context) {
        if (context == null) {
            throwNullArgument(19);
        }
        final String helperPath = helperPath(context);
        if (helperPath == null) {
            return null;
        }
        if (!Files.exists(Path.of(helperPath))) {
            return null;
        }
        return AskpassSupport.quoteArgument(helperPath) + " --credential";
    }
    
   @Nullable
   private static String helperPath(HelperContext context) {
      if (!BootFlags.isInstalled()) {
         return Settings.getString("debug.credentialHelperPath", (String)null);
      } else {
         String executable = "smartgitc.exe";
         if (Platform.isMac()) {
            executable = "NorteRex";
         } else if (Platform.isLinux()) {
            executable = "norterex.sh";
         }

         return PathResolver.resolveInstallFile(executable, context);
      }
   }

   @NotNull
   private static String writeHelperScript(ScriptContext scriptContext, HelperContext context) {
      Path scriptPath;
      try {
         scriptPath = scriptContext.getTempFiles().createFile("credentialhelper", ".cmd");
      } catch (IOException e) {
         throw new RuntimeException(e);
      }

      String scriptFile = scriptPath.toAbsolutePath().toString();
      if (Platform.isWindows()) {
         StringBuilder script = new StringBuilder();
         script.append("@echo off").append(System.lineSeparator());
         script.append("\"").append(Settings.getSystemProperty("java.home")).append("\\bin\\java.exe\"");
         appendJavaArgs(script, context);
         script.append(" %*").append(System.lineSeparator());
         script.append("exit 0");

         try (PrintWriter writer = new PrintWriter(scriptFile, StandardCharsets.UTF_8)) {
            writer.println(script.toString());
         } catch (IOException e) {
            LOG.error("Could not write to " + scriptFile, e);
            throw new RuntimeException(e);
         }
      } else {
         StringBuilder script = new StringBuilder();
         script.append("#!/bin/bash").append(System.lineSeparator());
         script.append("\"").append(Settings.getSystemProperty("java.home")).append("/bin/java\"");
         appendJavaArgs(script, context);
         script.append(" \"$@\"").append(System.lineSeparator());
         script.append("exit 0");

         try (PrintWriter writer = new PrintWriter(scriptFile, StandardCharsets.UTF_8)) {
            writer.println(script.toString());
         } catch (IOException e) {
            LOG.error("Could not write to " + scriptFile, e);
            throw new RuntimeException(e);
         }

         try {
            // Adds OWNER_EXECUTE to the existing permission bits. A failure, including
            // UnsupportedOperationException on file systems without POSIX attributes, is only
            // logged, and the path is still returned.
            Set permissions = Files.getPosixFilePermissions(scriptPath);
            permissions.add(PosixFilePermission.OWNER_EXECUTE);
            Files.setPosixFilePermissions(scriptPath, permissions);
         } catch (UnsupportedOperationException | IOException e) {
            LOG.error(e.getMessage(), e);
         }
      }

      if (scriptFile == null) {
         throwNullArgument(20);
      }

      return scriptFile;
   }

   /**
    * Appends each option with a leading space: a 1 MB initial and 64 MB maximum heap, the class
    * path that holds AskpassSupport, the IPv4 preference and the settings path from the context.
    * The main class comes last, after which the script appends the arguments it forwards.
    */
   private static void appendJavaArgs(StringBuilder builder, HelperContext context) {
      builder.append(" -Xms1m");
      builder.append(" -Xmx64m");
      builder.append(" -cp \"").append(PathResolver.getClassPath(AskpassSupport.class)).append("\"");
      builder.append(" -Djava.net.preferIPv4Stack=true");
      builder.append(" \"-Dsmartgit.settings=").append(context.getSettingsPath()).append("\"");
      builder.append(" ").append(SgCredentialsHelperMain.class.getName());
   }

   /**
    * Indexes 7, 11, 16 and 20 are null returns and throw IllegalStateException without an
    * argument. All other indexes throw IllegalArgumentException naming position 1 for indexes 1,
    * 3, 5, 6, 9, 13 and 18, and position 0 otherwise.
    */
   private static void throwNullArgument(int index) {
      String format = "Argument %s for @NotNull parameter must not be null";
      switch(index) {
      case 7:
      case 11:
      case 16:
      case 20:
         format = "@NotNull method must not return null";
         break;
      default:
         format = "Argument %s for @NotNull parameter must not be null";
      }

      byte argCount;
      switch(index) {
      case 7:
      case 11:
      case 16:
      case 20:
         argCount = 0;
         break;
      default:
         argCount = 1;
      }

      Object[] args = new Object[argCount];
      switch(index) {
      case 7:
      case 11:
      case 16:
      case 20:
         break;
      case 1:
      case 3:
      case 5:
      case 6:
      case 9:
      case 13:
      case 18:
         args[0] = "1";
         break;
      default:
         args[0] = "0";
      }

      String message = String.format(format, args);
      RuntimeException exception;
      switch(index) {
      case 7:
      case 11:
      case 16:
      case 20:
         exception = new IllegalStateException(message);
         break;
      default:
         exception = new IllegalArgumentException(message);
      }

      throw exception;
   }
}
