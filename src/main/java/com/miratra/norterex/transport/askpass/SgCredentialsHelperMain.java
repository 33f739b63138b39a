package com.miratra.norterex.transport.askpass;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import norterex.HelperMain;
import norterex.IpcUtils;
import norterex.Logger;
import norterex.LoggerFactory;

/**
 * git's credential helper (git-credential(1)): git starts it with the action "get", "store" or "erase" last and the
 * credential's attributes (protocol, host, path, username, password) on its input; it hands them to the running program,
 * which asks the user or answers from what it stored, and prints the username and password for "get".
 */
public final class SgCredentialsHelperMain extends HelperMain {
    public static void main(String[] args) throws IOException {
        final int port = getPort();
        final long id = getId("norterex_intern_sshId");
        initLogging("norterex-credentials");
        final Logger log = LoggerFactory.getLogger("credentials-helper");
        final String action = args.length > 0 ? args[args.length - 1] : "";
        final Map<String, String> attributes = new HashMap<>();
        final BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.isEmpty(); ) {
            final int eq = line.indexOf('=');
            if (eq > 0) {
                attributes.put(line.substring(0, eq), line.substring(eq + 1));
            }
        }
        if (!action.equals("get") && !action.equals("store") && !action.equals("erase")) {
            // git ignores actions a helper doesn't know
            return;
        }
        try {
            final List<String> reply = IpcUtils.sendRequest(port, "git-credentials", 1, new String[]{String.valueOf(id), action,
                    attributes.getOrDefault("protocol", ""), attributes.getOrDefault("host", ""), attributes.getOrDefault("path", ""),
                    attributes.getOrDefault("username", ""), attributes.getOrDefault("password", "")});
            if (action.equals("get")) {
                if ("ok".equals(reply.isEmpty() ? null : reply.getFirst()) && reply.size() >= 3) {
                    System.out.println("username=" + reply.get(1));
                    System.out.println("password=" + reply.get(2));
                } else {
                    // cancelled: git asks no one else
                    System.out.println("quit=1");
                }
            }
        } catch (IOException e) {
            log.error(e);
            System.exit(1);
        }
    }
}
