/*
 * Filters list rows by matching search text, compiled with plain syntax into a predicate, against
 * each row's plain text from the renderer, so filtering sees what the list displays.
 */
package norterex;

import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

class BranchSearchFilter extends TextFilter<BranchListRow> {
    @Override
    protected String getFilterText(final @NotNull BranchListRow item) {
        return owner.renderer.plainText(item);
    }

    @Override
    public @NotNull Predicate<String> toPredicate(
            final @NotNull String searchText) {
        return new FilterPatternCompiler(PlainSyntax.INSTANCE).createPattern(searchText);
    }

    BranchSearchFilter(BranchListPanel branchListPanel, boolean b) {
        super(b);
        this.owner = branchListPanel;
    }

    final BranchListPanel owner;
}
