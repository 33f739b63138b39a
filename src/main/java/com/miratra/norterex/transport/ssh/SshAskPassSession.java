/*
 * Askpass state for one id: it shows the password dialog for a prompt and remembers when the
 * dialog produced nothing, which isCancelled reports. The flag only goes from false to true, and
 * both its write and its read hold this object's monitor.
 */
package com.miratra.norterex.transport.ssh;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import norterex.AsyncTask;
import norterex.Cleanup;
import norterex.ErrorReporter;

final class SshAskPassSession {
   @Nullable
   private final ErrorReporter errorReporter;
   private boolean cancelled;

   SshAskPassSession(@Nullable ErrorReporter errorReporter) {
      this.errorReporter = errorReporter;
   }

   @Nullable
   String askPassword(@NotNull String prompt) {
      // Asserted to run off the UI thread. Without an error reporter it returns null and leaves
      // the flag unset.
      Cleanup.assertNotUiThread();
      if (this.errorReporter == null) {
         return null;
      } else {
         SshPasswordDialog dialog = AsyncTask.runModal(() -> {
            return new SshPasswordDialog(prompt, this.errorReporter);
         });
         // A null dialog counts as dismissed: the flag is set and null is returned.
         if (dialog == null) {
            synchronized(this) {
               this.cancelled = true;
               return null;
            }
         } else {
            return dialog.getPassword();
         }
      }
   }

   synchronized boolean isCancelled() {
      return this.cancelled;
   }
}
