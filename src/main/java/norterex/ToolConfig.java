/*
 * Keeps the user's list of external tools in the "tools" section of tools.yml and supplies static
 * helpers to read and write such lists in other files. createDefaultTools builds a
 * platform-specific default list, probing the disk, the Windows registry and PATH for programs.
 * removeObsoleteTools merges in defaults that are not yet present and not in "manuallyDeletedIds",
 * then prunes outdated entries. updateTools replaces the list and records which ids the user
 * dropped, so that later merges skip them. Both mutating methods run inside configuration.batch
 * and persist through saveTools, which writes the in-memory list back to the section.
 */
package norterex;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.platform.win32.WinReg;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ToolConfig extends ConfigFileBase {
	private static final Logger LOG = LoggerFactory.getLogger("sc.tools");

	public static final SettingKey gitExecutable = Tool.GIT_SETTING;
	public static final SettingKey gitInstallation = Tool.GIT_DIR_SETTING;
	public static final SettingKey norteRexInstallation = Tool.INSTALLATION_SETTING;

	/**
	 * Evaluated once at class initialization, so later changes to the git installation setting do
	 * not affect this path; the backslash separator makes it a Windows path.
	 */
	private static final String gitBashPath = gitInstallation.getValue() + "\\git-bash.exe";
	private static final String gitBashCdArg = "--cd=" + Tool.DIR_SETTING.getValue();
	
	/**
	 * The section of the loaded configuration that saveTools writes back to; tools is the
	 * in-memory list read from it in the constructor.
	 */
	private final ConfigSection toolsStore;
	private final List tools;

	/**
	 * Used by removeObsoleteTools to resolve variables when comparing default commands with
	 * existing ones.
	 */
	private ToolScope scope = ToolScope.DEFAULT;

	/**
	 * The file is always "tools.yml" inside the given user configuration directory.
	 */
	public static ToolConfig load(@NotNull Path userConfigDir, ConfigFormat format, @NotNull Set markUnmodified) {
		return new ToolConfig(userConfigDir.resolve("tools.yml"), format, markUnmodified);
	}

	/** Reads a list of tools from the specified file. */
	@NotNull
	public static List readTools(@NotNull Path file) throws IOException {
		// A file without a "tools" section is rejected with an IOException instead of yielding an
		// empty list.
		ConfigSection section = ConfigSection.get(ConfigIO.readFile(file), "tools");
		if (section == null) throw new IOException("Unsupported file format.");
		return section.readList(Tool.READER);
	}

	/** Writes a list of tools to the specified file. */
	public static void writeTools(@NotNull List tools, @NotNull Path file) {
		// A fresh environment is used, so the written file holds only the "tools" section.
		AgentEnvironment ce = new AgentEnvironment();
		new ConfigSection(ce, "tools").writeList(tools, (tool, entry) -> ((Tool) tool).writeTo(entry));
		ConfigIO.writeFile(ce, file);
	}

	/**
	 * Creates the list of default tools - which may be added
	 * to the default profile if still absent.
	 */
	public static List createDefaultTools(@NotNull AppEnvironment app) {
		// Order matters: selectToolsExcluding inserts each missing default right after the tool
		// whose id precedes it in this list.
		List tools = new ArrayList<>();

		tools.add(Tool.createDefault());

		// The values of these settings are concatenated directly into the argument strings of the
		// tools below.
		String gitDir = Tool.DIR_SETTING.getValue();
		String norteRexDir = Tool.SMART_GIT_DIR_SETTING.getValue();
		String norteRexInstallation = ToolConfig.norteRexInstallation.getValue();

		// system dependent tools

		if (Platform.isWindows()) {
			// These Windows tools are added without checking that their programs exist; only
			// VSCode is probed.
			Tool tool = Tool.create("openInExplorer", "Open in Explorer", "explorer.exe", "/e, " + gitDir);
			tool.setEnabled(true).setFilter("*").setTarget(ToolTarget.DIR);
			tools.add(tool);

			tool = Tool.create("openInCmd", "Open in Terminal", "cmd.exe", "/c start pushd " + gitDir);
			tool.setEnabled(true).setFilter("*").setTarget(ToolTarget.DIR);
			tools.add(tool);

			tool = Tool.create("openInPowershell", "Open in Powershell", "cmd.exe", "/c start powershell.exe -noexit -command Set-Location -literalPath '" + gitDir + "'");
			tool.setEnabled(true).setFilter("*").setTarget(ToolTarget.DIR);
			tools.add(tool);

			// Git Bash stays open after running (auto-close off), and its working directory comes
			// from the --cd argument.
			tool = Tool.create("openGitShell", "Open in Git-Shell", gitBashPath, gitBashCdArg);
			tool.setAutoClose(false).setEnabled(true).setFilter("*").setTarget(ToolTarget.DIR);
			tools.add(tool);

			tool = Tool.create("revealInExplorer", "Reveal in Explorer", "explorer.exe", "/select, " + gitDir);
			tool.setEnabled(true).setFilter("*").setTarget(ToolTarget.BOTH);
			tools.add(tool);

			tool = Tool.create("editInNotepad", "Edit", "notepad.exe", gitDir);
			tool.setEnabled(true).setFilter("*").setTarget(ToolTarget.FILE);
			tools.add(tool);

			// check for VSCode installation in Windows registry
			Path vscode = findVsCodePath();
			if (vscode != null) {
				Tool t = Tool.create("vscode", "Open in VSCode", vscode.toString(), gitDir);
				t.setEnabled(true).setFilter("*").setTarget(ToolTarget.BOTH);
				tools.add(t);
			}
		}
		else if (Platform.isMac()) {
			Tool tool = Tool.create("revealInFinder", "Reveal in Finder", "/usr/bin/open", "--reveal " + gitDir);
			tool.setAutoClose(false).setEnabled(true).setFilter("*").setTarget(ToolTarget.BOTH);
			tools.add(tool);

			String shellScript = null;
			Path bundlePath = app.getBundlePath();
			if (bundlePath != null) {
				Path scriptPath = bundlePath.resolve("Contents/Resources/open-terminal.sh");
				if (Files.isRegularFile(scriptPath)) {
					// Example: with bundle /Applications/X.app and the script found inside it,
					// relativize gives "Contents/Resources/open-terminal.sh", so the program
					// becomes the installation setting value followed by
					// "/Contents/Resources/open-terminal.sh".
					shellScript = norteRexInstallation + "/" + bundlePath.relativize(scriptPath);
				}
			}

			if (shellScript != null) {
				tool = Tool.create("openInTerminalSh", "Open in Terminal", shellScript, gitDir);
				tool.setEnabled(true).setFilter("*").setTarget(ToolTarget.DIR);
				tools.add(tool);
			}
			else {
				// Fallback when the bundled script is missing: the system open command launches
				// Terminal by its bundle id.
				tool = Tool.create("openInTerminal", "Open in Terminal", "/usr/bin/open", "-b com.apple.Terminal " + gitDir);
				tool.setEnabled(true).setFilter("*").setTarget(ToolTarget.DIR);
				tools.add(tool);
			}

			tool = Tool.create("editInTextEditor", "Edit", "/usr/bin/open", "-t " + gitDir);
			tool.setEnabled(true).setFilter("*").setTarget(ToolTarget.FILE);
			tools.add(tool);

			String executable = "/Applications/Visual Studio Code.app/Contents/MacOS/Electron";
			// The cast fixes the lambda's type because addIfFileExists takes a raw Function.
			addIfFileExists(executable, (Function<String, Tool>) exe -> Tool.create("vscode", "Open in VSCode", exe, gitDir), ToolTarget.BOTH, tools);
		}
		else if (Platform.isLinux()) {
			// Each Linux tool is added only if its executable exists as a regular file, and
			// isObsolete later removes these ids if the program has gone.
			String executable = "/usr/bin/dolphin";
			addIfFileExists(executable, (Function<String, Tool>) exe -> Tool.create("revealInDolphin", "Reveal in Dolphin", exe, "--select -- " + norteRexDir), ToolTarget.BOTH, tools);

			executable = "/usr/bin/nemo";
			addIfFileExists(executable, (Function<String, Tool>) exe -> Tool.create("revealInNemo", "Reveal in Nemo", exe, norteRexDir), ToolTarget.BOTH, tools);

			executable = "/usr/bin/dde-file-manager";
			addIfFileExists(executable, (Function<String, Tool>) exe -> Tool.create("revealInDde", "Reveal in Deepin File Manager", exe, "--show-item " + norteRexDir), ToolTarget.BOTH, tools);

			executable = "/usr/bin/nautilus";
			addIfFileExists(executable, (Function<String, Tool>) exe -> Tool.create("revealInNautilus", "Reveal in Files (Nautilus)", exe, norteRexDir), ToolTarget.BOTH, tools);

			executable = "/usr/bin/pcmanfm-qt";
			addIfFileExists(executable, (Function<String, Tool>) exe -> Tool.create("revealInPcmanfmQt", "Reveal in PCManFM-Qt", exe, norteRexDir), ToolTarget.BOTH, tools);

			executable = "/usr/bin/pcmanfm";
			addIfFileExists(executable, (Function<String, Tool>) exe -> Tool.create("revealInPcmanfm", "Reveal in PCManFM", exe, norteRexDir), ToolTarget.BOTH, tools);

			// dbus-send is only used when gdbus is absent
			executable = "/usr/bin/gdbus";
			// The ${fileUri} placeholder is kept literally in the argument string; addIfFileExists
			// returns true only when gdbus was found and added.
			if (!addIfFileExists(executable, (Function<String, Tool>) exe -> Tool.create(
							"revealInGdbus",
							"Reveal in File Manager",
							exe,
							"call" +
								" --session" +
								" --dest org.freedesktop.FileManager1" +
								" --object-path /org/freedesktop/FileManager1" +
								" --method org.freedesktop.FileManager1.ShowItems" +
								" \"['${fileUri}']\" \"\""),
							ToolTarget.BOTH, tools))
			{
				executable = "/usr/bin/dbus-send";
				addIfFileExists(executable, (Function<String, Tool>) exe -> Tool.create(
								"revealInDbusSend",
								"Reveal in File Manager",
								exe,
								"--type=method_call" +
									" --dest=org.freedesktop.FileManager1 /org/freedesktop/FileManager1" +
									" org.freedesktop.FileManager1.ShowItems" +
									" array:string:\"${fileUri}\" string:\"\""),
								ToolTarget.BOTH, tools);
			}

			executable = "/usr/bin/gnome-terminal";
			addIfFileExists(executable, (Function<String, Tool>) exe -> Tool.create("openGnomeTerminal", "Open Terminal", exe, "--working-directory " + gitDir), ToolTarget.DIR, tools);

			executable = "/usr/bin/mate-terminal";
			addIfFileExists(executable, (Function<String, Tool>) exe -> Tool.create("openMateTerminal", "Open Terminal", exe, "--working-directory " + gitDir), ToolTarget.DIR, tools);

			executable = "/usr/bin/xfce4-terminal";
			addIfFileExists(executable, (Function<String, Tool>) exe -> Tool.create("openXfceTerminal", "Open Terminal", exe, "--working-directory " + gitDir), ToolTarget.DIR, tools);

			executable = "/usr/bin/deepin-terminal";
			addIfFileExists(executable, (Function<String, Tool>) exe -> Tool.create("openDeepingTerminal", "Open Terminal", exe, "--working-directory " + gitDir), ToolTarget.DIR, tools);

			executable = "/usr/bin/io.elementary.terminal";
			addIfFileExists(executable, (Function<String, Tool>) exe -> Tool.create("openElementaryTerminal", "Open Terminal", exe, "--working-directory " + gitDir), ToolTarget.DIR, tools);

			executable = "/usr/bin/konsole";
			addIfFileExists(executable, (Function<String, Tool>) exe -> Tool.create("openKonsole", "Open Konsole", exe, "--workdir " + gitDir), ToolTarget.DIR, tools);

			executable = "/usr/bin/ptyxis";
			addIfFileExists(executable, (Function<String, Tool>) exe -> Tool.create("openPtyxis", "Open Terminal (Ptyxis)", exe, "--new-window -d " + gitDir), ToolTarget.DIR, tools);

			executable = "/usr/bin/exo-open";
			addIfFileExists(executable, (Function<String, Tool>) exe -> Tool.create("openExoOpen", "Open Terminal", exe, "--launch TerminalEmulator --working-directory " + gitDir), ToolTarget.DIR, tools);

			// check for VSCode in list of PATH directories
			String command = "code";
			// Only the first PATH directory containing "code" yields a tool.
			addIfOnPath(command, (Function<String, Tool>) exe -> Tool.create("vscode", "Open in VSCode", exe, gitDir), ToolTarget.BOTH, tools);
		}

		return tools;
	}

	/**
	 * Inserts each tool of <code>defaultTools</code> whose command and id
	 * are not yet present in <code>tools</code> and returns the inserted tools.
	 */
	@NotNull
	public static List selectTools(@NotNull List defaultTools, @NotNull List tools, ToolScope variableResolver) {
		// An empty exclusion set means manually deleted ids are re-added too; the given tools list
		// is modified in place.
		return selectToolsExcluding(defaultTools, tools, variableResolver, Collections.emptySet());
	}

	private ToolConfig(Path file, ConfigFormat format, Set markUnmodified) {
		super(file, format, markUnmodified);
		this.toolsStore = new ConfigSection(configuration, "tools");
		this.tools = toolsStore.readList(Tool.READER);
	}

	public void setScope(ToolScope scope) {
		this.scope = scope;
	}

	public List getTools() {
		// Callers get a read-only view; changes must go through updateTools so that deletions are
		// tracked and saved.
		return Collections.unmodifiableList(tools);
	}

	public void updateTools(final List newTools) {
		configuration.batch(
				() -> {
					// Example: old ids {a,b}, new ids {b,c}, stored set {c}: removed ends as {a},
					// c leaves the set because it is back, and the stored set becomes {a}. Tools
					// without an id are never tracked.
					Set markAsDeleted = new LinkedHashSet();
					SettingsAccess.loadSet("manuallyDeletedIds", markAsDeleted, configuration);
					Set removed = new LinkedHashSet();
					for (Iterator it = tools.iterator(); it.hasNext(); ) {
						Tool t = (Tool) it.next();
						String id = t.getId();
						if (id != null) {
							removed.add(id);
						}
					}
					for (Iterator it = newTools.iterator(); it.hasNext(); ) {
						Tool t = (Tool) it.next();
						String id = t.getId();
						if (id != null) {
							removed.remove(id);
							markAsDeleted.remove(id);
						}
					}
					markAsDeleted.addAll(removed);

					// The list is replaced before saving so that saveTools writes the new
					// contents.
					Joiner.replaceContents(tools, newTools);
					saveTools();
					SettingsAccess.store("manuallyDeletedIds", markAsDeleted, configuration);

					return null;
				}
		);
	}

	@NotNull
	public ToolScope getScope() {
		return this.scope;
	}

	@Nullable
	public Tool findTool(String text, boolean promptNeeded) {
		// Matching uses the case-normalized text, and the first active tool in list order wins.
		text = NameUtils.normalizeCase(text);
		for (Iterator it = tools.iterator(); it.hasNext(); ) {
			Tool tool = (Tool) it.next();
			if (tool.isActive() && tool.matches(text, promptNeeded)) {
				return tool;
			}
		}
		return null;
	}

	public void removeObsoleteTools(@NotNull AppEnvironment app) {
		configuration.batch(
				() -> {
					Set deleted = new HashSet();
					SettingsAccess.loadSet("manuallyDeletedIds", deleted, configuration);

					// selectToolsExcluding inserts the selected defaults directly into tools, so
					// newTools are already in the list here.
					List defaultTools = createDefaultTools(app);
					List newTools = selectToolsExcluding(defaultTools, tools, scope, deleted);
					boolean changed = false;
					if (newTools.size() > 0) {
						if (Platform.isMac()) {
							for (Iterator it = newTools.iterator(); it.hasNext(); ) {
								Tool t = (Tool) it.next();
								// When the new terminal-script tool was inserted, another tool
								// with the same id whose absolute script path no longer exists is
								// removed.
								if ("openInTerminalSh".equals(t.getId())) {
									// check if there is an outdated tool
									for (Iterator jt = tools.iterator(); jt.hasNext(); ) {
										Tool t2 = (Tool) jt.next();
										// Skips the tool that was just inserted, which is itself
										// in tools.
										if (t2 != t) {
											Command command = t2.getCommand();
											String program = Strings.unquote(command.getProgram());

											Path path = FilePaths.toPathOrNull(program);

											if ("openInTerminalSh".equals(t2.getId())
													&& t2.getLabel().equals("Open in Terminal")
													&& program.endsWith(".app/Contents/Resources/open-terminal.sh")
													&& command.getArguments().equals("${filePath}")
													&& path != null
													&& path.isAbsolute()
													&& !Files.exists(path)
											) {
												LOG.info("removing duplicate tool " + t2);
												jt.remove();
											}
										}
									}
									// Only the first inserted terminal-script tool is handled.
									break;
								}
							}
						}

						// Any inserted default counts as a change, even if no duplicate was
						// removed.
						changed = true;
					}
					for (Iterator it = tools.iterator(); it.hasNext(); ) {
						Tool t = (Tool) it.next();

						// Pruning runs after the merge, so a default inserted above can still be
						// removed here.
						if (isObsolete(t)) {
							LOG.info("removing obsolete tool " + t);
							it.remove();
							changed = true;
						}
					}

					if (changed) {
						saveTools();
					}

					return null;
				}
		);
	}

	private void saveTools() {
		toolsStore.writeList(tools, (tool, entry) -> ((Tool) tool).writeTo(entry));
	}

	/**
	 * Three kinds of entries are obsolete: id-less fast-forward merge tools matched exactly by
	 * label, prompt, program and arguments for the current platform; probed Linux tools whose
	 * program is null or no longer a regular file; and a fixed set of retired ids, on any
	 * platform.
	 */
	private static boolean isObsolete(Tool tool) {
		String id = tool.getId();

		if (id == null && Objects.equals("Fast-Forward Merge", tool.getLabel())
				&& Objects.equals("Do you want to fast forward '${commit}' to its tracking branch?", tool.getPrompt())) {
			String program = Strings.unquote(tool.getCommand().getProgram());
			String arguments = Strings.unquote(tool.getCommand().getArguments());

			if (Platform.isWindows()) {
				if (Objects.equals("${gitDir}\\bin\\bash.exe", program)
						&& Objects.equals("\"${norteRexDir}\\lib\\ff-merge.sh\" ${commit}", arguments)) {
					return true;
				}
			}
			if (Platform.isLinux()) {
				if (Objects.equals("${norteRexDir}/lib/ff-merge.sh", program)
						&& Objects.equals("${commit}", arguments)) {
					return true;
				}
			}
			if (Platform.isMac()) {
				if (Objects.equals("${norteRexDir}/Contents/Resources/ff-merge.sh", program)
						&& Objects.equals("${commit}", arguments)) {
					return true;
				}
			}
		}

		if (Platform.isLinux()) {
			if (Objects.equals(id, "revealInDolphin")
					|| Objects.equals(id, "revealInNemo")
					|| Objects.equals(id, "revealInDde")
					|| Objects.equals(id, "revealInNautilus")
					|| Objects.equals(id, "revealInPcmanfmQt")
					|| Objects.equals(id, "revealInPcmanfm")
					|| Objects.equals(id, "revealInGdbus")
					|| Objects.equals(id, "revealInDbusSend")
					|| Objects.equals(id, "openGnomeTerminal")
					|| Objects.equals(id, "openMateTerminal")
					|| Objects.equals(id, "openXfceTerminal")
					|| Objects.equals(id, "openDeepingTerminal")
					|| Objects.equals(id, "openElementaryTerminal")
					|| Objects.equals(id, "openKonsole")
					|| Objects.equals(id, "openPtyxis")
					|| Objects.equals(id, "openExoOpen")
					|| Objects.equals(id, "vscode")) {
				String program = tool.getCommand().getProgram();
				// Removing a probed tool this way does not record it as manually deleted, so a
				// later merge can add it again if the program reappears.
				if (program == null) return true;

				Path prg = Paths.get(program);
				if (!Files.isRegularFile(prg)) return true;
			}
		}

		if (Objects.equals(id, "fastForwardMerge")
				|| Objects.equals(id, "fastForwardMergeWin")
				|| Objects.equals(id, "gitVersion")
				|| Objects.equals(id, "gitLfsVersion")
				|| Objects.equals(id, "formatPatch")
				|| Objects.equals(id, "formatPatchWin")
				|| Objects.equals(id, "formatPatch1")
				|| Objects.equals(id, "formatPatch1Win")) {
			return true;
		}

		return false;
	}

	@NotNull
	private static List selectToolsExcluding(
			@NotNull List defaultTools,
			@NotNull List tools,
			ToolScope scope,
			Set manuallyDeletedIds
	) {
		// last holds the id of the preceding default, whether or not that default was added or
		// excluded. Example: defaults [A,B,C], B manually deleted; C goes right after B if B is
		// still in tools, otherwise it is appended.
		VariableResolver resolver = new VariableResolver(scope);
		List add = new ArrayList(defaultTools.size());
		String last = null;
		for (Iterator it = defaultTools.iterator(); it.hasNext(); ) {
			Tool t = (Tool) it.next();
			if (!manuallyDeletedIds.contains(t.getId())) {
				if (addIfUnique(t, resolver, last, tools)) {
					add.add(t);
				}
			}
			last = t.getId();
		}
		return add;
	}

	/**
	 * Returns true only if the tool was inserted into tools. A default whose command cannot be
	 * expanded is skipped with a warning.
	 */
	private static boolean addIfUnique(Tool tool, Function resolver, @Nullable String lastId, @NotNull List tools) {
		String[] arr1;
		try {
			arr1 = tool.getCommand().expand(resolver);
		}
		catch (IOException e) {
			LOG.warn("Failed to add tool " + tool);
			return false;
		}
		String id = tool.getId();

		for (Iterator it = tools.iterator(); it.hasNext(); ) {
			Tool other = (Tool) it.next();

			String[] arr2;
			try {
				// An existing tool whose command fails to expand is skipped entirely, including
				// the id comparison.
				arr2 = other.getCommand().expand(resolver);
			}
			catch (IOException e) {
				continue;
			}

			// Identical expanded commands count as a duplicate; an id-less existing tool takes the
			// default's id so id-based checks recognize it afterwards.
			if (Arrays.equals(arr1, arr2)) {
				if (id != null && other.getId() == null) {
					other.setId(id);
				}
				return false;
			}
			if (id != null) {
				if (id.equals(other.getId())) return false;
			}
		}

		int pos = -1;

		// insert right after the tool with the previous id, else append
		if (lastId != null) {
			int index = 0;
			for (Iterator it = tools.iterator(); it.hasNext(); ) {
				Tool other = (Tool) it.next();
				index++;

				if (lastId.equals(other.getId())) {
					// index is incremented before the comparison, so pos points just past the
					// match. Example: tools [X,A,Y] with lastId A gives pos 2 and the result
					// [X,A,new,Y].
					pos = index;
					break;
				}
			}
		}

		if (pos < 0) pos = tools.size();
		tools.add(pos, tool);
		return true;
	}

	/**
	 * Returns whether the tool was added; Files.isRegularFile follows symbolic links here.
	 */
	private static boolean addIfFileExists(String path, Function f, ToolTarget target, List tools) {
		if (Files.isRegularFile(Paths.get(path))) {
			Tool tool = (Tool) f.apply(path);
			tool.setEnabled(true).setFilter("*").setTarget(target);
			tools.add(tool);
			return true;
		}
		return false;
	}

	@Nullable
	private static Path findVsCodePath() {
		// Only called from the Windows branch of createDefaultTools.
		Check.isTrue(Platform.isWindows());

		String reg = "Software\\Classes\\Applications\\Code.exe\\shell\\open";
		String prop = "Icon";
		String icon;
		try {
			icon = Advapi32Util.registryGetStringValue(WinReg.HKEY_CURRENT_USER, reg, prop);
		}
		catch (Win32Exception e) {
			LOG.info("Could not find an installed VSCode in the registry");
			return null;
		}

		try {
			// the program path is enclosed in double quotes
			Path file = Paths.get(Strings.substringBetween(icon, "\"", "\""));
			// The path is returned only if FilePaths.isRegularFileNoFollow accepts it.
			if (!FilePaths.isRegularFileNoFollow(file)) return null;

			return file;
		}
		catch (InvalidPathException e) {
			LOG.info("Failed to detect VSCode", e);
			return null;
		}
	}

	/**
	 * Scans the PATH directories in order and adds a tool for the first regular file named
	 * command, then stops, so at most one tool is added.
	 */
	private static void addIfOnPath(String command, Function f, ToolTarget targets, List tools) {
		Iterator<String> it = CanonicalPaths.fromEnvironment(System.getenv()).iterator();
		while (it.hasNext()) {
			String path = it.next();
			Path file = Paths.get(path, command);
			if (FilePaths.isRegularFile(file)) {
				Tool tool = (Tool) f.apply(file.toString());
				tool.setEnabled(true).setFilter("*").setTarget(targets);
				tools.add(tool);
				return;
			}
		}
	}
}
