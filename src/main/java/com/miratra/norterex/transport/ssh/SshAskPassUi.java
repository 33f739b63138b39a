/*
 * Askpass UIs keyed by a long id: an id is registered before password requests for it, isActive
 * may be queried meanwhile, and the id is unregistered afterwards.
 */
package com.miratra.norterex.transport.ssh;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import norterex.ErrorReporter;

public interface SshAskPassUi {
   @Nullable
   String requestPassword(long id, @NotNull String prompt) throws IOException;

   void register(long id, @Nullable ErrorReporter errorReporter);

   void unregister(long id);

   boolean isActive(long id);
}
