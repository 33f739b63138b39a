/*
 * Runnable that passes its one session to SshSession.closeSession when run, so closing can be
 * handed over as a task.
 */
package com.miratra.norterex.transport.ssh;

class SshSessionCloser implements Runnable {
   final SshSession session;

   SshSessionCloser(SshSession session) {
      this.session = session;
   }

   @Override
   public void run() {
      SshSession.closeSession(this.session);
   }
}
