package norterex;

import static norterex.MainMenuBuilderTest.mainShell;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The agents in the running program, the Codex stand-in enabled: Run Codex in the graph's menu opens a new session
 * in the compact view, which refuses an empty prompt and runs a given one with the chosen preset's model, its answer's
 * markdown rendered, continues the session with a second prompt on the model chosen in Model Settings, and offers a
 * saved prompt again; Ask AI opens the full agent view on a new
 * session: its sessions list has the first one, its preset link offers the presets, and its one composer (the agent
 * pane's) runs the new one's prompt, whose running turn Stop ends; the first session read back shows both turns; it
 * dictates over the repository's AI server, and Agents from it shows the compact view again.
 */
class AgentsViewTest {
    @TempDir
    Path temp;

    private Display display;
    private Process aiServer;

    @AfterEach
    void stopUi() {
        MainMenuBuilderTest.stopMainWindow(display);
        if (aiServer != null) {
            aiServer.destroy();
        }
    }

    @Test
    void sessionsRunFromTheGraphAndInTheFullViewsOneComposer() throws Exception {
        final Path repo = LocalActionsTest.repository(temp);
        Files.writeString(temp.resolve("ai.yml"), "codex:\n  enabled: true\n  executable: \"" + Path.of("stubs/codex/codex").toAbsolutePath()
                                                  + "\"\n  arguments: \"-c model=${model} app-server --stdio\"\n");
        aiServer = CommitAnnotatorTest.startAiServer(repo);
        display = MainMenuBuilderTest.startMainWindow(temp, repo);

        choose(BranchActionsTest.graphMenu(display, "first"), "Run Codex");
        final Button[] found = new Button[1];
        MainMenuBuilderTest.waitFor(display, () -> (found[0] = AgentSession2Test.button(mainShell(display), "Send")) != null);
        final Button compactSend = found[0];
        // Send with no prompt is refused with the program's warning and starts no run
        MainMenuBuilderTest.waitFor(display, compactSend::isEnabled);
        compactSend.notifyListeners(SWT.Selection, new Event());
        final Shell[] warning = new Shell[1];
        MainMenuBuilderTest.waitFor(display, () -> (warning[0] = Arrays.stream(display.getShells())
                .filter(shell -> "Agent".equals(shell.getText()) && AgentSession2Test.label(shell, "Please enter a prompt."))
                .findFirst().orElse(null)) != null);
        warning[0].close();
        assertTrue(MainMenuBuilderTest.app.getAgentEnvironment().getAgentLookup().getRuns().isEmpty(), "no run is started");
        // a preset chosen from the presets button gives the next run its model (the stand-in says which it was given)
        final Button presets = AgentSession2Test.button(mainShell(display), "sol-max-rolling");
        popUp(presets, "luna-xhigh-rolling");
        MainMenuBuilderTest.waitFor(display, () -> presets.getText().equals("luna-xhigh-rolling"));
        send("say **bold** things", compactSend::isEnabled, () -> compactSend.notifyListeners(SWT.Selection, new Event()));
        final StyledText transcript = transcript("Codex stand-in (gpt-6-luna) received: say bold things");
        final StyleRange bold = transcript.getStyleRangeAtOffset(transcript.getText().indexOf("bold things"));
        assertTrue(bold != null && (bold.fontStyle & SWT.BOLD) != 0, "the markdown is rendered");
        // a model chosen in the Model Settings dialog (no preset's: "Custom") is the next run's, and a second prompt,
        // once the turn has ended (Stop is off), continues the session: the stand-in resumes its thread
        final Button compactStop = AgentSession2Test.button(mainShell(display), "Stop");
        MainMenuBuilderTest.waitFor(display, () -> !compactStop.isEnabled());
        popUp(presets, "Configure");
        final Shell[] dialog = new Shell[1];
        MainMenuBuilderTest.waitFor(display, () -> (dialog[0] = Arrays.stream(display.getShells())
                .filter(shell -> "Model Settings".equals(shell.getText())).findFirst().orElse(null)) != null);
        final Combo model = AgentSession2Test.find(dialog[0], Combo.class);
        model.select(model.indexOf("gpt-6.2-sol"));
        AgentSession2Test.button(dialog[0], "OK").notifyListeners(SWT.Selection, new Event());
        MainMenuBuilderTest.waitFor(display, () -> presets.getText().equals("Custom"));
        send("which model", compactSend::isEnabled, () -> compactSend.notifyListeners(SWT.Selection, new Event()));
        transcript("Codex stand-in (gpt-6.2-sol), thread resumed, received: which model");
        // a prompt saved from the Prompts menu is offered there again
        final Button prompts = AgentSession2Test.button(mainShell(display), "Prompts");
        final StyledText prompt = AgentSession2Test.prompt(mainShell(display));
        MainMenuBuilderTest.waitFor(display, prompt::getEditable);
        prompt.setText("explain the history");
        popUp(prompts, "Save as Global Prompt");
        prompt.setText("");
        popUp(prompts, "explain the history");
        MainMenuBuilderTest.waitFor(display, () -> prompt.getText().equals("explain the history"));
        prompt.setText("");

        // Ask AI opens the full view on a new session: the sessions list has the first, the view one composer
        choose(BranchActionsTest.graphMenu(display, "first"), "Ask AI...");
        final Table[] sessions = new Table[1];
        MainMenuBuilderTest.waitFor(display, () -> (sessions[0] = all(mainShell(display), Table.class).stream()
                .filter(table -> table.getItemCount() > 0 && table.getItem(0).getText().startsWith("which model"))
                .findFirst().orElse(null)) != null);
        assertEquals(1, all(mainShell(display), StyledText.class).stream().filter(text -> (text.getStyle() & SWT.READ_ONLY) == 0).count(),
                     "one prompt");
        // its preset link opens the presets on a click
        final Link preset = all(mainShell(display), Link.class).stream().filter(link -> link.getText().contains("sol-max-rolling")).findFirst().orElseThrow();
        popUp(preset, "luna-xhigh-rolling");
        MainMenuBuilderTest.waitFor(display, () -> preset.getText().contains("luna-xhigh-rolling"));
        final ToolItem send = toolItem(mainShell(display), "Send");
        final ToolItem stop = toolItem(mainShell(display), "Stop");
        // the stand-in keeps a turn asked to "keep working" running until it is interrupted: Stop ends it
        send("keep working", send::isEnabled, () -> send.notifyListeners(SWT.Selection, new Event()));
        transcript("Working on: keep working");
        MainMenuBuilderTest.waitFor(display, stop::isEnabled);
        final AgentRun run = MainMenuBuilderTest.app.getAgentEnvironment().getAgentLookup().getRunningProcesses().getFirst();
        stop.notifyListeners(SWT.Selection, new Event());
        MainMenuBuilderTest.waitFor(display, () -> run.getRecord().getStatus() == AgentRunStatus.CANCELLED);
        MainMenuBuilderTest.waitFor(display, () -> sessions[0].getItemCount() == 2);
        // the run has ended (closing the window while agents run asks first)
        MainMenuBuilderTest.waitFor(display, () -> MainMenuBuilderTest.app.getAgentEnvironment().getAgentLookup().getRunningProcesses().isEmpty());
        // the first session, read back from its storage, shows both turns' answers
        final int first = sessions[0].getItem(0).getText().startsWith("which model") ? 0 : 1;
        sessions[0].setSelection(first);
        sessions[0].notifyListeners(SWT.Selection, new Event());
        assertTrue(transcript("received: say bold things").getText().contains("thread resumed, received: which model"));

        // Dictate, with the repository's AI server set: there is no microphone, which the program says
        // (the item shows an image; its tool tip says it is ready once the speech model is there)
        final ToolItem[] dictate = new ToolItem[1];
        MainMenuBuilderTest.waitFor(display, () -> (dictate[0] = all(mainShell(display), ToolBar.class).stream().flatMap(bar -> Arrays.stream(bar.getItems()))
                .filter(item -> item.getEnabled() && String.valueOf(item.getToolTipText()).startsWith("Click to start recording"))
                .findFirst().orElse(null)) != null);
        final Event press = new Event();
        press.button = 1;
        dictate[0].getParent().notifyListeners(SWT.MouseDown, press);
        MainMenuBuilderTest.waitFor(display, () -> Arrays.stream(display.getShells())
                .anyMatch(shell -> AgentSession2Test.label(shell, "Could not start microphone capture.")));
        // what it sends once it has recorded: a WAV file, to the repository's OpenAI-compatible LLM
        MainMenuBuilderTest.app.getAiSettings().config.setString("apiKey.local", "key-1");
        final ConversationRef conversation = ConversationRef.rootFor(repo.toRealPath(), FileSystemAccess.create(temp, null), OpenMode2.DEFAULT);
        final SpeechTranscriber transcriber = SpeechTranscriber.create(conversation, MainMenuBuilderTest.app,
                Cleanup.getShellTrackers().create(mainShell(display))).getTranscriber();
        final byte[] wav = MicRecorder.toWav(new byte[32000], new javax.sound.sampled.AudioFormat(16000f, 16, 1, true, false));
        assertEquals("Recorded 32044 bytes of audio, 1.0 seconds at 16000 Hz, mono.", transcriber.transcribe(wav));
        // Agents from the full view shows the compact one
        setMode("Agents");
        MainMenuBuilderTest.waitFor(display, () -> shown(compactSend));
    }

    @Test
    void claudeAutoConfiguredInThePreferencesRunsWithThePresetsModelAndEffort() throws Exception {
        // the Claude stand-in is on the tests' PATH (the pom's surefire settings), where Auto-Configure looks for it
        final Path repo = LocalActionsTest.repository(temp);
        display = MainMenuBuilderTest.startMainWindow(temp, repo);
        LocalActionsTest.choose(display, MainMenuBuilderTest.menu(mainShell(display).getMenuBar(), "Window"), "Preferences");
        MainMenuBuilderTest.waitFor(display, () -> CommitMessageComposeTest.dialog(display, "Preferences") != null);
        final Shell preferences = CommitMessageComposeTest.dialog(display, "Preferences");
        final Tree pages = LocalActionsTest.find(preferences, Tree.class);
        final TreeItem claudePage = Arrays.stream(pages.getItems()).flatMap(page -> Arrays.stream(page.getItems()))
                .filter(page -> page.getText().startsWith("Claude")).findFirst().orElseThrow();
        pages.setSelection(claudePage);
        final Event selected = new Event();
        selected.item = claudePage;
        pages.notifyListeners(SWT.Selection, selected);
        final String enableText = "Enable Claude integration (will be available in Graph popup menus)";
        MainMenuBuilderTest.waitFor(display, () -> LocalActionsTest.find(preferences, Button.class, enableText) != null);
        final Button enable = LocalActionsTest.find(preferences, Button.class, enableText);
        LocalActionsTest.find(enable.getParent(), Button.class, "Auto-Configure").notifyListeners(SWT.Selection, new Event());
        LocalActionsTest.answer(display, "sgAgentAutoDetectProbeConfirm", null, "Probe");
        final Shell confirm = LocalActionsTest.dialog(display, "sgAiClaudeAutoDetectConfirm");
        final Button understood = LocalActionsTest.find(confirm, Button.class, "I understand that Claude will run without interactive permission prompts");
        understood.setSelection(true);
        understood.notifyListeners(SWT.Selection, new Event());
        LocalActionsTest.find(confirm, Button.class, "Allow and Apply").notifyListeners(SWT.Selection, new Event());
        // the box is ticked and the detected path is there, enabled with it
        MainMenuBuilderTest.waitFor(display, enable::getSelection);
        final Text path = all(enable.getParent(), Text.class).stream().filter(text -> text.getText().endsWith("stubs/claude/claude")).findFirst().orElseThrow();
        assertTrue(path.isEnabled(), "Path is enabled with the Enable box");
        LocalActionsTest.find(preferences, Button.class, "OK").notifyListeners(SWT.Selection, new Event());
        MainMenuBuilderTest.waitFor(display, preferences::isDisposed);

        // a Claude session on the preset opus-rolling: the stand-in names the model and effort it was started with
        choose(BranchActionsTest.graphMenu(display, "first"), "Run Claude");
        final Button[] found = new Button[1];
        MainMenuBuilderTest.waitFor(display, () -> (found[0] = AgentSession2Test.button(mainShell(display), "Send")) != null);
        MainMenuBuilderTest.waitFor(display, () -> AgentSession2Test.button(mainShell(display), "sonnet-rolling") != null);
        final Button presets = AgentSession2Test.button(mainShell(display), "sonnet-rolling");
        popUp(presets, "opus-rolling");
        MainMenuBuilderTest.waitFor(display, () -> presets.getText().equals("opus-rolling"));
        send("which model", found[0]::isEnabled, () -> found[0].notifyListeners(SWT.Selection, new Event()));
        transcript("Claude stand-in (opus, high) received: which model");
        MainMenuBuilderTest.waitFor(display, () -> MainMenuBuilderTest.app.getAgentEnvironment().getAgentLookup().getRunningProcesses().isEmpty());
        // read back from its storage (as after a restart), the session goes on with its preset's model and effort
        final ConversationRef ref = ConversationRef.rootFor(repo.toRealPath(), FileSystemAccess.create(temp, null), OpenMode2.DEFAULT);
        final String conversationId;
        try (var conversations = Files.list(repo.resolve(".git/norterex/agent"))) {
            conversationId = conversations.map(dir -> dir.getFileName().toString()).filter(name -> !name.startsWith("_")).findFirst().orElseThrow();
        }
        final AgentRunRegistry agents = MainMenuBuilderTest.app.getAgentEnvironment().getRegistry();
        final EditRequest options = StoredRef.of(ConversationResult.of(ref, conversationId, agents, agents)).options();
        assertEquals("opus high", options.model() + " " + options.effort());
    }

    // chooses the view mode from the View menu
    private void setMode(String mode) {
        final MenuItem item = MainMenuBuilderTest.item(MainMenuBuilderTest.menu(mainShell(display).getMenuBar(), "View"), mode);
        item.setSelection(true);
        item.notifyListeners(SWT.Selection, new Event());
    }

    // opens the button's (or link's) pop-up menu by a click and chooses the item with the text
    private void popUp(Control button, String text) {
        final Menu[] shown = new Menu[1];
        final Listener onShow = e -> shown[0] = e.widget instanceof Menu menu ? menu : shown[0];
        MainMenuBuilderTest.waitFor(display, button::isEnabled);
        display.addFilter(SWT.Show, onShow);
        button.notifyListeners(SWT.Selection, new Event());
        MainMenuBuilderTest.waitFor(display, () -> shown[0] != null);
        display.removeFilter(SWT.Show, onShow);
        choose(shown[0], text);
    }

    private void choose(Menu menu, String text) {
        final MenuItem item = MainMenuBuilderTest.item(menu, text);
        menu.setVisible(false);
        MainMenuBuilderTest.waitFor(display, item::getEnabled);
        item.notifyListeners(SWT.Selection, new Event());
    }

    // types the prompt into the shown composer and sends it once Send is enabled
    private void send(String prompt, BooleanSupplier sendEnabled, Runnable send) {
        final StyledText[] field = new StyledText[1];
        MainMenuBuilderTest.waitFor(display, () -> (field[0] = AgentSession2Test.prompt(mainShell(display))) != null && field[0].getEditable());
        field[0].setText(prompt);
        MainMenuBuilderTest.waitFor(display, sendEnabled);
        send.run();
    }

    // the shown transcript once it has the text
    private StyledText transcript(String text) {
        final StyledText[] found = new StyledText[1];
        MainMenuBuilderTest.waitFor(display, () -> (found[0] = all(mainShell(display), StyledText.class).stream()
                .filter(candidate -> candidate.getText().contains(text)).findFirst().orElse(null)) != null);
        return found[0];
    }

    /** The shown tool bar item with the text under parent (the full agent view's Send and Stop are such items). */
    static ToolItem toolItem(Composite parent, String text) {
        for (ToolBar bar : all(parent, ToolBar.class)) {
            for (ToolItem item : bar.getItems()) {
                if (text.equals(item.getText())) {
                    return item;
                }
            }
        }
        return null;
    }

    /** Whether the control shows: visible, and the one its sash form or stack panel shows (they hide the others by bounds). */
    static boolean shown(Control control) {
        for (Control child = control; child.getParent() != null; child = child.getParent()) {
            if (child.getParent() instanceof SashForm sash && sash.getMaximizedControl() != null && sash.getMaximizedControl() != child
                || child.getParent() instanceof StackPanel stack && stack.getShown() != child) {
                return false;
            }
        }
        return control.isVisible();
    }

    // the shown controls of the type under parent
    private static <T extends Control> List<T> all(Composite parent, Class<T> type) {
        final List<T> found = new ArrayList<>();
        for (Control child : parent.getChildren()) {
            if (!shown(child)) {
                continue;
            }
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Composite composite) {
                found.addAll(all(composite, type));
            }
        }
        return found;
    }
}
