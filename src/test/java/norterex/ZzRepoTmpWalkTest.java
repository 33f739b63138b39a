package norterex;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class ZzRepoTmpWalkTest {
    @TempDir
    Path dir;

    private String git(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of("git", "-c", "user.name=a", "-c", "user.email=a@b"));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), out);
        return out.trim();
    }

    private CommitId id(String hex) {
        return new CommitId(java.util.HexFormat.of().parseHex(hex));
    }

    @Test
    void run() throws Exception {
        git("init", "-q");
        Files.writeString(dir.resolve("a.txt"), "one\ntwo\nthree\nfour\nfive\n");
        Files.writeString(dir.resolve("b.txt"), "bee\n");
        Files.writeString(dir.resolve("d.txt"), "dee\n");
        git("add", "."); git("commit", "-q", "-m", "1");
        String first = git("rev-parse", "HEAD");
        git("mv", "a.txt", "moved.txt");
        Files.writeString(dir.resolve("b.txt"), "bee2\n");
        git("rm", "-q", "d.txt");
        Files.writeString(dir.resolve("c.txt"), "sea\n");
        git("add", "."); git("commit", "-q", "-m", "2");
        String second = git("rev-parse", "HEAD");
        Repository4 repository = Repository4.create(dir, r -> {}, FileSystemAccess.create(dir.resolve("x"), null), dir.resolve(".git"), dir, OpenMode2.DEFAULT);
        List<String> seen = new ArrayList<>();
        boolean ok = new TreeWalker(repository, true, false).walk(List.of(id(first)), id(second), new ChangeConsumer() {
            public void accept(TreeChange change) { seen.add(change.getPath() + " " + change.getStatusType()); }
            public void checkCancelled() {}
        });
        System.out.println("WALK " + ok + " " + seen);
        List<String> added = new ArrayList<>();
        new TreeWalker(repository, false, false).walk(List.of(), id(first), new ChangeConsumer() {
            public void accept(TreeChange change) { added.add(change.getPath() + " " + change.getStatusType()); }
            public void checkCancelled() {}
        });
        System.out.println("ADDED " + added);
    }
}
