package norterex;

import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The order of the refs in the branch panes: by name, numbers in names by their value if asked ("v2" before "v10",
 * or after it with the numbers descending). Also names the refs the branch list keeps out of groups and the base
 * branch of a branch, where known.
 */
public final class RefComparator {
    public static final RefComparator DEFAULT = new RefComparator(Set.of(), Map.of());

    private final @NotNull Set<Rule> ungrouped;
    private final @NotNull Map<BranchRef2, RefItem> baseBranches;

    public RefComparator(@NotNull Set<Rule> ungrouped, @NotNull Map<BranchRef2, RefItem> baseBranches) {
        this.ungrouped = ungrouped;
        this.baseBranches = baseBranches;
    }

    public int compare(@NotNull BranchRef2 ref1, @NotNull BranchRef2 ref2, boolean useNumbers) {
        return compare(ref1, ref2, useNumbers, false);
    }

    public int compare(@NotNull BranchRef2 ref1, @NotNull BranchRef2 ref2, boolean useNumbers, boolean numbersDescending) {
        int order = Integer.compare(kind(ref1), kind(ref2));
        if (order != 0) {
            return order;
        }
        String name1 = ref1.getDisplayName();
        String name2 = ref2.getDisplayName();
        order = useNumbers || numbersDescending ? compareNames(name1, name2, numbersDescending) : name1.compareToIgnoreCase(name2);
        return order != 0 ? order : ref1.getName().compareTo(ref2.getName());
    }

    /** The rules of the refs the branch list shows ungrouped. */
    public @NotNull Set<Rule> getSeparator() {
        return ungrouped;
    }

    /** The branch the given branch is based on, or null. */
    public @Nullable RefItem getRefItem(@NotNull BranchRef2 ref) {
        return baseBranches.get(ref);
    }

    // HEAD, local branches, remote branches, tags, others
    private static int kind(@NotNull BranchRef2 ref) {
        if (ref.isHead()) {
            return 0;
        }
        if (ref.isLocalBranch()) {
            return 1;
        }
        if (ref.isRemoteBranch()) {
            return 2;
        }
        return ref.isTag() ? 3 : 4;
    }

    // compares runs of digits by their value and the rest ignoring case
    static int compareNames(@NotNull String s1, @NotNull String s2, boolean numbersDescending) {
        int i1 = 0;
        int i2 = 0;
        while (i1 < s1.length() && i2 < s2.length()) {
            char c1 = s1.charAt(i1);
            char c2 = s2.charAt(i2);
            if (Character.isDigit(c1) && Character.isDigit(c2)) {
                int e1 = digitsEnd(s1, i1);
                int e2 = digitsEnd(s2, i2);
                String n1 = stripZeros(s1.substring(i1, e1));
                String n2 = stripZeros(s2.substring(i2, e2));
                int order = n1.length() != n2.length() ? Integer.compare(n1.length(), n2.length()) : n1.compareTo(n2);
                if (order != 0) {
                    return numbersDescending ? -order : order;
                }
                i1 = e1;
                i2 = e2;
            } else {
                int order = Character.compare(Character.toLowerCase(c1), Character.toLowerCase(c2));
                if (order != 0) {
                    return order;
                }
                i1++;
                i2++;
            }
        }
        return Integer.compare(s1.length() - i1, s2.length() - i2);
    }

    private static int digitsEnd(@NotNull String s, int start) {
        int end = start;
        while (end < s.length() && Character.isDigit(s.charAt(end))) {
            end++;
        }
        return end;
    }

    private static @NotNull String stripZeros(@NotNull String digits) {
        int i = 0;
        while (i < digits.length() - 1 && digits.charAt(i) == '0') {
            i++;
        }
        return digits.substring(i);
    }
}
