/*
 * Askpass helper that sends a password or passphrase prompt to the app over the given port, tagged
 * with the id taken under norterex_intern_sshAskPassId, and prints the answer on stdout. Exit
 * status 0 means a password was printed. Status 1 means no answer, or a prompt that is not a
 * password prompt. Status 2 means the request threw.
 */
package com.miratra.norterex.transport.ssh;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import norterex.HelperMain;
import norterex.IpcUtils;
import norterex.Logger;
import norterex.LoggerFactory;

public final class SgSshAskPasswordMain extends HelperMain {
   public static void main(String[] args) throws IOException {
      int port = getPort();
      long askPassId = getId("norterex_intern_sshAskPassId");
      initLogging("norterex-ssh-askpass");
      Logger log = LoggerFactory.getLogger("ssh-ask-password");

      try {
         String password = requestPassword(askPassId, port, args);
         if (password == null) {
            System.exit(1);
         } else {
            System.out.println(password);
            System.exit(0);
         }
      } catch (Exception e) {
         log.error(e);
         System.exit(2);
      }
   }

   /**
    * The match is case-insensitive, so "Enter passphrase for key" matches and "Are you sure you
    * want to continue connecting" does not.
    */
   static boolean isPasswordPrompt(@NotNull String prompt) {
      String lowerPrompt = prompt.toLowerCase(Locale.ROOT);
      return lowerPrompt.contains("password") || lowerPrompt.contains("passphrase");
   }

   @Nullable
   private static String requestPassword(long askPassId, int port, String[] args) throws IOException {
      if (args.length != 0 && isPasswordPrompt(args[0])) {
         // A reply counts only when it has at least two entries and the first is "ok"; the second
         // entry is the password.
         List response = IpcUtils.sendRequest(port, "get-ssh-password", 1, new String[]{String.valueOf(askPassId), args[0]});
         return response.size() >= 2 && "ok".equals(response.getFirst()) ? (String)response.get(1) : null;
      } else {
         return null;
      }
   }
}
