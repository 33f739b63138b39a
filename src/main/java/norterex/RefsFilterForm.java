/*
 * Turns the refs search field's text into the RefFilter predicate. No term clears the predicate.
 * Otherwise the term is compiled either as a regular expression or as a wildcard pattern.
 */
package norterex;

import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class RefsFilterForm extends SearchFilter {
  final ConfigStore settings;
  final RefFilter filter;

  RefsFilterForm(RefsPanel panel, RefSearchBar bar, TableView viewer, SearchHistory historyHandler, ConfigStore settings, RefFilter filter) {
    super(bar, viewer, historyHandler);
    this.settings = settings;
    this.filter = filter;
  }

  @Override
  protected void filterChanged(@Nullable String term, boolean regEx, boolean caseSensitive, @NotNull TableView viewer) {
    // The regEx choice is stored under the key RefsPanel reads back when it restores the search
    // options.
    settings.setBoolean("std.refsForm.regEx", regEx);

    Predicate<String> filterHandler;
    if (term == null) {
      filterHandler = null;
    } else if (regEx) {
      filterHandler = new FilterPatternCompiler(new RegexSyntax(null)).createPattern(term);
    } else {
      filterHandler = new FilterPatternCompiler(WildcardSyntax.INSTANCE).createPattern(term);
    }
    filter.setFilter(filterHandler);
  }
}
