/*
 * Ranks a commit row by the Git-Flow categories of its refs. The order comes from the branch order
 * option, read once when the class loads, and the lowest rank among the row's refs becomes the
 * first size. The second size is never given.
 */
package norterex;

import java.util.HashSet;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class BranchOrderComparator extends DelegatingRowSizes {

  private static final Logger log = LoggerFactory.getLogger("norterex.log.graph.cache");
  private static final int developIndex;
  private static final int featureIndex;
  private static final int releaseIndex;
  private static final int masterIndex;
  private static final int hotfixIndex;
  private static final int supportIndex;

  private final GitFlowSettings filter;

  static {
    String optionValue = new BranchOrderOption().getString();
    List<String> orderValues = Strings.split("develop,feature,release,master,hotfix,support", ", ", false);
    List<String> optionValues = Strings.split(optionValue, ", ", false);
    if (!(new HashSet<>(optionValues)).equals(new HashSet<>(orderValues))) {
      log.warn("Invalid custom log priorities '" + optionValue + "', because not exactly following set of tokens has been used 'develop,feature,release,master,hotfix,support'");
      optionValues = orderValues;
    }
    developIndex = optionValues.indexOf("develop");
    featureIndex = optionValues.indexOf("feature");
    releaseIndex = optionValues.indexOf("release");
    masterIndex = optionValues.indexOf("master");
    hotfixIndex = optionValues.indexOf("hotfix");
    supportIndex = optionValues.indexOf("support");
  }

  public BranchOrderComparator(@NotNull RowSizes delegate, @NotNull GitFlowSettings filter) {
    super(delegate);
    this.filter = filter;
  }

  /**
   * Expects a CommitEntry. Each ref counts only for the first category it matches, checked as
   * develop, feature, release, master, hotfix, support, and refs that match none are skipped. With
   * the default order, a row with a feature and a master ref gives min(1, 3) = 1. No refs, or no
   * categorized ref, gives null.
   */
  @Override
  @Nullable
  public Integer getFirstSize(Object commitEntry) {
    List<BranchRef2> allRefs = ((CommitEntry) commitEntry).getItems();
    if (allRefs.isEmpty()) {
      return null;
    }
    int minValue = Integer.MAX_VALUE;
    for (BranchRef2 ref : allRefs) {
      if (filter.isDevelopBranch(ref, true)) {
        minValue = Math.min(developIndex, minValue);
        continue;
      }
      if (filter.isFeatureBranch(ref)) {
        minValue = Math.min(featureIndex, minValue);
        continue;
      }
      if (filter.isReleaseBranch(ref)) {
        minValue = Math.min(releaseIndex, minValue);
        continue;
      }
      if (filter.isMasterBranch(ref, true)) {
        minValue = Math.min(masterIndex, minValue);
        continue;
      }
      if (filter.isHotfixBranch(ref)) {
        minValue = Math.min(hotfixIndex, minValue);
        continue;
      }
      if (filter.isSupportBranch(ref)) {
        minValue = Math.min(supportIndex, minValue);
      }
    }
    return (minValue != Integer.MAX_VALUE) ? minValue : null;
  }

  @Override
  @Nullable
  public Integer getSecondSize(Object node) {
    return null;
  }
}
