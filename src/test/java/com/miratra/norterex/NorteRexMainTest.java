package com.miratra.norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import norterex.IpcUtils;

/** Starts the program as the README does, with its settings folder in a temp folder (needs an X display). */
class NorteRexMainTest {
    @TempDir
    Path configHome;

    @Test
    void startsAnswersPingAndTakesTheNextStartsPath() throws Exception {
        Path portFile = configHome.resolve("norterex").resolve("port");
        Process running = start("running.log");
        try {
            long deadline = System.currentTimeMillis() + 60_000;
            while ((!Files.isRegularFile(portFile) || Files.size(portFile) == 0) && running.isAlive() && System.currentTimeMillis() < deadline) {
                Thread.sleep(100);
            }
            int port = Integer.parseInt(Files.readString(portFile, StandardCharsets.UTF_8).trim());
            assertEquals(List.of("ok"), IpcUtils.sendRequest(port, "ping", 1, new String[0]));

            Process second = start("second.log", configHome.toString());
            assertTrue(second.waitFor(60, TimeUnit.SECONDS), "the second start hands its path on and ends");
            assertEquals(0, second.exitValue());
            assertTrue(running.isAlive(), "the main window stays open");
        } finally {
            running.destroy();
            if (!running.waitFor(10, TimeUnit.SECONDS)) {
                running.destroyForcibly();
            }
        }
    }

    private Process start(String log, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), NorteRexMain.class.getName()));
        command.addAll(List.of(args));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(configHome.resolve(log).toFile());
        builder.environment().put("XDG_CONFIG_HOME", configHome.toString());
        return builder.start();
    }
}
