/*
 * Helper that takes ssh-style arguments, checks port, user, host and command, and sends a
 * line-based connection request to the app over a local socket. It then relays data both ways:
 * NorteRexToGitThread writes the app's frames to this process's stdout and stderr and delivers the
 * exit code, and GitToNorteRexThread forwards stdin to the app. Only the first thread is joined.
 * When a log directory is available, each of the three streams is also teed to its own temp file.
 * The exit status is the remote return code, 1 when none arrived, or -1 on argument errors or
 * exceptions.
 */
package com.miratra.norterex.transport.ssh;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import norterex.CanonicalPaths;
import norterex.HelperMain;
import norterex.IpcUtils;
import norterex.Logger;
import norterex.LoggerFactory;
import norterex.Strings;
import norterex.TeeInputStream;
import norterex.TeeOutputStream;

public final class SgSshMain extends HelperMain {
   public static void main(String[] args) throws IOException {
      int port = getPort();
      long id = getId("norterex_intern_sshId");
      initLogging("norterex-ssh");
      Logger log = LoggerFactory.getLogger("norterex.ssh");

      try {
         InputStream in = System.in;
         OutputStream out = System.out;
         OutputStream err = System.err;
         Path logDirectory = getLogDirectory();

         // System.exit does not return, so this finally runs only when runTunnel throws.
         // System.err is not closed when no tee wraps it.
         try {
            if (logDirectory != null) {
               in = new TeeInputStream(in, Files.newOutputStream(CanonicalPaths.createTempFile("norterex-ssh-in.", ".log", logDirectory)));
               out = new TeeOutputStream(out, Files.newOutputStream(CanonicalPaths.createTempFile("norterex-ssh-out.", ".log", logDirectory)));
               err = new TeeOutputStream(err, Files.newOutputStream(CanonicalPaths.createTempFile("norterex-ssh-err.", ".log", logDirectory)));
            }

            int exitCode = runTunnel(in, out, err, id, port, args, log);
            System.exit(exitCode);
         } finally {
            CanonicalPaths.closeQuietly((Closeable)in);
            CanonicalPaths.closeQuietly(out);
            if (err != System.err) {
               CanonicalPaths.closeQuietly(err);
            }
         }
      } catch (Exception e) {
         log.error(e);
         System.exit(-1);
      }
   }

   private static int runTunnel(InputStream in, OutputStream out, OutputStream err, long id, int port, String[] args, Logger log) throws IOException {
      log.debug("got the following parameters (id=" + id + "):");
      for (String arg : args) {
         log.debug(" " + arg);
      }

      // A null result means the arguments were not recognised; the callback logs the parser's
      // messages.
      SshArguments sshArguments = SshArguments.parse(args, (message) -> {
         log.info(message);
      });
      if (sshArguments == null) {
         return reportError("The internal SSH client has been invoked with unexpected arguments.", err, args, log);
      } else {
         String userAndHost = sshArguments.userAndHost;
         String command = sshArguments.command;
         // The port defaults to "22". A non-numeric or negative value such as "abc" or "-1" is
         // rejected.
         String sshPort = sshArguments.port != null ? sshArguments.port : "22";

         try {
            if (Integer.parseInt(sshPort) < 0) {
               throw new NumberFormatException();
            }
         } catch (NumberFormatException e) {
            return reportError("The port-part of the URL '" + sshPort + "' can't be processed.", err, args, log);
         }

         // Splits on the last '@', so "a@b@host" gives user "a@b" and host "host", and no '@'
         // gives an empty user. A trailing '@' is rejected: for "git@" the index 3 is greater than
         // 4-2.
         int atIndex = userAndHost.lastIndexOf(64);
         if (atIndex >= 0 && atIndex > userAndHost.length() - 2) {
            return reportError("The host-part of the URL '" + userAndHost + "' can't be processed. Seems like the hostname is missing?", err, args, log);
         } else {
            String user = atIndex >= 0 ? userAndHost.substring(0, atIndex) : "";
            String host = atIndex >= 0 ? userAndHost.substring(atIndex + 1) : userAndHost;
            // Newlines are refused in every value because the request is line-based; one embedded
            // newline would shift every later field.
            if (!Strings.containsChar(sshPort, '\n') && !Strings.containsChar(user, '\n') && !Strings.containsChar(host, '\n')) {
               if (Strings.containsChar(command, '\n')) {
                  return reportError("The SSH command contains a \\n which is not allowed.", err, args, log);
               } else {
                  // Single quotes are removed from the user name before it is sent.
                  String strippedUser = Strings.stripChar(user, '\'');
                  Map<String, String> environment = buildEnvironment(sshArguments, log);
                  log.debug("using port " + port + " to communicate with NorteRex");
                  Socket socket = IpcUtils.connect(port);

                  try (OutputStream outputStream = socket.getOutputStream()) {
                     // Request order is "ssh", host, port, user, command, the entry count, each
                     // entry as "key = value", then the id. The receiver depends on this order.
                     IpcUtils.writeLine("ssh", outputStream);
                     IpcUtils.writeLine(host, outputStream);
                     IpcUtils.writeLine(sshPort, outputStream);
                     IpcUtils.writeLine(strippedUser, outputStream);
                     IpcUtils.writeLine(command, outputStream);
                     IpcUtils.writeLine(String.valueOf(environment.size()), outputStream);
                     for (Map.Entry<String, String> entry : environment.entrySet()) {
                        IpcUtils.writeLine(entry.getKey() + " = " + entry.getValue(), outputStream);
                     }

                     IpcUtils.writeLine(String.valueOf(id), outputStream);
                     outputStream.flush();
                     log.debug("sent ssh connection information to NorteRex");
                     Integer[] returnCode = new Integer[1];
                     NorteRexToGitThread norteRexToGit = new NorteRexToGitThread("NorteRex-to-git", socket, out, err, log, returnCode);
                     // Daemon threads do not keep the JVM alive. gitToNorteRex is never joined and
                     // may still be blocked on input when the exit code is returned.
                     norteRexToGit.setDaemon(true);
                     norteRexToGit.start();
                     GitToNorteRexThread gitToNorteRex = new GitToNorteRexThread("git-to-NorteRex", in, outputStream, log, socket);
                     gitToNorteRex.setDaemon(true);
                     gitToNorteRex.start();
                     log.debug("waiting for NorteRex-to-git-thread to finish");

                     try {
                        norteRexToGit.join();
                     } catch (InterruptedException e) {
                        log.error(e);
                     }

                     // returnCode[0] is null when join was interrupted before '=' arrived, and
                     // that case becomes exit code 1.
                     int exitCode = returnCode[0] != null ? returnCode[0].intValue() : 1;
                     log.debug("return code: " + exitCode);
                     return exitCode;
                  } finally {
                     try {
                        socket.close();
                     } catch (IOException e) {
                        log.info("could not close socket", e);
                     }
                  }
               }
            } else {
               return reportError("The URL contains a \\n which is not allowed.", err, args, log);
            }
         }
      }
   }

   @NotNull
   private static Map<String, String> buildEnvironment(SshArguments sshArguments, Logger log) {
      Map<String, String> environment = new HashMap<>();
      for (Map.Entry<String, String> entry : sshArguments.environment.entrySet()) {
         String key = entry.getKey();
         String value = entry.getValue();
         if (value == null) {
            value = System.getenv(key);
            if (value == null) {
               log.info("Should send env-var " + key + ", but it's not set");
               continue;
            }
         }

         environment.put(key, value);
      }

      return environment;
   }

   /**
    * Writes the raw arguments, joined by single spaces inside quotes, then the message, to the
    * error stream. It always returns -1 as the exit status.
    */
   private static int reportError(String message, OutputStream errStream, String[] args, Logger log) {
      log.error(message);
      PrintWriter writer = new PrintWriter(new OutputStreamWriter(errStream));
      writer.print("The SSH parameters received from Git could not be processed: '");
      boolean needsSeparator = false;
      for (String arg : args) {
         if (needsSeparator) {
            writer.print(" ");
         }

         writer.print(arg);
         needsSeparator = true;
      }

      writer.print("'");
      writer.println();
      writer.println("Error message: " + message);
      writer.flush();
      return -1;
   }
}
