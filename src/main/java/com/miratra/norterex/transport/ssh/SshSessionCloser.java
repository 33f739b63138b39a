package com.miratra.norterex.transport.ssh;

import norterex.BackgroundAction;

class SshSessionCloser extends BackgroundAction {
   final SshSession session;

   SshSessionCloser(SshSession session) {
      this.session = session;
   }

   @Override
   public void perform() {
      SshSession.closeSession(this.session);
   }
}
