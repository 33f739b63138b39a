package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The git attributes that the text handling of a working tree file reads: encoding, text, eol, diff driver and LFS. */
final class GitAttributes {
    @NotNull
    private final FilterResolver resolver;

    private GitAttributes(@NotNull FilterResolver resolver) {
        this.resolver = resolver;
    }

    /** The attributes of the working tree of the repository, for the path. */
    @NotNull
    static GitAttributes open(@NotNull RelativePath path, @NotNull Config2 repository) throws RepositoryException {
        return new GitAttributes(FilterResolver.resolve(path, repository));
    }

    @NotNull
    AttributeCollector getAttribute(@NotNull RelativePath path) throws IOException {
        return resolver.find(path);
    }

    /** The value of the "eol" attribute, or {@code null}. */
    @Nullable
    String getEol(@NotNull RelativePath path) {
        EolCollector collector = new EolCollector();
        resolver.collect(path, collector);
        return collector.getEolValue();
    }

    /** The LFS state the attributes give the path: lockable, routed through LFS, or none. */
    @Nullable
    NodeState getStatus(@NotNull RelativePath path) {
        LfsCollector collector = new LfsCollector();
        resolver.collect(path, collector);
        return collector.lockable ? NodeState.lockable : collector.lfs ? NodeState.expected : null;
    }

    /** The diff driver the "diff" attribute names, or {@code null}. */
    @Nullable
    String getTextconv(@NotNull RelativePath path) {
        String[] driver = new String[1];
        resolver.collect(path, new CollectorBase("diff") {
            @Override
            public boolean collect(@NotNull Attribute attribute, @Nullable RelativePath ignored) {
                AttributeValue value = attribute.value();
                driver[0] = value == null || value == AttributeValue.SET || value == AttributeValue.UNSET ? null : value.value();
                return false;
            }
        });
        return driver[0];
    }
}
