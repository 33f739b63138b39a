/*
 * Decodes framed data arriving on the socket and routes it to two streams. Each frame starts with
 * a two-byte char: 'o' chunks go to stdinStream, 'e' chunks to stderrStream, and '=' carries a
 * four-byte int that is stored in returnCode[0] and ends the loop. A chunk is a two-byte length
 * followed by that many bytes, copied through a 1024-byte buffer. The creator shares the
 * one-element array and reads it after join. Any I/O failure, including the stream ending before
 * '=', exits the whole JVM with status -1.
 */
package com.miratra.norterex.transport.ssh;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import norterex.Logger;

class NorteRexToGitThread extends Thread {
   final Socket socket;
   final OutputStream stdinStream;
   final OutputStream stderrStream;
   final Logger log;
   /**
    * One-element slot that run writes when it reads '=' and that the joining thread reads
    * afterwards.
    */
   final Integer[] returnCode;

   NorteRexToGitThread(String threadName, Socket socket, OutputStream stdinStream, OutputStream stderrStream, Logger log, Integer[] returnCode) {
      super(threadName);
      this.socket = socket;
      this.stdinStream = stdinStream;
      this.stderrStream = stderrStream;
      this.log = log;
      this.returnCode = returnCode;
   }

   @Override
   public void run() {
      try {
         try {
            try (InputStream inputStream = this.socket.getInputStream()) {
               DataInputStream dataStream = new DataInputStream(inputStream);
               byte[] buffer = new byte[1024];
               while (true) {
                  // 'o' and 'e' announce a data chunk for stdout/stderr, '=' the final return code
                  char mode = dataStream.readChar();
                  OutputStream target;
                  if (mode == 'o') {
                     target = this.stdinStream;
                  } else {
                     if (mode != 'e') {
                        if (mode == '=') {
                           this.log.debug("reading return code");
                           this.returnCode[0] = dataStream.readInt();
                           break;
                        }
                        // Any other frame char raises IOException, which ends in System.exit(-1).
                        throw new IOException("unexpected mode " + (int) mode);
                     }
                     target = this.stderrStream;
                  }

                  // For example, a length of 2500 is drained in reads of up to 1024, 1024 and 452
                  // bytes, each written and flushed at once.
                  short remaining = dataStream.readShort();
                  this.log.debug(remaining + " bytes waiting for " + mode);
                  while (remaining > 0) {
                     int toRead = Math.min(buffer.length, remaining);
                     int read = dataStream.read(buffer, 0, toRead);
                     this.log.debug("got " + read + " bytes (from " + toRead + ")");
                     // A read of 0 leaves remaining unchanged and the loop retries.
                     if (read < 0) {
                        throw new EOFException();
                     }
                     if (read > 0) {
                        target.write(buffer, 0, read);
                        target.flush();
                        this.log.debug("sent to git");
                        remaining -= read;
                     }
                  }
                  this.log.debug("looping again");
               }
            }
         } finally {
            this.log.debug("closing input stream from NorteRex");
         }
         // Only a '=' frame reaches this return; every error path falls through to System.exit.
         return;
      } catch (EOFException e) {
         this.log.error("eof while reading from NorteRex", e);
      } catch (IOException e) {
         this.log.error("error reading input stream from NorteRex", e);
      }
      // This exits the whole process, so the thread waiting in join never computes an exit code
      // itself.
      System.exit(-1);
   }
}
