/*
 * Maps each askpass id to its SshAskPassSession. Lookups, registration and removal hold the map's
 * lock, but the dialog shown by requestPassword runs after the lock is released, so other ids stay
 * usable meanwhile. Registering an id twice, or unregistering an id that is not present, fails a
 * Check assertion.
 */
package com.miratra.norterex.transport.ssh;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import norterex.Check;
import norterex.ErrorReporter;
import norterex.Logger;
import norterex.LoggerFactory;

public final class SshAskPassUiRegistry implements SshAskPassUi {
   private static final Logger log = LoggerFactory.getLogger("norterex.transport.ssh");
   private final Map<Long, SshAskPassSession> sessions = new HashMap<>();

   @Override
   @Nullable
   public String requestPassword(long id, @NotNull String prompt) throws IOException {
      SshAskPassSession session;
      synchronized(this.sessions) {
         session = this.sessions.get(id);
      }

      if (session == null) {
         log.error("No UI for SSH askpass ID " + id + " found.");
         // An unknown id, for example one already unregistered, becomes an IOException with no
         // message.
         throw new IOException();
      } else {
         return session.askPassword(prompt);
      }
   }

   @Override
   public void register(long id, @Nullable ErrorReporter errorReporter) {
      synchronized(this.sessions) {
         Check.isTrue(!this.sessions.containsKey(id));
         this.sessions.put(id, new SshAskPassSession(errorReporter));
      }
   }

   @Override
   public void unregister(long id) {
      synchronized(this.sessions) {
         Check.isTrue(this.sessions.remove(id) != null);
      }
   }

   @Override
   public boolean isActive(long id) {
      SshAskPassSession session;
      synchronized(this.sessions) {
         session = this.sessions.get(id);
      }

      // True only for a registered session whose dialog was dismissed; an unknown id gives false.
      return session != null && session.isCancelled();
   }
}
