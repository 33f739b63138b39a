package norterex;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * A smart link identifying a commit in a repository.
 */
public final class SmartLink
{
	/**
	 * Read once at class initialization; every built link starts with it, and parse accepts it as
	 * a prefix.
	 */
	public static final String baseUrl = new SmartLinkConfig().getValue();

	/**
	 * Lowercase only, matching toHex output, so a private link's hash must be exactly 40 lowercase
	 * hex digits.
	 */
	private static final Pattern sha1Pattern = Pattern.compile("[0-9a-f]{40}");

	/**
	 * The commit this link points to.
	 */
	@NotNull
	private final CommitId repository;

	/**
	 * The remote URL of the repository, if known.
	 */
	@Nullable
	private final RepoUrl remoteUrl;

	/**
	 * The hash of the repository. If a {@link #remoteUrl} is set, this is the hash of that URL.
	 */
	@Nullable
	private final String remoteHash;

	/**
	 * The commit message to append to the link, if any.
	 */
	@Nullable
	private final String message;

	/**
	 * Whether to include the {@link #remoteUrl} in the link.
	 */
	private final boolean includeUrl;

	/**
	 * Whether to include the {@link #message} in the link.
	 */
	private final boolean includeMessage;

	/**
	 * Whether the primary repository is missing a remote -- SmartLinks are not possible in that case.
	 */
	private final boolean noRemote;

	/**
	 * Without a primary remote that has a URL or fallback URL, the result is the no-remote form,
	 * and the message and options are ignored.
	 */
	@NotNull
	public static SmartLink create(@NotNull CommitId repository, @NotNull Remotes remotes, @Nullable String message, LinkOptions linkOptions) {
		RepoUrl remoteUrl = primaryRemote(remotes);
		if (remoteUrl == null) {
			return new SmartLink(repository);
		}

		return new SmartLink(repository, remoteUrl, hashRemote(remoteUrl), message, linkOptions.includeUrl, linkOptions.includeMessage);
	}

	/**
	 * Returns null for blank text, an unknown prefix or any shape parseV1 rejects.
	 */
	@Nullable
	public static SmartLink parse(@Nullable String link) {
		link = Strings.trimToNull(link);
		if (link == null) {
			return null;
		}

		if (link.startsWith("norterex://open/")) {
			return parseV1(link.substring("norterex://open/".length()));
		} else if (link.startsWith(baseUrl)) {
			return parseV1(link.substring(baseUrl.length()));
		}

		return null;
	}

	/**
	 * Hashes a repository URL using the algorithm used in SmartLinks (lowercase hex SHA-1).
	 *
	 * @param remoteUrl The URL to hash.
	 * @return The hash.
	 */
	@NotNull
	public static String hashRemote(@NotNull RepoUrl remoteUrl) {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			throw new BootstrapException(e);
		}

		// The host is upper-cased before normalizing, so hosts that differ only in letter case
		// give the same hash.
		String host = remoteUrl.getHost(true);
		if (host != null) {
			host = RepoUrl.normalize(host.toUpperCase(Locale.ROOT));
		}

		String path = RepoUrl.normalize(remoteUrl.getPath(true));
		// The slash is stripped before .git, so /team/app.git/, /team/app.git and /team/app all
		// become /team/app and hash alike.
		if (path.endsWith("/")) {
			path = path.substring(0, path.length() - "/".length());
		}

		if (path.endsWith(".git")) {
			path = path.substring(0, path.length() - ".git".length());
		}

		// Host and path are joined with no separator and hashed as UTF-8 bytes.
		String urlSource = host + path;
		return toHex(digest.digest(urlSource.getBytes(UTF_8)));
	}

	/**
	 * Keeps getAll order and drops duplicates, so two remotes for the same repository give one
	 * hash; remotes with no URL at all are skipped.
	 */
	@NotNull
	public static Set remoteHashes(@NotNull Remotes remotes) {
		Set hashes = new LinkedHashSet<>();
		for (Remote remote : remotes.getAll()) {
			String hash = hashOfRemote(remote);
			if (hash != null) {
				hashes.add(hash);
			}
		}

		return hashes;
	}

	/**
	 * Returns the first remote, in getAll order, whose hash equals the given one, or null.
	 */
	@Nullable
	public static Remote findRemote(@NotNull Remotes remotes, @NotNull String hash) {
		for (Remote remote : remotes.getAll()) {
			if (hash.equals(hashOfRemote(remote))) {
				return remote;
			}
		}

		return null;
	}

	@Contract("null -> false")
	public static boolean hasRemotes(@Nullable Remotes remotes) {
		return remotes != null && !remotes.getAll().isEmpty();
	}

	/**
	 * Form used for parsed links: no message, and both include flags true, so buildLink writes the
	 * URL whenever one is known.
	 */
	private SmartLink(
			@NotNull CommitId repository,
			@Nullable RepoUrl remoteUrl,
			@Nullable String remoteHash) {
		this(repository, remoteUrl, remoteHash, null, true, true);
	}

	private SmartLink(
			@NotNull CommitId repository,
			@Nullable RepoUrl remoteUrl,
			@Nullable String remoteHash,
			@Nullable String message,
			boolean includeUrl,
			boolean includeMessage) {
		this.repository = repository;
		this.remoteUrl = remoteUrl;
		this.remoteHash = remoteHash;
		this.message = message;
		this.includeUrl = includeUrl;
		this.includeMessage = includeMessage;
		this.noRemote = false;
	}

	private SmartLink(@NotNull CommitId repository) {
		this.repository = repository;
		this.remoteUrl = null;
		this.remoteHash = null;
		this.message = null;
		this.includeUrl = true;
		this.includeMessage = true;
		this.noRemote = true;
	}

	@NotNull
	public CommitId getCommit() {
		return repository;
	}

	@Nullable
	public RepoUrl getRemoteUrl() {
		return remoteUrl;
	}

	@Nullable
	public String getRemoteHash() {
		return remoteHash;
	}

	@NotNull
	public String buildLink() {
		if (noRemote) {
			return "Could not generate SmartLink - no remote found";
		}

		// && binds tighter than ||, so the link is private when the URL is excluded or when only a
		// hash is known, as in a parsed private link. If it is private but no hash is known,
		// neither segment is written and only the commit follows v1/.
		boolean isPrivate = !includeUrl || remoteUrl == null && remoteHash != null;
		String encodedMessage;
		if (!includeMessage) {
			encodedMessage = null;
		} else {
			encodedMessage = message;
		}

		// <base>v1/[private/<url-hash>/ | <url>/]<commit>[/<message>]
		StringBuilder result = new StringBuilder(baseUrl).append("v1/");
		if (isPrivate && remoteHash != null) {
			result.append("private/").append(remoteHash).append('/');
		} else if (!isPrivate && remoteUrl != null) {
			// URLEncoder turns the URL's slashes into %2F, so the URL stays one segment, which
			// parseV1's slash counting relies on before it decodes it.
			result.append(URLEncoder.encode(remoteUrl.toString(), UTF_8));
			result.append('/');
		}

		result.append(repository.toHexString());
		// An empty message counts as none, so no trailing slash is written; parseV1 would reject
		// one.
		if (encodedMessage != null && !encodedMessage.isEmpty()) {
			result.append('/').append(URLEncoder.encode(encodedMessage, UTF_8));
		}

		return result.toString();
	}

	/**
	 * Accepts v1/&lt;commit&gt;[/&lt;message&gt;], v1/&lt;url&gt;/&lt;commit&gt;[/&lt;message&gt;]
	 * and v1/private/&lt;url-hash&gt;/&lt;commit&gt;[/&lt;message&gt;].
	 */
	@Nullable
	private static SmartLink parseV1(@NotNull String link) {
		if (!link.startsWith("v1/")) {
			return null;
		}

		String action = link.substring("v1/".length());
		CommitId repository;
		RepoUrl remoteUrl;
		String remoteHash;
		String commitHash;
		// For private/<hash>/abc/msg, thirdSlash follows the hash and fourthSlash follows abc. An
		// empty hash, an empty commit, a trailing slash or a fifth slash rejects the link.
		if (action.startsWith("private/")) {
			String succeedingPart = action.substring("private/".length());
			int thirdSlash = succeedingPart.indexOf('/');
			if (thirdSlash <= 0 || thirdSlash == succeedingPart.length() - 1) {
				return null;
			}

			int fourthSlash = succeedingPart.indexOf('/', thirdSlash + 1);
			if (fourthSlash == succeedingPart.length() - 1 || fourthSlash >= 0 && succeedingPart.indexOf('/', fourthSlash + 1) >= 0) {
				return null;
			}

			remoteUrl = null;
			remoteHash = succeedingPart.substring(0, thirdSlash);
			if (!isSha1(remoteHash)) {
				return null;
			}

			// A message segment is checked only for shape and is not kept.
			commitHash = succeedingPart.substring(thirdSlash + 1, fourthSlash >= 0 ? fourthSlash : succeedingPart.length());
		} else {
			int secondSlash = action.indexOf('/');
			if (secondSlash < 0) {
				remoteUrl = null;
				remoteHash = null;
				commitHash = action;
			} else {
				int thirdSlash = action.indexOf('/', secondSlash + 1);
				// Rejects a trailing slash after the first segment and any text with more than two
				// slashes.
				if (secondSlash == action.length() - 1 || thirdSlash >= 0 && action.indexOf('/', thirdSlash + 1) >= 0) {
					return null;
				}

				String firstSegment = action.substring(0, secondSlash);
				// If the first segment parses as a commit and nothing follows the second one, the
				// text is read as <commit>/<message> and the message is dropped.
				repository = findRepository(firstSegment);
				if (repository != null && thirdSlash < 0) {
					return new SmartLink(repository, null, null);
				}

				// From here on, the form must be <url>/<commit>[/<message>] with a non-empty URL
				// and a non-empty commit.
				if (secondSlash == 0 || secondSlash == action.length() - 1 || thirdSlash >= 0 && thirdSlash == secondSlash + 1) {
					return null;
				}

				String secondSegment = action.substring(secondSlash + 1, thirdSlash >= 0 ? thirdSlash : action.length());
				if (secondSegment.isEmpty()) {
					return null;
				}

				// An illegal percent escape or a URL that does not parse raises
				// IllegalArgumentException, which makes the link invalid.
				try {
					remoteUrl = RepoUrl.parse(URLDecoder.decode(firstSegment, UTF_8));
				} catch (IllegalArgumentException e) {
					return null;
				}

				remoteHash = hashRemote(remoteUrl);
				commitHash = secondSegment;
			}
		}

		if (commitHash.isEmpty()) {
			return null;
		}

		// The commit text must be recognized by CommitLabels and then parsed; otherwise the whole
		// link is rejected.
		repository = findRepository(commitHash);
		return repository != null ? new SmartLink(repository, remoteUrl, remoteHash) : null;
	}

	@Nullable
	private static CommitId findRepository(@NotNull String hash) {
		CommitLabels labels = CommitLabels.forHash(hash);
		// Null when no CommitLabels matches the text; otherwise whatever parseId returns for it.
		return labels != null ? labels.parseId(hash) : null;
	}

	private static boolean isSha1(@NotNull String hash) {
		return sha1Pattern.matcher(hash).matches();
	}

	@Nullable
	private static String hashOfRemote(@NotNull Remote remote) {
		RepoUrl remoteUrl = remoteOf(remote);
		return remoteUrl != null ? hashRemote(remoteUrl) : null;
	}

	@Nullable
	private static RepoUrl primaryRemote(@NotNull Remotes remotes) {
		Remote primary = remotes.getPrimary();
		return primary != null ? remoteOf(primary) : null;
	}

	@Nullable
	private static RepoUrl remoteOf(@NotNull Remote remote) {
		RepoUrl remoteUrl = remote.getUrl();
		// Null only when the remote has neither its own URL nor a fallback URL.
		return remoteUrl != null ? remoteUrl : remote.getFallbackUrl();
	}

	@NotNull
	private static String toHex(@NotNull byte[] bytes) {
		StringBuilder result = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// The byte is sign-extended to int, but & 0x0F keeps one nibble. Byte 0xA7 (-89) gives
			// 0xA, then 0x7, so "a7". forDigit emits lowercase.
			result.append(Character.forDigit(b >>> 4 & 0x0F, 16));
			result.append(Character.forDigit(b & 0x0F, 16));
		}

		return result.toString();
	}
}
