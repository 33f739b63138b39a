/*
 * Copies every byte from the given input stream into the socket's output until that input ends,
 * then half-closes the socket. The peer then sees end of input while replies can still be read
 * from the same socket. Errors are only logged and the thread ends.
 */
package com.miratra.norterex.transport.ssh;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import norterex.IpcUtils;
import norterex.Logger;

class GitToNorteRexThread extends Thread {
   final InputStream gitStdout;
   final OutputStream sshOutput;
   final Logger log;
   final Socket socket;

   GitToNorteRexThread(String threadName, InputStream gitStdout, OutputStream output, Logger log, Socket socket) {
      super(threadName);
      this.gitStdout = gitStdout;
      this.sshOutput = output;
      this.log = log;
      this.socket = socket;
   }

   @Override
   public void run() {
      try {
         IpcUtils.copy(this.gitStdout, this.sshOutput);
         this.log.info("git shutdown output stream, going to shutdown stream to NorteRex");
         // shutdownOutput, unlike close, keeps the socket's input open for NorteRexToGitThread.
         this.socket.shutdownOutput();
      } catch (IOException e) {
         this.log.error("error copying from git to NorteRex", e);
      }
   }
}
