/*
 * Opens a JSch session for one user, host and port, loading ~/.ssh/known_hosts when it exists and
 * each default key file found there, with the caller's UserInfo answering prompts; openExec and
 * closeSession then work on that connected session.
 */
package com.miratra.norterex.transport.ssh;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UserInfo;
import org.jetbrains.annotations.NotNull;

import norterex.Settings;

/** A connection of the internal SSH client, authenticated with the user's keys or a password the UI asks for. */
final class SshSession {
    /**
     * Checked in this order under ~/.ssh; each one that exists is added, not just the first.
     */
    private static final String[] IDENTITIES = {"id_ed25519", "id_ecdsa", "id_rsa"};

    private final Session session;

    private SshSession(@NotNull Session session) {
        this.session = session;
    }

    @NotNull
    static SshSession open(@NotNull String user, @NotNull String host, int port, @NotNull UserInfo userInfo) throws JSchException {
        JSch jsch = new JSch();
        Path sshDir = Paths.get(Settings.USER_HOME, ".ssh");
        Path knownHosts = sshDir.resolve("known_hosts");
        if (Files.isRegularFile(knownHosts)) {
            jsch.setKnownHosts(knownHosts.toString());
        }
        for (String name : IDENTITIES) {
            Path identity = sshDir.resolve(name);
            if (Files.isRegularFile(identity)) {
                jsch.addIdentity(identity.toString());
            }
        }

        // An empty user falls back to the local account name from the user.name system property.
        Session session = jsch.getSession(user.isEmpty() ? System.getProperty("user.name") : user, host, port);
        session.setUserInfo(userInfo);
        session.connect();
        return new SshSession(session);
    }

    @NotNull
    ChannelExec openExec() throws JSchException {
        return (ChannelExec) session.openChannel("exec");
    }

    static void closeSession(@NotNull SshSession session) {
        session.session.disconnect();
    }
}
