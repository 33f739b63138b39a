/*
 * Boolean setting named useOwnSshClient. Its default is computed once, at construction, and is
 * true exactly when no file exists at the system ssh path. The get and set methods delegate to it.
 */
package com.miratra.norterex.transport.ssh;

import java.nio.file.Files;

import norterex.AgentEnvironment;
import norterex.BooleanSetting;
import norterex.SshPaths;

public final class SshClientSetting {
   private final BooleanSetting useOwnSshClient;

   public SshClientSetting(AgentEnvironment environment) {
      boolean defaultValue = !Files.exists(SshPaths.getSystemSshPath());
      this.useOwnSshClient = new BooleanSetting("useOwnSshClient", defaultValue, environment);
   }

   public boolean getSetting() {
      return this.useOwnSshClient.get();
   }

   public void setSetting(boolean value) {
      this.useOwnSshClient.set(value);
   }
}
