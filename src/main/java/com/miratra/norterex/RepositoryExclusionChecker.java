/*
 * Decides, for directories under one monitored root, whether file monitoring should skip them,
 * using repository state prepared by FileMonitorExclusions. A directory is first made relative to
 * the repository root, and explicit exclusion paths are matched before anything else. The
 * repository admin path is never excluded, and remaining directories are checked against the Git
 * ignore rules. A lookup failure counts as not excluded. The first ignore-based exclusion among
 * all checkers sharing an owner shows one notification.
 */
package com.miratra.norterex;

import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import norterex.CgRepository;
import norterex.DirectoryExclusion;
import norterex.IgnoreNode;
import norterex.Severity;
import norterex.RelativePath;
import norterex.RelativePaths;

class RepositoryExclusionChecker implements DirectoryExclusion {
	private final Path root;
	/**
	 * Holds RelativePath elements relative to repositoryRoot; the loop in isDirectoryExcluded
	 * casts each one.
	 */
	@NotNull
	private final Set exclusionPaths;

	/**
	 * Its monitor guards the exclusionNotified flag shared by every checker of this owner.
	 */
	final FileMonitorExclusions owner;

	/**
	 * Null, if there is no repository in the checked file monitor directory (or its parents)
	 */
	private final Path repositoryRoot;

	/**
	 * Null, if there is no repository in the checked file monitor directory (or its parents)
	 */
	private final IgnoreNode ignoreNode;

	protected RepositoryExclusionChecker(
		FileMonitorExclusions owner,
		@NotNull Path root,
		@Nullable Path repositoryRoot,
		@Nullable IgnoreNode ignoreNode,
		@NotNull Set exclusionPaths) {
		this.owner = owner;
		this.root = root;
		this.repositoryRoot = repositoryRoot;
		this.ignoreNode = ignoreNode;
		this.exclusionPaths = exclusionPaths;
	}

	@Override
	public boolean isDirectoryExcluded(Path directoryAbs) {
		FileMonitorExclusions.exclusionLog.debug(() -> "isDirectoryExcluded " + directoryAbs);

		// Either field being null means no usable repository was found, so nothing is excluded.
		if (repositoryRoot == null || ignoreNode == null) {
			FileMonitorExclusions.exclusionLog.debug("... repositoryRoot == null || ignoreNode == null");
			return false;
		}

		RelativePath pathAbs;
		// An invalid path is logged together with the repository root and treated as not excluded.
		try {
			pathAbs = RelativePaths.relativize(repositoryRoot, directoryAbs);
		} catch (InvalidPathException e) {
			FileMonitorExclusions.exclusionLog.warn(repositoryRoot + ": " + e.getMessage());
			return false;
		}

		// A null relative path is treated as not excluded.
		if (pathAbs == null) {
			FileMonitorExclusions.exclusionLog.debug("... pathAbs == null");
			return false;
		}

		// Explicit exclusions are tested before the admin and ignore checks and return true
		// without any notification.
		for (Object exclusionPath : exclusionPaths) {
			RelativePath orRepoPathRootRelative = (RelativePath) exclusionPath;
			if (orRepoPathRootRelative.isParentOfOrEqual(pathAbs)) {
				return true;
			}
		}

		FileMonitorExclusions.exclusionLog.debug(() -> "... " + pathAbs);

		// Directories under the repository admin path stay monitored regardless of the ignore
		// rules.
		if (CgRepository.ADMIN.isParentOfOrEqual(pathAbs)) {
			FileMonitorExclusions.exclusionLog.debug("... CgRepository.ADMIN.isParentOfOrEqual");
			return false;
		}

		boolean ignored;
		// An IOException from either ignore lookup is logged and counts as not excluded.
		try {
			if (!directoryAbs.equals(root)) {
				ignored = ignoreNode.isIgnored(pathAbs, true);
			} else {
				/* The monitored root itself uses a different ignore lookup. */
				ignored = ignoreNode.isIgnoredItself(pathAbs, true);
			}
		} catch (IOException e) {
			FileMonitorExclusions.exclusionLog.error(e.getMessage());
			return false;
		}
		if (!ignored) {
			FileMonitorExclusions.exclusionLog.debug("... !ignored");
			return false;
		}

		/* Notify only once for all folders, to avoid notification spam */
		synchronized (owner) {
			// Testing and setting the flag inside one synchronized block means concurrent checkers
			// of the same owner show at most one notification.
			if (!owner.exclusionNotified) {
				owner.exclusionNotified = true;
				new ExclusionNotification(
					this,
					"fileMonitorDirectoriesExcluded",
					"fileMonitor.directoriesExcluded",
					null,
					"Ignored directories are not monitored",
					Severity.INFO,
					null,
					true,
					owner.settings,
					pathAbs,
					directoryAbs).show();
			}
		}

		// Ignored directories are excluded whether or not this call showed the notification.
		return true;
	}
}
