/*
 * Renders a commit's ref lists into a rich-text sink, each list under a label in the auxiliary
 * dark foreground color. renderRefDetails chooses the sets and their order, and appendByFlag and
 * appendExcluding filter them. appendList then writes each entry through the supplied consumer and
 * joins the entries with new lines or with commas that wrap. In tag and branch lists each entry is
 * followed by its ahead/behind counts against related refs.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;
import com.miratra.q.core.prop.PropDescBase;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RefDetailsView {
	private static final BooleanProp NEW_LINE_SEPARATOR_PROP = new NewLineRefSeparatorOption();
	private static final BooleanProp SEPARATE_BRANCH_LISTS_PROP = new SeparateBranchListsOption();
	private static final BooleanProp SEPARATE_TAG_LISTS_PROP = new SeparateTagListsOption();
	/**
	 * Column span after which a comma list breaks; the setting bounds it to 100..10000.
	 */
	private static final PropDescBase WRAP_LENGTH_PROP = new WrapLineLengthOption();
	private static final ColorKey FOREGROUND_DARK = new ColorKey("table.auxiliary.foregroundDark");

	public static void renderRefDetails(@NotNull CommitEntry entry, @NotNull LogBranchState state, @Nullable GitFlowSettings gitFlowSettings, @NotNull RichTextSink sink, @NotNull Consumer onRefClicked) {
		// Writes a ref through the caller's consumer, then its ahead/behind suffix; shared by the
		// tag and branch lists below.
		Consumer<BranchRef2> refClicked = (ref) -> {
			onRefClicked.accept(ref);
			appendAheadBehind(ref, state, sink);
		};
		Set<BranchRef2> allRefs = state.getExcludedRefs();
		// The excluded set comes first: non-tags with suffixes after synced counterparts are
		// dropped, then tags without suffixes.
		appendByFlag("branches", withoutSynced(allRefs, state), false, sink, (Consumer<BranchRef2>) (ref) -> {
			onRefClicked.accept(ref);
			appendAheadBehind(ref, state, sink);
		});
		appendByFlag("tags", allRefs, true, sink, (Consumer<BranchRef2>) (ref) -> onRefClicked.accept(ref));
		TagState tagState = entry.getTagState();
		Set<BranchRef2> commitRefs = Joiner.union(new Collection[]{state.getCommits(), state.getRefs()});
		Set<BranchRef2> sameStateTags = tagState != null ? TagState.getSameStateTags(tagState) : Collections.emptySet();
		// If every commit-or-ref entry is already a same-state tag, the closest list stays empty
		// so no tag shows twice; without tag state, all of them count as closest.
		Set<BranchRef2> closestTags = tagState != null && sameStateTags.containsAll(commitRefs) ? Collections.emptySet() : commitRefs;
		if (SEPARATE_TAG_LISTS_PROP.getBoolean()) {
			// Refs in the excluded set were already listed above and are filtered out here.
			appendExcluding("same state tags", sink, sameStateTags, allRefs, refClicked);
			appendExcluding("closest tags", sink, closestTags, allRefs, refClicked);
		} else {
			appendExcluding("tags (same state or closest)", sink, Joiner.union(new Collection[]{sameStateTags, closestTags}), allRefs, refClicked);
		}

		Set<BranchRef2> onBranches = withoutSynced(state.getCandidateRefs(), state);
		Set<BranchRef2> mergedToBranches = withoutSynced(state.getOtherRefs(), state);
		// The order is non-agent/ branches first, then local before remote, then git-flow rank,
		// then the shared tie-breaker. With git-flow settings, local develop (0,0,1) sorts before
		// remote main (0,1,0) even though main's rank is lower.
		Comparator<BranchRef2> branchListOrder = Comparator.comparingInt((BranchRef2 ref) -> ref.isBranch() && ref.getName().startsWith("agent/") ? 1 : 0)
			.thenComparingInt((ref) -> ref.isLocalBranch() ? 0 : 1)
			.thenComparingInt((ref) -> rankRef(ref, gitFlowSettings))
			.thenComparing(RefComparators.BRANCH_TIE_BREAKER);
		if (SEPARATE_BRANCH_LISTS_PROP.getBoolean()) {
			appendList("on branches", onBranches, branchListOrder, sink, refClicked);
			appendList("merged to branches", mergedToBranches, branchListOrder, sink, refClicked);
		} else {
			appendList("branches (on or merged to)", Joiner.union(new Collection[]{onBranches, mergedToBranches}), branchListOrder, sink, refClicked);
		}
	}

	// Drops the counterparts that are neither ahead nor behind of a ref in the set.
	private static Set withoutSynced(Set allRefs, LogBranchState state) {
		// Works on a copy so that removals don't disturb the loop, and removing a ref that isn't
		// in the set does nothing.
		Set<BranchRef2> result = new HashSet(allRefs);

		for(BranchRef2 ref : (Set<BranchRef2>) allRefs) {
			for(BranchDelta details : state.getRefDetails(ref)) {
				if (details.getAheadCount() == 0 && details.getBehindCount() == 0) {
					result.remove(details.getRef());
				}
			}
		}

		return result;
	}

	private static void appendAheadBehind(BranchRef2 ref, LogBranchState state, RichTextSink sink) {
		List<BranchDelta> items = state.getRefDetails(ref);
		if (!items.isEmpty()) {
			sink.appendText(" (");

			Iterator<BranchDelta> iterator = items.iterator();
			while (iterator.hasNext()) {
				BranchDelta details = iterator.next();
				BranchRef2 otherRef = details.getRef();
				// A related ref with the same name is shown by its remote's name, which must be
				// present; other refs use their display name.
				sink.appendColored(otherRef.getName().equals(ref.getName()) ? Check.notNull(otherRef.getRemoteInfo()).getName() : otherRef.getDisplayName(), RefStyles.getStyle(otherRef));
				// A counterpart that is level with the ref gets its name only, without counts.
				if (details.getAheadCount() > 0 || details.getBehindCount() > 0) {
					sink.appendText(" ");
					if (details.getAheadCount() > 0) {
						sink.appendText(CountFormatter.formatAhead(details.getAheadCount()));
					}

					if (details.getBehindCount() > 0) {
						sink.appendText(CountFormatter.formatBehind(details.getBehindCount()));
					}
				}

				if (iterator.hasNext()) {
					sink.appendText(", ");
				}
			}

			sink.appendText(")");
		}
	}

	/**
	 * Lower ranks sort first. Master is 0, develop 1, release 2, hotfix 3, feature 4 and support
	 * 5, and non-branches or refs with no git-flow settings get 6.
	 */
	private static int rankRef(BranchRef2 ref, @Nullable GitFlowSettings gitFlowSettings) {
		if (gitFlowSettings != null && ref.isBranch()) {
			if (gitFlowSettings.isMasterBranch(ref, true)) {
				return 0;
			}

			if (gitFlowSettings.isDevelopBranch(ref, true)) {
				return 1;
			}

			if (gitFlowSettings.isReleaseBranch(ref)) {
				return 2;
			}

			if (gitFlowSettings.isHotfixBranch(ref)) {
				return 3;
			}

			if (gitFlowSettings.isFeatureBranch(ref)) {
				return 4;
			}

			if (gitFlowSettings.isSupportBranch(ref)) {
				return 5;
			}
		}

		return 6;
	}

	private static void appendExcluding(@NotNull String label, @NotNull RichTextSink sink, @NotNull Set items, @NotNull Set excludedItems, @NotNull Consumer onRefClicked) {
		appendList(label, items.stream().filter((ref) -> !excludedItems.contains(ref)).toList(), RefComparators.LIST_ORDER, sink, onRefClicked);
	}

	private static void appendByFlag(String label, @NotNull Set items, boolean match, @NotNull RichTextSink sink, @NotNull Consumer onRefClicked) {
		// Keeps tags when match is true and non-tags when it is false.
		appendList(label, items.stream().filter((ref) -> ((BranchRef2)ref).isTag() == match).toList(), RefComparators.LIST_ORDER, sink, onRefClicked);
	}

	// Writes the label and the sorted refs, separated by new lines or by commas wrapped after the configured line length.
	private static void appendList(String label, Collection allItems, Comparator order, RichTextSink sink, Consumer onRefClicked) {
		// An empty collection writes nothing, not even the label.
		if (!allItems.isEmpty()) {
			List<BranchRef2> items = Joiner.sortedList(allItems, order);
			sink.appendColored(label, FOREGROUND_DARK);
			boolean useNewLines = NEW_LINE_SEPARATOR_PROP.getBoolean();
			if (useNewLines) {
				sink.ensureNewlines(1);
			} else {
				sink.appendText(" ");
			}

			int wrapLength = WRAP_LENGTH_PROP.getInt();
			// Column spans are measured from where the first entry starts, and again from the
			// start of each wrapped line.
			int referenceColumn = sink.getColumn();
			Iterator<BranchRef2> iterator = items.iterator();

			while(true) {
				while(iterator.hasNext()) {
					onRefClicked.accept(iterator.next());
					if (!iterator.hasNext()) {
						break;
					}

					if (useNewLines) {
						sink.ensureNewlines(1);
					} else {
						int currentColumn = sink.getColumn();
						// With a wrap length of 200 and entries starting at column 12, reaching
						// column 212 ends the line with a comma and starts the next entry on a new
						// line.
						if (currentColumn - referenceColumn >= wrapLength) {
							sink.appendText(",");
							sink.ensureNewlines(1);
							referenceColumn = sink.getColumn();
						} else {
							sink.appendText(", ");
						}
					}
				}

				// Closes the list with a line break so the next label starts on a fresh line.
				sink.ensureNewlines(1);
				return;
			}
		}
	}
}
