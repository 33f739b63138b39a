/*
 * Creates one commit so a real id exists in both its full and its formatted short form. It then
 * builds markdown that mixes plain ids with a fenced code block, inline code, an existing markdown
 * link, and id-like tokens joined to other characters. CommitLinks.processText must wrap only the
 * two free-standing ids in selectCommit links. The test then checks that the link handler passes
 * the id to the reveal callback and gives a tooltip, and that the renderer accepts the custom
 * scheme but rejects a file URL.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Commit ids in an agent's markdown answer become reveal links; code and existing links stay as written. */
class CommitLinksTest {
    @TempDir
    Path dir;

    @Test
    void commitIdsInAgentOutputBecomeRevealLinksOutsideCode() throws Exception {
        Path work = GitFixture.init(dir, "repo");
        GitFixture.commit(work, "first", "a.txt", "a\n");
        String full = GitFixture.git(work, "rev-parse", "HEAD");
        // Formatting the parsed id yields the short label that the history shows, which is the
        // first id in the text.
        String shown = CommitLabels.format(CommitLabels.SHA1.parseId(full));

        String text = "Fixed in " + shown + ", see " + full + ".\n"
                + "```\ngit show " + shown + "\n```\n"
                + "Run `git show " + shown + "` or open [" + shown + "](https://example.com/c/" + full + ").\n"
                + "Not an id: " + shown + "x and path/" + shown + ".";

        String expected = "Fixed in [" + shown + "](norterex://selectCommit?" + shown + "), see ["
                + full + "](norterex://selectCommit?" + full + ").\n"
                + "```\ngit show " + shown + "\n```\n"
                + "Run `git show " + shown + "` or open [" + shown + "](https://example.com/c/" + full + ").\n"
                + "Not an id: " + shown + "x and path/" + shown + ".";
        assertEquals(expected, CommitLinks.processText(text));

        List<Object> revealed = new ArrayList<>();
        // The first callback receives the revealed id; the menu callback does nothing here.
        CommitLinkHandler handler = new CommitLinkHandler(revealed::add, menu -> {});
        handler.open("norterex://selectCommit?" + shown, null);
        assertEquals(List.of(shown), revealed);
        assertEquals("Reveal commit " + shown, handler.getTooltip("norterex://selectCommit?" + shown));
        assertEquals(true, CommitLinkRenderer.INSTANCE.shouldRenderLink("norterex://selectCommit?" + full));
        assertEquals(false, CommitLinkRenderer.INSTANCE.shouldRenderLink("file:///etc/passwd"));
    }
}
