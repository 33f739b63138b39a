package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Holds the repository of a working tree and hands it out once it is valid.
 */
abstract class RepositoryHolder {
    static final Logger LOG = LoggerFactory.getLogger("norterex.core.cat");

    @NotNull private final Config2 config;

    RepositoryHolder(@NotNull Config2 config) {
        this.config = config;
    }

    @NotNull
    public Config2 getConfig() throws ConfigurationException {
        config.checkValid();
        return config;
    }

    /** The object id format of the repository. */
    @NotNull
    CommitLabels getIdFactory() {
        return config.getLayout();
    }
}
