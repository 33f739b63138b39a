/*
 * Builds per-root directory exclusion checkers from the Git repository that encloses a monitored
 * directory, and recognises Git ignore configuration files. getDirectoryExclusion finds the
 * working tree and loads its ignore rules. It also turns supplier-provided absolute paths into
 * repository-relative ones, then hands all of it to a RepositoryExclusionChecker. That checker
 * keeps a reference back to this object for the shared one-time notification flag. When the
 * feature flag is off, no checker is built.
 */
package com.miratra.norterex;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;

import norterex.CgRepository;
import norterex.DirectoryExclusion;
import norterex.ExcludeRules;
import norterex.Environment;
import norterex.GitContext;
import norterex.GitContexts;
import norterex.GitException;
import norterex.IgnoreConfig;
import norterex.IgnoreNode;
import norterex.Logger;
import norterex.LoggerFactory;
import norterex.ObjectFactory;
import norterex.RelativePath;
import norterex.RelativePaths;
import norterex.RepositoryLayout;
import norterex.Notifier;

class FileMonitorExclusions implements ExcludeRules {
	/**
	 * Evaluated once during class initialisation, so later changes to the feature's state are not
	 * seen by either public method.
	 */
	private static final boolean ENABLED = new ExclusionFeature().isEnabled();
	static final Logger exclusionLog = LoggerFactory.getLogger("sc.file.monitor.directoryExclusion");

	final Notifier settings;
	private final ObjectFactory repositorySupplier;
	/**
	 * Given the work tree directory, returns a Set of absolute Path values; the raw Function type
	 * makes the cast in getDirectoryExclusion unchecked, so a wrong element type fails only during
	 * iteration.
	 */
	private final Function pathSetSupplier;

	/**
	 * Only notify once, to avoid notification spam.
	 */
	boolean exclusionNotified;

	public FileMonitorExclusions(
		Notifier settings,
		ObjectFactory repositorySupplier,
		Function pathSetSupplier) {
		this.settings = settings;
		this.repositorySupplier = repositorySupplier;
		this.pathSetSupplier = pathSetSupplier;
	}

	@Override
	public DirectoryExclusion getDirectoryExclusion(Path rootDirectory) {
		exclusionLog.debug("createExclusionChecker");
		if (!ENABLED) {
			exclusionLog.debug("... disabled");
			return NONE;
		}

		Path repositoryRoot;
		IgnoreNode ignoreNode;
		Set exclusionPaths;

		// The Path produced by the repository supplier seeds the Git context used for both the
		// working tree lookup and config loading.
		GitContexts context = GitContexts.contextFor((Path) repositorySupplier.createObject());
		repositoryRoot = CgRepository.findWorkingTree(rootDirectory, context);
		// When no working tree is found, a checker is still returned, but its null repository data
		// makes it exclude nothing.
		if (repositoryRoot != null) {
			try {
				// The discovered layout supplies the admin directory passed to IgnoreNode and the
				// work tree handed to the path supplier.
				RepositoryLayout layout = RepositoryLayout.discover(repositoryRoot, context.getFileSystem().getBaseDir(), true);
				Path gitDir = layout.getAdminDir();
				Path excludedPathsRoot = layout.getWorkTree();

				IgnoreNode ignoreNodeRepository =
					IgnoreNode.create(repositoryRoot, gitDir, IgnoreConfig.create(repositoryRoot, CgRepository.openWorkingConfig(repositoryRoot, context), context), Environment.current());
				// Registers the repository root as the starting point for ignore lookups.
				ignoreNodeRepository.addRoot(RelativePath.ROOT, true);
				ignoreNode = ignoreNodeRepository;

				Set orRepoPathsRootRelative = new HashSet();
				Set<Path> orRepoPathsRootAbsolute = (Set<Path>) pathSetSupplier.apply(excludedPathsRoot);
				// Entries for which relativize returns null are dropped, so the checker never
				// iterates a null element.
				for (Path fileOrRepoPathRootAbsolute : orRepoPathsRootAbsolute) {
					RelativePath fileOrRepoPathRootRelative = RelativePaths.relativize(repositoryRoot, fileOrRepoPathRootAbsolute);
					if (fileOrRepoPathRootRelative != null) {
						orRepoPathsRootRelative.add(fileOrRepoPathRootRelative);
					}
				}

				exclusionPaths = orRepoPathsRootRelative;
			} catch (GitException | IOException e) {
				exclusionLog.error(e.getMessage());

				// On failure all three values are reset together, so the checker takes its
				// no-repository branch instead of using half-built state.
				repositoryRoot = null;
				ignoreNode = null;
				exclusionPaths = Set.of();
			}
		} else {
			exclusionLog.debug("... repositoryRoot == null");
			ignoreNode = null;
			exclusionPaths = Set.of();
		}

		return new RepositoryExclusionChecker(this, rootDirectory, repositoryRoot, ignoreNode, exclusionPaths);
	}

	/**
	 * Returns true only while the feature is enabled and the path's trailing name elements equal
	 * .gitignore or .git/info/exclude; Path.endsWith compares whole elements, so a file named
	 * my.gitignore does not match.
	 */
	@Override
	public boolean isExcluded(Path directory) {
		exclusionLog.debug("isConfigFile");
		if (!ENABLED) {
			exclusionLog.debug("... adminDirectory == null");
			return false;
		}

		boolean matching =
			directory.endsWith(".gitignore") || directory.endsWith(".git/info/exclude");
		if (!matching) {
			exclusionLog.debug("... !matching");
			return false;
		}

		exclusionLog.debug("... matching");
		return matching;
	}
}
