/*
 * Checks links that name a commit of a repository through its remote. SmartLink.create builds one
 * from a commit, the repository's remotes and a subject. SmartLink.parse reads it back, or returns
 * null when the link is malformed. SmartLinkResolver then picks the local repositories whose
 * remote matches. A private link carries only a hash of the remote URL, which must be equal for
 * different spellings of the same remote.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test works in its own temporary folder.
 */
class SmartLinkTest {
    @TempDir
    Path dir;

    @Test
    void aLinkBuiltFromTheRepositoryRemoteParsesBackAndFindsTheRepository() throws Exception {
        // Two repositories with different origin URLs, so the resolver has one match and one miss.
        final Path work = GitFixture.init(dir, "project");
        GitFixture.commit(work, "Fix the parser", "a.txt", "a\n");
        GitFixture.git(work, "remote", "add", "origin", "https://github.com/owner/project.git");
        final Path other = GitFixture.init(dir, "other");
        GitFixture.git(other, "remote", "add", "origin", "https://github.com/owner/other.git");
        final CommitId head = CommitLabels.SHA1.parseId(GitFixture.git(work, "rev-parse", "HEAD"));

        final Remotes remotes;
        // Remotes are read from the config inside the try, while the repository is still open, and
        // used after it closes.
        try (Repository6 repository = Repository6.openDetached(work, FileSystemAccess.create(null, null))) {
            remotes = Remotes.of(repository.getConfig());
        }
        final String link = SmartLink.create(head, remotes, "Fix the parser", new LinkOptions(true, true)).buildLink();
        // The v1 link is the base URL, "v1/", the form-encoded remote URL, the commit hex and the
        // subject, with spaces written as '+'.
        assertEquals(SmartLink.baseUrl + "v1/https%3A%2F%2Fgithub.com%2Fowner%2Fproject.git/" + head.toHexString() + "/Fix+the+parser", link);

        final SmartLink parsed = SmartLink.parse(link);
        assertNotNull(parsed);
        assertEquals(head, parsed.getCommit());
        assertEquals("https://github.com/owner/project.git", String.valueOf(parsed.getRemoteUrl()));

        final RepositoryCandidate project = new RepositoryCandidate(new Repository5(work, "project"), OpenMode.OPEN);
        final RepositoryCandidate unrelated = new RepositoryCandidate(new Repository5(other, "other"), OpenMode.OPEN);
        // The unrelated repository comes first, so the match cannot rest on candidate order; only
        // project's remote equals the link's.
        final SmartLinkResolver resolver = new SmartLinkResolver(() -> List.of(unrelated, project), null);
        assertEquals(List.of(project), resolver.findRepositories(parsed));
    }

    @Test
    void aPrivateLinkCarriesOnlyTheRemoteHashWhichIgnoresProtocolUserAndGitSuffix() {
        final CommitId commit = CommitLabels.SHA1.parseId("0123456789abcdef0123456789abcdef01234567");
        // HTTPS without .git, scp-style SSH, and an SSH URL with port, capitalised host and
        // trailing slash must all hash alike.
        final String hash = SmartLink.hashRemote(RepoUrl.parse("https://github.com/owner/project"));
        assertEquals(hash, SmartLink.hashRemote(RepoUrl.parse("git@github.com:owner/project.git")));
        assertEquals(hash, SmartLink.hashRemote(RepoUrl.parse("ssh://git@GitHub.com:22/owner/project.git/")));

        // A private link carries the hash in place of the URL, so parsing gives a null remote URL.
        final SmartLink parsed = SmartLink.parse("norterex://open/v1/private/" + hash + "/" + commit.toHexString());
        assertNotNull(parsed);
        assertNull(parsed.getRemoteUrl());
        assertEquals(hash, parsed.getRemoteHash());
        assertEquals(commit, parsed.getCommit());
    }

    @Test
    void malformedLinksAreRejected() {
        final String commit = "0123456789abcdef0123456789abcdef01234567";
        // Rejected in order: a foreign base, an unknown "v2" version, "nohash" in place of a
        // remote hash, and a commit cut to 37 hex digits; the full 40-digit commit with no remote
        // parses.
        assertNull(SmartLink.parse("https://example.org/v1/" + commit));
        assertNull(SmartLink.parse(SmartLink.baseUrl + "v2/" + commit));
        assertNull(SmartLink.parse(SmartLink.baseUrl + "v1/private/nohash/" + commit));
        assertNull(SmartLink.parse(SmartLink.baseUrl + "v1/" + commit.substring(3)));
        assertTrue(SmartLink.parse(SmartLink.baseUrl + "v1/" + commit) != null);
    }
}
