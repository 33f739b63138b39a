package norterex;

import org.jetbrains.annotations.Nullable;

/** What a path or link given at start or by another start names: a repository, a URL to clone, or a SmartLink. */
final class ParsedLink {
    @Nullable private final Repository5 repository;
    @Nullable private final String cloneUrl;
    @Nullable private final SmartLink smartLink;

    ParsedLink(@Nullable Repository5 repository, @Nullable String cloneUrl, @Nullable SmartLink smartLink) {
        this.repository = repository;
        this.cloneUrl = cloneUrl;
        this.smartLink = smartLink;
    }

    @Nullable
    Repository5 getRepository() {
        return repository;
    }

    @Nullable
    String getCloneUrl() {
        return cloneUrl;
    }

    @Nullable
    SmartLink getSmartLink() {
        return smartLink;
    }
}
