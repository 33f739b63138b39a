package norterex;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * What the commit annotator reads of a repository: its AI configuration, the values of its notes refs and the newest
 * commits of HEAD, which the background annotation looks at.
 */
final class AnnotationState implements RewordState {
    // how many of HEAD's newest commits the background annotation looks at
    private static final int RECENT_COMMITS = 32;

    @NotNull
    private final ConversationRef root;
    @NotNull
    private final AiConfigEntry config;
    @NotNull
    private final RevisionAccess repository;
    @NotNull
    private final HeadRefs headRefs;
    @NotNull
    private final Set<Object> items;

    private AnnotationState(@NotNull ConversationRef root, @NotNull AiConfigEntry config, @NotNull RevisionAccess repository,
                            @NotNull HeadRefs headRefs, @NotNull Set<Object> items) {
        this.root = root;
        this.config = config;
        this.repository = repository;
        this.headRefs = headRefs;
        this.items = items;
    }

    /** Reads the state of the repository; off the UI thread. */
    @NotNull
    static AnnotationState read(@NotNull ConversationRef root, @NotNull ExecutionContext context, @NotNull CancelToken token) throws RepositoryException {
        AiConfigEntry config = AiConfigEntry.read(Repository.openAt(root.getPath(), root.getContext()), root.getContext());
        if (config.getEntries().isEmpty()) {
            // no commit annotation: nothing of the repository is looked at
            return new AnnotationState(root, config, new RevisionAccess(context, root), new HeadRefs(Map.of()), Set.of());
        }
        try (Repository7 repo = context.openRepository(root)) {
            CommitLabels ids = repo.getConfig().getRepository().getRefParser();
            Map<String, String> refs = new HashMap<>();
            for (String line : repo.run(CommandOutput.NULL, token, "for-each-ref", "--format=%(refname) %(objectname)", "refs/notes/").lines().toList()) {
                int space = line.indexOf(' ');
                if (space > 0) {
                    refs.put(line.substring(0, space), line.substring(space + 1).strip());
                }
            }
            Set<Object> items = new LinkedHashSet<>();
            String recent;
            try {
                recent = repo.run(CommandOutput.NULL, token, "rev-list", "--max-count=" + RECENT_COMMITS, "HEAD");
            } catch (RepositoryException e) {
                recent = ""; // no commit yet
            }
            for (String line : recent.lines().filter(line -> !line.isBlank()).toList()) {
                items.add(ids.parseId(line.strip()));
            }
            return new AnnotationState(root, config, new RevisionAccess(context, root), new HeadRefs(refs), items);
        }
    }

    @Override
    @NotNull
    public ConversationRef root() {
        return root;
    }

    @NotNull
    public AiConfigEntry getConfig() {
        return config;
    }

    @NotNull
    public RevisionAccess getRepository() {
        return repository;
    }

    @NotNull
    public Set getItems() {
        return items;
    }

    @NotNull
    public HeadRefs getHeadRefs() {
        return headRefs;
    }
}
