/*
 * Checks three rules behind the branch panes without building any UI: how RefComparator orders a
 * mixed list of refs, how FilterPatternCompiler turns a wildcard term into a string predicate, and
 * how FileGroups gathers branches that share a folder prefix. Each test builds its input from
 * literal ref names and compares the result with an exact expected list, so the expected lists
 * themselves spell out the rules.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;

/** The rules of the branch panes: the order of refs, the refs filter's wildcards and the grouping of branches by folder. */
class BranchPanesRulesTest {
    @Test
    void refsAreOrderedByKindThenByNameWithNumbersByValue() {
        // The list starts out of order, with v10 before v9 and HEAD last, so the sort has to move
        // entries of every kind; it is copied into an ArrayList because a List.of list cannot be
        // sorted in place.
        List<BranchRef2> refs = new ArrayList<>(List.of(BranchRef2.of("refs/tags/v10"), BranchRef2.of("refs/remotes/origin/main"),
                                                        BranchRef2.of("refs/tags/v9"), BranchRef2.of("refs/heads/topic"), BranchRef2.HEAD));
        // The expected order puts HEAD first, then local heads, remotes and tags, with v9 before
        // v10 because digits compare by value (9 < 10) rather than as text, where "1" would sort
        // before "9".
        refs.sort((a, b) -> RefComparator.DEFAULT.compare(a, b, true));
        assertEquals(List.of("HEAD", "refs/heads/topic", "refs/remotes/origin/main", "refs/tags/v9", "refs/tags/v10"),
                     refs.stream().map(BranchRef2::getName).toList());

        // "Sort By Name (numbers descending)"
        refs.sort((a, b) -> RefComparator.DEFAULT.compare(a, b, true, true));
        // Indices 3 to 5 hold the two tags; with numbers descending, v10 now comes before v9.
        assertEquals(List.of("refs/tags/v10", "refs/tags/v9"), refs.subList(3, 5).stream().map(BranchRef2::getName).toList());
    }

    @Test
    void wildcardFilterMatchesAnywhereAndStarMatchesAll() {
        // The term feat*x matches origin/feature/x although the name begins with origin/, so a
        // match need not start at the first character, and the star spans "ure/".
        Predicate<String> feature = new FilterPatternCompiler(WildcardSyntax.INSTANCE).createPattern("feat*x");
        assertTrue(feature.test("origin/feature/x"));
        assertFalse(feature.test("main"));
        assertTrue(new FilterPatternCompiler(WildcardSyntax.INSTANCE).createPattern("*").test("tags/v1.0"));
        // a term with capitals matches case-sensitively
        assertFalse(new FilterPatternCompiler(WildcardSyntax.INSTANCE).createPattern("Main").test("main"));
    }

    @Test
    void branchesOfAFolderAreGroupedOnceEnoughShareIt() {
        List<BranchRef2> refs = List.of(BranchRef2.forLocalBranch("feature/a"), BranchRef2.forLocalBranch("feature/b"),
                                        BranchRef2.forLocalBranch("fix/c"), BranchRef2.forLocalBranch("main"));
        // With a value of 2, the two feature/ branches form one named group, while fix/c (alone in
        // its folder) and main each become an unnamed entry, giving three groups for four refs.
        List<FileGroup> groups = FileGroups.groupFiles(refs, Set.of(), 2);
        // Unnamed groups are mapped to "-" so that their null names can be compared within one
        // list.
        assertEquals(List.of("feature/", "-", "-"), groups.stream().map(g -> g.getName() != null ? g.getName() : "-").toList());
        assertEquals(List.of(refs.get(0), refs.get(1)), groups.getFirst().getRefs());

        // without an indent nothing is grouped
        assertEquals(4, FileGroups.groupFiles(refs, Set.of(), 0).size());
    }
}
