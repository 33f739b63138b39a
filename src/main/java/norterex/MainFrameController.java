/*
 * Routes requests to open paths, files, logs, URLs and SmartLinks into the application's tabs.
 * Each entry point first resolves its input to a repository, a clone URL or a SmartLink. It then
 * picks a tab: one already showing the repository, an empty or idle tab without child shells, or a
 * new tab of the startup default mode. Tabs are collected fresh from the context's tab bar on
 * every lookup. Shared state is the AppState settings, the repo map and the one-shot
 * noDvcsConfigured flag. Startup runs in this order: paste filter, optional index-lock scan,
 * license notice, Git check, optional master password prompt, password-store check, pending
 * errors, then the link target.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;
import com.miratra.norterex.Location;
import com.miratra.norterex.AppContext;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class MainFrameController
  implements BranchActionSink, PathOpener, MainFrameListener, LinkHandler
{

  private static final Logger log = LoggerFactory.getLogger("norterex.mainFrameDisplayer");

  /**
   * isTabModeEnabled reads one raw value stored under openModePref's key and lets the descriptor
   * for the mode being asked about resolve it, or use that descriptor's own default when no value
   * is stored.
   */
  private static final BooleanProp openModePref = new OpenModePrefDesc();
  private static final BooleanProp logOpenPref = new LogOpenPrefDesc();
  private static final BooleanProp wtOpenPref = new WtOpenPrefDesc();
  private static final BooleanProp standardOpenPref = new StandardOpenPrefDesc();

  final AppContext context;
  /**
   * Taken from the context once in the constructor; every later settings, repo map, window and
   * password lookup goes through this reference.
   */
  final AppState state;
  private final BlameOpener blameOpener;
  private final DeepGitOpener deepGitOpener;

  /**
   * True when no Git executable was set at construction. checkGitConfigured clears it the first
   * time it shows its dialog, so the warning appears at most once per controller.
   */
  private boolean noDvcsConfigured;

  /**
   * Prefix test only, case-sensitive; these are the prefixes parseLink branches on after its
   * SmartLink check.
   */
  public static boolean isSmartLinkUrl( String url )
  {
    return url.startsWith( "git://" )
      || url.startsWith( "norterex://" )
      || url.startsWith( "sourcetree://" )
      || url.startsWith( "github-mac://" )
      || url.startsWith( "github-windows://" );
  }

  public MainFrameController( @NotNull AppContext context, @NotNull BlameOpener blameOpener, @NotNull DeepGitOpener deepGitOpener )
  {
    this.context = context;
    this.blameOpener = blameOpener;
    this.deepGitOpener = deepGitOpener;
    state = context.getState();
    // A null executable is the "Git not configured" case that checkGitConfigured reports.
    noDvcsConfigured = state.getSettings().getGitSettings().getExecutable() == null;
  }

  @Override
  public void openPath( @NotNull Path path, @Nullable TabMode mode, @Nullable OpenOptions options )
  {
    Cleanup.assertEdt();

    // Only a null options value is accepted; any OpenOptions instance fails this requirement.
    Check.require( options == null );

    // Remembers the first StandardView seen when the standard mode is requested, so showRepos can
    // add the repository there; it stays null for every other mode.
    Tab tab = null;
    for ( Tab t : getAllTabs() )
    {
      TabMode m = t.getWindowType();
      for ( Repository5 repo : t.getRepositories() )
      {
        // A match needs a repository whose path equals this path exactly, and either no requested
        // mode or the tab's own mode; the first match is activated and nothing is loaded.
        if ( path.equals( repo.getPath() )
          && ( mode == null || mode == m ) )
        {
          // Already open in the requested mode.
          t.activate();
          return;
        }
      }

      if ( mode == TabMode.standard && t instanceof StandardView
        && tab == null )
      {
        tab = t;
      }
    }

    // Reached only when no tab shows the path; a null result means the path lies in no repository
    // known to the repo map's loader.
    Repository5 repo = RepositoryLoader.load( path, context.getState().getRepoMap() );
    if ( repo == null )
    {
      ErrorDialogs.showError( "sgMainFramePathNotLocatedInRepository", "Open",
        path + " is not located in a repository.",
        null, true, Cleanup.getErrorReporter() );
      return;
    }
    // pin and retarget are both false; with a remembered standard tab, openReposInTabs adds into
    // it only if that tab supports pinning.
    showRepos( Collections.singleton( repo ), tab, mode, false, false );
  }

  @Override
  public void handle( @NotNull TreeKey key, @NotNull CommitSelection selection, @NotNull Target target, @NotNull DisposableTarget disposable )
  {
    Cleanup.assertEdt();

    // The LogOpener is only handed to the target, which decides when and where it runs.
    target.accept( new LogOpener( key, selection, context, disposable ) );
  }

  @Override
  public void openFile( @NotNull TreeKey key, @Nullable CommitId commit, @NotNull Target target, @NotNull DisposableTarget disposable )
  {
    Cleanup.assertEdt();

    // An open blame page with an equivalent key is focused instead, and the requested commit is
    // then ignored.
    if ( activateRepoTab( candidate -> TreeKey.equivalent( candidate, key ) ) )
    {
      return;
    }

    target.accept( FileOpener.open( blameOpener, key, null, commit, context, disposable ) );
  }

  @Override
  @NotNull
  public Tab getTab( @Nullable TabMode mode, boolean create )
  {
    Cleanup.assertEdt();

    // getOrCreateTab always makes a new tab. create only adds the auto-close check, which
    // schedules closing that tab when it is non-standard, empty and auto-close is enabled.
    Tab tab = getOrCreateTab( mode );
    if ( create )
    {
      autoCloseTab( tab );
    }

    return tab;
  }

  @Override
  public void handleUrl( @Nullable String url )
  {
    // Callers come from outside the UI thread, so all tab work below is deferred through
    // Cleanup.asyncExec.
    Cleanup.assertNotUiThread();

    Cleanup.asyncExec( () ->
    {
      // A SmartLink takes precedence; the repository and clone URL are read only when the URL is
      // not one.
      ParsedLink link = parseLink( url );
      SmartLink smartLink = link.getSmartLink();
      if ( smartLink != null )
      {
        handleSmartLink( smartLink, Cleanup.getErrorReporter() );
        return;
      }

      Repository5 repo = link.getRepository();
      String cloneUrl = link.getCloneUrl();

      // A fresh start means the URL named nothing to open and the tab bar holds no pages at all;
      // only then are saved window groups restored.
      boolean freshTab = repo == null && cloneUrl == null
        && context.getTabBar().getItems().isEmpty();
      Tab tab = null;
      if ( freshTab )
      {
        tab = findRepoTab();
      }
      if ( tab == null )
      {
        // Fallback chain: a tab showing the repository, then an empty tab without child shells,
        // then an idle tab of the default mode if that mode is enabled, then a new tab when the
        // mode is disabled but something must be opened, and last getOrCreateTab.
        tab = findOrCreateTab( repo, null, true );
        if ( tab == null )
        {
          TabMode mode = getDefaultMode();

          boolean modeEnabled = isTabModeEnabled( mode );
          if ( modeEnabled )
          {
            tab = findTabOfMode( mode, false );
          }
          if ( tab == null && !modeEnabled
            && ( repo != null || cloneUrl != null ) )
          {
            tab = newTab( mode );
          }
          if ( tab == null )
          {
            tab = getOrCreateTab( mode );
          }
        }
      }

      // The chosen shell is raised before the target is opened, so the repository or clone appears
      // in the window brought to the front.
      tab.getShell().forceActive();
      ColorKeys.toFront( tab.getShell() );

      // tab is non-null here. A repository is shown in it, a clone URL goes to the repo opener,
      // and with neither the tab may auto-close.
      openSmartLinkTarget( repo, cloneUrl, tab );
    } );
  }

  @Override
  public void showRepos( @NotNull Set repos, @Nullable Tab tab, @Nullable TabMode mode,
    boolean pin, boolean retarget )
  {
    // Argument order is repos, tab, mode, pin, forcedNewTab, toSelect, retarget; showRepos always
    // selects and never forces a new tab.
    openReposInTabs( repos, tab, mode, pin, false, true, retarget );
  }

  @Override
  @NotNull
  public Tab showRepo( @NotNull Repository5 repo, @Nullable Tab tab, boolean pin, boolean retarget )
  {
    // Here the retarget argument fills the toSelect slot and false fills retarget, with no mode
    // constraint.
    openReposInTabs( Collections.singleton( repo ), tab, null, pin, false, retarget, false );

    // The repository must now be shown somewhere. getAllTabs returns a HashSet, so with several
    // matching tabs this code does not fix which one comes first.
    List<Tab> tabs = findTabsShowing( repo, null );
    Check.require( tabs.size() >= 1 );

    return tabs.getFirst();
  }

  @Override
  public void showRepoIn( @NotNull Repository5 repo, Tab tab, TabMode mode )
  {
    openReposInTabs( Collections.singleton( repo ), tab, mode, false, false, false, true );
  }

  public void initialize()
  {
    Cleanup.assertEdt();

    // Registration goes through the static MainFrameListener.initialize with this controller and a
    // null second argument.
    MainFrameListener.initialize( this, null );
  }

  public void openAtStartup( @Nullable String url, boolean welcome )
  {
    Cleanup.assertNotUiThread();

    // The paste filter is installed before any tab work, so SmartLinks pasted during startup are
    // already caught.
    installPasteHandler();

    // The index-lock scan runs synchronously, before the deferred UI work, and only when the
    // "check.indexLock" setting is true.
    if ( Settings.getBoolean( "check.indexLock", BootFlags.DEFAULT ) )
    {
      checkIndexLocks();
    }

    Cleanup.asyncExec( () ->
    {
      ParsedLink link = parseLink( url );
      SmartLink smartLink = link.getSmartLink();
      Repository5 repo = link.getRepository();
      String remoteUrl = link.getCloneUrl();

      // For a SmartLink no tab is opened here; handleSmartLink picks one later, and the global
      // error reporter is used meanwhile.
      Tab tab = smartLink == null
        ? openRepoOrFind( repo, remoteUrl, welcome )
        : null;

      ErrorReporter reporter = tab != null
        ? tab.getErrorReporter()
        : Cleanup.getErrorReporter();

      showLicenseExpiry( context.getLicense(), reporter );

      // Without Git configured, the first call shows the preferences dialog and startup stops: no
      // password prompt, no pending errors, no link target.
      if ( !checkGitConfigured( reporter ) )
      {
        return;
      }

      // Bundled so that both outcomes of the optional password prompt run exactly the same
      // follow-up steps.
      Runnable action = () ->
      {
        checkPasswordStorage( reporter );

        flushPending( reporter );

        if ( smartLink != null )
        {
          handleSmartLink( smartLink, reporter );
        }
        else
        {
          openSmartLinkTarget( repo, remoteUrl, tab );
        }
      };

      if ( state.getSettings().isMasterPasswordSet() )
      {
        log.info( "Asking for master password at startup" );
        PasswordPrompt passwordPrompt = PasswordPrompt.of( reporter );

        // Entering or cancelling the master password both continue with the action; only the log
        // line differs.
        state.getMasterPassword().requestPassword( passwordPrompt, password ->
        {
          if ( password != null )
          {
            log.info( "Master password entered" );
            action.run();
          }
          else
          {
            // Password not entered, run the action anyway.
            log.info( "Master password cancelled - continue anyway" );
            action.run();
          }
        } );
      }
      else
      {
        action.run();
      }
    } );
  }

  public boolean openLocation( @NotNull String path, @NotNull Location loc )
  {
    Cleanup.assertNotUiThread();

    // Only blame and deepGit accept a trailing line number; for log, a ":N" suffix stays part of
    // the path.
    Integer line = null;
    TabMode mode = loc.getMode();
    if ( mode == TabMode.blame || mode == TabMode.deepGit )
    {
      ChangeBatch resolved = parseLineSuffix( path );
      path = (String) resolved.first;
      line = (Integer) resolved.second;
    }
    String extra = loc.getExtra();

    ErrorReporter reporter = Cleanup.getErrorReporter();

    Page page = null;
    ErrorReporter reporter2 = null;

    try
    {
      PathLocation located;
      {
        Path localPath = FilePaths.toPathOrNull( path );
        // A string that cannot become a Path yields no location and takes the same "not located"
        // error as an unversioned file.
        located = localPath != null
          ? OpenPathAction.locate( localPath, false, context, reporter, extra )
          : null;
      }

      if ( located == null )
      {
        ErrorDialogs.showError( "sgMainFramePathNotLocatedInRepository", "Open",
          path + " is not located in a repository.",
          "The file might not be versioned.",
          true, reporter );
        return false;
      }

      Path repoPath = located.getPath();
      RelativePath relativePath = located.getRelativePath();
      CommitId commitId = located.getCommitId();
      // The same key, working tree plus relative path, feeds all three openers.
      TreeKey key = new TreeNode2( new WorkPath( repoPath ), relativePath );

      switch ( mode )
      {
        case log:
          CommitSelection sel = CommitSelection.of( commitId );
          // The callback activates the opened page without a line and without focus; only a
          // successful open returns here, and a failure breaks out with page still null, giving
          // false.
          if ( LogOpener.open( context, key, sel, reporter, ( pg, rep ) -> activateTab( pg, rep, null, false ) ) )
          {
            return true;
          }
          break;
        case blame:
          try
          {
            BlamePage p = blameOpener.open( key, commitId,
              context, CancelToken.NONE, ProgressSink.NONE, reporter );
            page = p;
            reporter2 = p != null
              ? p.getErrorReporter()
              : null;
          }
          catch ( CancellationException2 ex )
          {
            // No cancel token is supplied, and a cancellation is rethrown as a BootstrapException
            // rather than reported.
            throw new BootstrapException( ex );
          }
          break;
        case deepGit:
          final Integer lineNum = line;
          // The line number is copied into an effectively final local so the lambda can capture
          // it; the call result is cast to Page.
          Page p = (Page) Cleanup.call( () -> deepGitOpener.open( key, lineNum, commitId,
            context, reporter ), null );

          page = p;
          reporter2 = p != null
            ? p.getErrorReporter()
            : null;
          break;
        default:
          // Any other mode on the location is rejected with an exception naming it.
          throw new BootstrapException( String.valueOf( mode ) );
      }
    }
    catch ( RepositoryException ex )
    {
      log.error( ex.getMessage(), ex );
      ErrorDialogs.showError( ex, true, reporter );
      return false;
    }

    // page stays null after a failed blame or deepGit open, and after a log open that failed.
    if ( page == null )
    {
      return false;
    }

    // This path focuses the page and passes the line, which activateTab applies only to blame
    // pages.
    activateTab( page, reporter2, line, true );
    return true;
  }

  public void showLogTab()
  {
    Cleanup.assertEdt();

    // the log window shows the repositories open in the standard windows
    Set<Repository5> open = new LinkedHashSet<>();
    for ( Tab t : getAllTabs() )
    {
      if ( t instanceof StandardView )
      {
        open.addAll( t.getRepositories() );
      }
    }
    LogTab.open( context, open, null );
  }

  /**
   * The `log` request with a file: a log window on the log of that file (relative to the repository or absolute) of the
   * repository at {@code repo}; a path that is no repository's working tree goes where the `log` request without a file goes.
   */
  public void showPathLog( @NotNull Path repo, @NotNull String file, @NotNull Target t, @NotNull DisposableTarget r )
  {
    Cleanup.assertEdt();

    // A path that is not a repository falls back to openRepoAt with no clone URL.
    Repository5 repository = RepositoryLoader.load( repo, context.getState().getRepoMap() );
    if ( repository == null )
    {
      openRepoAt( repo, null, t, r );
      return;
    }
    // Path.resolve lets an absolute file replace the repository root. Example: root /r with
    // "a/../b.txt" resolves and normalizes to /r/b.txt and relativizes to "b.txt".
    Path path = repository.getPath().resolve( file ).normalize();
    LogTab.openPathLog( context, repository, RelativePath.of( repository.getPath().relativize( path ).toString() ) );
  }

  public void openRepoAt( @NotNull Path p, @Nullable String cloneUrl, @NotNull Target t, @NotNull DisposableTarget r )
  {
    Cleanup.assertEdt();

    t.accept( new OpenPathAction( p, false, cloneUrl, context, r ) );
  }

  public void openLocalRepoLink( @NotNull String path, @NotNull Target target, @NotNull DisposableTarget reporter )
  {
    Cleanup.assertEdt();

    // Example: "C:\x.java" splits at its only colon, but "\x.java" is not a number, so the whole
    // string stays the path with no line.
    ChangeBatch resolved = parseLineSuffix( path );
    Path p = FilePaths.toPathOrNull( (String) resolved.first );
    if ( p != null )
    {
      // An open blame page whose key resolves to this path is focused instead, and the parsed line
      // is not applied.
      if ( activateRepoTab( ( candidate ) -> Objects.equals( TreeKey.resolve( candidate ), p ) ) )
      {
        return;
      }

      target.accept( FileOpener.open( blameOpener, p, (Integer) resolved.second, null, context, reporter ) );
    }
  }

  public void openRemoteRepoLink( @NotNull String path, @NotNull Target target, @NotNull DisposableTarget reporter )
  {
    Cleanup.assertEdt();

    ChangeBatch resolved = parseLineSuffix( path );
    Path p = FilePaths.toPathOrNull( (String) resolved.first );
    if ( p != null )
    {
      // Same reuse as for local links but over DeepGit pages; pages without a key are skipped.
      if ( activateLogTab( ( candidate ) -> Objects.equals( TreeKey.resolve( candidate ), p ) ) )
      {
        return;
      }

      target.accept( new DeepGitRepositoryAction( deepGitOpener, p, (Integer) resolved.second, null, context, reporter ) );
    }
  }

  private void installPasteHandler()
  {
    Cleanup.asyncExec( () ->
    {
      // SWT.MOD1 is the platform's primary modifier, so this matches its paste shortcut.
      KeyStroke matcher = KeyStroke.of( SWT.MOD1, 'V' );
      // A display-wide filter sees the key before any widget does, wherever the focus is.
      context.getTabBar().getDisplay().addFilter( SWT.KeyDown, event ->
      {
        if ( !matcher.matches( event ) )
        {
          return;
        }

        // A clipboard is created for each matching key press and always disposed in the finally
        // block.
        Clipboard clipboard = new Clipboard( event.display );
        try
        {
          SmartLink smartLink;
          if ( clipboard.getContents( TextTransfer.getInstance() ) instanceof String contents )
          {
            smartLink = SmartLink.parse( contents );
          }
          else
          {
            smartLink = null;
          }

          // Only text that parses as a SmartLink swallows the event; any other clipboard content
          // pastes as usual.
          if ( smartLink != null )
          {
            // Consume the paste key event.
            event.doit = false;
            event.type = SWT.None;

            handleSmartLink( smartLink, Cleanup.getErrorReporter() );
          }
        }
        finally
        {
          clipboard.dispose();
        }
      } );
    }, (EdtExecutor) () -> false );
  }

  private Tab openRepoOrFind( @Nullable Repository5 repo, @Nullable String cloneUrl, boolean welcome )
  {
    // With nothing to open, restoring saved window groups is tried first.
    if ( cloneUrl == null && repo == null )
    {
      Tab tab = findRepoTab();
      if ( tab != null )
      {
        return tab;
      }
    }

    // The welcome case always creates a new log tab, even when a repository or clone URL was
    // given; the link target is later opened into it.
    if ( welcome )
    {
      Tab tab = new LogTab( context );
      tab.show();
      return tab;
    }

    return getOrCreateTabFor( repo, true );
  }

  @Nullable
  private Tab findRepoTab()
  {
    // Saved windows are restored only when the startup setting asks for it.
    if ( !state.getSettings().getStartupSettings().isRestoreWindows() )
    {
      return null;
    }

    Tab tab = null;

    // collectRepoGroups yields at most one group, so this loop opens at most one tab and returns
    // it, or null.
    for ( WindowState group : collectRepoGroups() )
    {
      Tab t = openRepoGroup( group );
      if ( t != null )
      {
        tab = t;
      }
    }

    return tab;
  }

  @NotNull
  private Collection<WindowState> collectRepoGroups()
  {
    // All saved groups are merged into a single default-mode group. Repositories keep group order
    // without duplicates, and the active repository is the first non-null one; with no groups the
    // empty collection is returned unchanged.
    Collection<WindowState> groups = state.getWindows().getGroups().getAll();
    if ( groups.size() > 0 )
    {
      Set repos = new LinkedHashSet();
      Path activeRepository = null;

      for ( WindowState group : groups )
      {
        repos.addAll( group.getRepositories() );
        if ( activeRepository == null )
        {
          activeRepository = group.getActiveRepository();
        }
      }

      TabMode mode = getDefaultMode();
      groups = Collections.singleton( new WindowState( mode, repos, activeRepository ) );
    }

    return groups;
  }

  @Nullable
  private Tab openRepoGroup( @NotNull WindowState group )
  {
    RepoMap repoMap = state.getRepoMap();
    // If the repo map yields no repositories for the saved paths, no tab is created.
    Set<Repository5> repos = repoMap.get( group.getRepositories(), new LinkedHashSet<>() );
    if ( repos.isEmpty() )
    {
      return null;
    }

    Repository5 active = repoMap.get( group.getActiveRepository() );

    // The group's window value serves as the mode of the new tab.
    Tab tab = createTabOfMode( group.getWindow() );
    tab.show();
    tab.addRepositories( repos, active, true, true );

    return tab;
  }

  private void activateTab( Page page, @Nullable ErrorReporter errorReporter, @Nullable Integer line, boolean focus )
  {
    // Both a page and its reporter are required; without either nothing is shown or checked.
    if ( page == null || errorReporter == null )
    {
      return;
    }

    // The deferred block shows the page if asked, sets the blame line, then runs the same Git,
    // password-store and pending-error steps as startup.
    Cleanup.asyncExec( () ->
    {
      if ( focus )
      {
        page.show();
      }

      if ( page instanceof BlamePage q )
      {
        if ( line != null )
        {
          q.setLine( line );
        }
      }

      checkGitConfigured( errorReporter );
      checkPasswordStorage( errorReporter );

      flushPending( errorReporter );
    } );
  }

  private void checkIndexLocks()
  {
    Notifier evp = context.getNotifier();

    for ( Repository5 repo : state.getRepoMap().getKeys() )
    {
      Path repoPath = repo.getPath();

      // A repository is flagged only when both .git/config and .git/index.lock are regular files
      // under its path.
      Path lockPath = repoPath.resolve( ".git/index.lock" );
      if ( Files.isRegularFile( repoPath.resolve( ".git/config" ) )
        && Files.isRegularFile( lockPath ) )
      {
        IndexLockCheck lockCheck = new IndexLockCheck( this, "indexLockFile", "index.lock",
          FilePaths.getAbsolutePathString( repoPath ),
          "Repository '" + repoPath + "' has a locked index.",
          Severity.WARNING, null, true, evp, lockPath );

        lockCheck.run();
      }
    }
  }

  private void openReposInTabs( Set<Repository5> repos, @Nullable Tab tab, @Nullable TabMode mode,
    boolean pin, boolean forcedNewTab, boolean toSelect, boolean retarget )
  {
    // A given tab and a given mode must agree; either may be null.
    Check.require( mode == null || tab == null || tab.getWindowType() == mode );

    Set<Repository5> pending = new LinkedHashSet<>();
    Set<Tab> reuse = new HashSet<>();

    // For a non-pinned request, a given tab that supports pinning becomes the place where
    // repositories not shown elsewhere are added.
    Tab targetTab = !pin && tab != null && tab.supportsPinning()
      ? tab
      : null;

    next:
    for ( Repository5 repo : repos )
    {
      // A repository already shown in a tab other than targetTab is left there, and that tab is
      // selected; one shown only in targetTab, or nowhere, goes to pending.
      List<Tab> tabs = findTabsShowing( repo, mode );
      // Every caller in this class passes false for forcedNewTab, so existing tabs are always
      // searched.
      if ( !forcedNewTab )
      {
        for ( Tab t : tabs )
        {
          if ( targetTab != null && targetTab == t )
          {
            continue;
          }

          // Select this tab.
          reuse.add( t );
          continue next;
        }
      }

      pending.add( repo );
    }

    // When targetTab is set, it takes all pending repositories and nothing more is created.
    if ( targetTab != null && pending.size() > 0 )
    {
      targetTab.addRepositories( pending, null, toSelect, retarget );
      pending.clear();

      reuse.add( targetTab );
    }

    // When pinning, the given tab is passed to chooseTab as preferred, and chooseTab skips that
    // tab, so pinned repositories go to another empty tab or a new one.
    Tab t = pin
      ? tab
      : null;
    if ( pending.size() > 0 )
    {
      t = chooseTab( t, mode );
      t.addRepositories( pending, null, toSelect, retarget );
      reuse.add( t );
    }

    // A tab is activated only when exactly one tab was involved; with several, none is activated.
    if ( reuse.size() == 1 )
    {
      // Select and focus single tab.
      reuse.iterator().next().activate();
    }
  }

  @NotNull
  private Tab chooseTab( @Nullable Tab preferred, @Nullable TabMode mode )
  {
    Collection<Tab> allTabs = getAllTabs();

    // Reuse an empty, idle tab of the requested mode.
    for ( Tab t : allTabs )
    {
      if ( t == preferred )
      {
        continue;
      }

      TabMode m = t.getWindowType();
      if ( mode == null || m == mode )
      {
        // A tab is reused only if it is empty, has no pending work and has no child shells open.
        if ( t.getRepositories().size() > 0
          || t.hasPendingWork()
          || t.getShell().getShells().length > 0 )
        {
          continue;
        }

        return t;
      }
    }

    // Create.
    return getOrCreateTab( mode );
  }

  private ParsedLink parseLink( @Nullable String url )
  {
    {
      // A SmartLink wins over every URL scheme handled below.
      SmartLink smartLink = SmartLink.parse( url );
      if ( smartLink != null )
      {
        return new ParsedLink( null, null, smartLink );
      }
    }

    Repository5 repo = null;
    String cloneUrl = null;

    if ( url != null )
    {
      // git://
      if ( url.startsWith( "git://" ) )
      {
        cloneUrl = url;
      }
      // norterex://
      else if ( url.startsWith( "norterex://" ) )
      {
        int sep = url.indexOf( '/', "norterex://".length() );
        if ( sep > 0 )
        {
          String type = url.substring( "norterex://".length(), sep );
          String link = url.substring( sep + 1 );
          if ( "cloneRepo".equals( type ) )
          {
            cloneUrl = link;
          }
        }
      }
      // sourcetree://
      else if ( url.startsWith( "sourcetree://" ) )
      {
        // sourcetree://cloneRepo?cloneUrl=...
        try
        {
          // The authority must be "cloneRepo"; URI.getQuery returns the decoded query, and when
          // several cloneUrl parameters appear, the last one wins.
          URI u = new URI( url );

          String query = u.getQuery();
          if ( "cloneRepo".equals( u.getAuthority() ) && query != null )
          {
            for ( String arg : Strings.split( query, "&", false ) )
            {
              if ( arg.startsWith( "cloneUrl=" ) )
              {
                cloneUrl = arg.substring( "cloneUrl=".length() );
              }
            }
          }
        }
        catch ( URISyntaxException e )
        {
          log.warn( "Failed to parse sourcetree URL " + url, e );
        }
      }
      // github-mac://
      else if ( url.startsWith( "github-mac://" ) )
      {
        // Both of these schemes use the "<prefix>openRepo/<rest>" form read by
        // parseLineSuffixValue.
        cloneUrl = parseLineSuffixValue( url, "github-mac://" );
      }
      // github-windows://
      else if ( url.startsWith( "github-windows://" ) )
      {
        cloneUrl = parseLineSuffixValue( url, "github-windows://" );
      }
      else
      {
        // Anything else is taken as a file path and resolved to its repository; an unparsable path
        // leaves both results null.
        Path p = FilePaths.toPathOrNull( url );
        if ( p != null )
        {
          repo = RepositoryLoader.load( p, state.getRepoMap() );
        }
      }
    }

    return new ParsedLink( repo, cloneUrl, null );
  }

  private void handleSmartLink( @NotNull SmartLink smartLink, @NotNull ErrorReporter reporter )
  {
    // Resolving repositories runs on the context executor; the UI decision is then handed back
    // through Cleanup.asyncExec.
    context.getExecutor().execute( () ->
    {
      SmartLinkResolver smartLinkViewer;
      List<RepositoryCandidate> repositories;
      {
        try
        {
          smartLinkViewer = createSmartLinkResolver( reporter );
          repositories = smartLinkViewer.findRepositories( smartLink );
        }
        catch ( RepositoryException ex )
        {
          log.error( ex.getMessage(), ex );
          ErrorDialogs.showError( ex, false, reporter );
          return;
        }
      }

      Cleanup.asyncExec( () ->
      {
        // No candidates offers a clone, exactly one is opened directly, and several let the user
        // choose in a dialog.
        if ( repositories.isEmpty() )
        {
          promptCloneRepo( smartLink, reporter );
        }
        else if ( repositories.size() == 1 )
        {
          openSmartLinkRepo( smartLink, repositories.getFirst().getRepository(), smartLinkViewer );
        }
        else
        {
          SelectRepositoryDialog dialog = new SelectRepositoryDialog( repositories, reporter );
          dialog.show( new SelectRepositoryAction( this, smartLink, dialog, smartLinkViewer ) );
        }
      } );
    } );
  }

  void openSmartLinkRepo( @NotNull SmartLink smartLink, @NotNull Repository5 repo, SmartLinkResolver smartLinkViewer )
  {
    {
      TabMode mode = getDefaultMode();

      // A worktree default mode is replaced by standard for SmartLinks; other modes are used as
      // they are.
      Tab tab = getTabFor( repo,
        mode != TabMode.wt
          ? mode
          : TabMode.standard );

      tab.getShell().forceActive();
      ColorKeys.toFront( tab.getShell() );

      // The repository is shown first, then OpenSmartLinkAction runs in the background, reporting
      // into this tab.
      showRepo( repo, tab, false, true );

      ErrorReporter reporter = tab.getErrorReporter();

      new BackgroundTarget( context.getExecutor(), CancelToken.NONE, ProgressSink.NONE, new TabTarget( tab, reporter ) )
        .accept( new OpenSmartLinkAction( this, smartLinkViewer, repo, smartLink, tab ) );
    }
  }

  void applySmartLink( @NotNull SmartLink smartLink, @NotNull Repository5 repo, @NotNull Tab tab, @NotNull ErrorReporter reporter )
  {
    // A standard tab reveals the commit, a worktree tab does nothing, and any other tab opens the
    // log at the repository root with the commit selected.
    if ( tab instanceof StandardView view )
    {
      view.revealCommit( repo, smartLink.getCommit() );
    }
    else if ( tab instanceof WorktreeTab )
    {
      return;
    }
    else
    {
      TabTarget disposable = new TabTarget( tab, reporter );
      handle( new TreeNode2( new WorkPath( repo.getPath() ), RelativePath.ROOT ),
        CommitSelection.of( smartLink.getCommit() ),
        new BackgroundTarget( context.getExecutor(), CancelToken.NONE,
          ProgressSink.NONE, disposable ), disposable );
    }
  }

  @NotNull
  EdtTask createMissingCommitError( @NotNull SmartLink smartLink, @NotNull RepositoryAvailability availability )
  {
    String title = "Commit '" + CommitLabels.format( smartLink.getCommit() ) + "' could not be found.";

    String message = switch ( availability )
    {
      // Only the two missing cases carry a message; AVAILABLE and FETCHED reaching this method
      // throw.
      case AVAILABLE, FETCHED -> throw new BootstrapException();
      case REMOTE_UNAVAILABLE ->
        "The commit is not available locally and the remote referenced by the SmartLink is no longer available.";
      case MISSING_AFTER_FETCH ->
        "The commit is not available locally, even after fetching from the linked remote.";
    };

    // The dialog is returned as a deferred task, shown only when run with a reporter.
    return reporter -> ErrorDialogs.showError( "sgMainFrameSmartLinkCommitMissing", "Open",
      title, message,
      false, reporter );
  }

  private void promptCloneRepo( @NotNull SmartLink smartLink, @NotNull ErrorReporter reporter )
  {
    RepoUrl repoUrl = smartLink.getRemoteUrl();
    if ( repoUrl != null )
    {
      String remoteUrl = repoUrl.format( false );

      ConfirmDialog dialog = new ConfirmDialog(
        "sgMainFrameSmartLinkCloneRepository", "Open SmartLink",
        "No matching repository found. Do you want to clone the repository?",
        "The repository will be cloned from:" + '\n' + remoteUrl,
        "Clone", false, reporter );
      dialog.show( new CloneRepositoryAction( this, remoteUrl, smartLink ) );
    }
    else
    {
      ErrorDialogs.showError( "sgMainFrameSmartLinkRepositoryNotFound", "Open",
        "No matching repository found for the SmartLink.",
        smartLink.getRemoteHash() != null
          ? "No repository known to NorteRex currently has the remote referenced by this SmartLink."
          : "This SmartLink does not contain repository information, so NorteRex can't determine which repository should be used.",
        false, reporter );
    }
  }

  @NotNull
  private SmartLinkResolver createSmartLinkResolver( @NotNull ErrorReporter reporter ) throws RepositoryException
  {
    FileSystemAccess rc = FileSystemAccess.create( null, null );
    // The supplier rebuilds the candidate list from the repo map's keys each time it is called, so
    // repositories added later are included.
    return new SmartLinkResolver( () -> state.getRepoMap().getKeys()
      .stream()
      .map( RepositoryCandidate::of )
      .toList(), new AvailabilityChecker( this, rc, reporter ) );
  }

  @Nullable
  private String parseLineSuffixValue( String s, String prefix )
  {
    int sep = s.indexOf( '/', prefix.length() );
    if ( sep > 0 )
    {
      String type = s.substring( prefix.length(), sep );
      String link = s.substring( sep + 1 );
      if ( "openRepo".equals( type ) )
      {
        return link;
      }
    }

    return null;
  }

  @NotNull
  Tab getTabFor( @Nullable Repository5 repo, @NotNull TabMode mode )
  {
    // Same lookup chain as handleUrl, without its step that creates a new tab for a disabled mode.
    Tab tab = findOrCreateTab( repo, null, true );
    if ( tab != null )
    {
      return tab;
    }

    if ( isTabModeEnabled( mode ) )
    {
      tab = findTabOfMode( mode, false );
      if ( tab != null )
      {
        return tab;
      }
    }

    return getOrCreateTab( mode );
  }

  private Tab getOrCreateTabFor( @Nullable Repository5 repo, boolean useReferenced )
  {
    Tab tab = findOrCreateTab( repo, null, useReferenced );
    return tab != null
      ? tab
      : getOrCreateTab( null );
  }

  private void openSmartLinkTarget( @Nullable Repository5 repo, @Nullable String cloneUrl, @Nullable Tab tab )
  {
    Cleanup.assertEdt();

    // A repository takes precedence over a clone URL.
    if ( repo != null )
    {
      showRepo( repo, tab, false, true );
    }
    else
    {
      if ( tab == null )
      {
        // Without a repository a tab is required, to hold the clone or to be auto-closed.
        throw new BootstrapException();
      }

      if ( cloneUrl != null )
      {
        // Clone.
        context.getRepoOpener().open( cloneUrl, tab, null );
      }
      else
      {
        // Nothing to open: the tab is closed later if it meets the auto-close rules.
        autoCloseTab( tab );
      }
    }
  }

  private boolean activateRepoTab( Predicate<TreeKey> repo )
  {
    for ( Page page : context.getTabBar().getItems() )
    {
      if ( page instanceof BlamePage q )
      {
        // The first blame page whose key passes the test is focused, and the search stops there.
        if ( repo.test( q.getKey() ) )
        {
          q.setSelected( false );
          q.focus();
          return true;
        }
      }
    }
    return false;
  }

  private boolean activateLogTab( Predicate<TreeKey> repo )
  {
    for ( Page page : context.getTabBar().getItems() )
    {
      if ( page instanceof DeepGitPage m )
      {
        TreeNode2 key = m.getKey();
        if ( key != null )
        {
          if ( repo.test( key ) )
          {
            m.setSelected( false );
            m.focus();
            return true;
          }
        }
      }
    }
    return false;
  }

  private boolean checkGitConfigured( ErrorReporter reporter )
  {
    if ( !noDvcsConfigured )
    {
      return true;
    }
    // Cleared before the dialog is shown, so every later check passes without prompting again.
    noDvcsConfigured = false;

    ConfirmDialog dialog = new ConfirmDialog( Severity.WARNING,
      "sgMainFrameNoDvcsConfigured", "No Git Configured",
      "The Git executable hasn't been configured in the Preferences.",
      "Only a very limited functionality is available without having the command line Git executable configured.",
      "Open Preferences", "Not Now",
      true, reporter );
    dialog.show( new ConfigureGitAction( this, reporter ) );
    return false;
  }

  private void checkPasswordStorage( ErrorReporter reporter )
  {
    // FALSE means the check has already been settled; a null or TRUE flag runs it.
    if ( Boolean.FALSE.equals( state.getSettings().getPasswordStoreFlag() ) )
    {
      return;
    }

    try
    {
      // Passwords not stored in plain text settle the check silently; the plain-text warning also
      // settles it, so it appears at most once.
      if ( !state.getMasterPassword().isStoredInPlainText() )
      {
        state.getSettings().setPasswordStoreFlag( false );
        return;
      }

      ErrorDialogs.showError( "sgMainFramePasswordStoredInPlainText", "Password Store",
        "Your saved passwords are stored in plain text.",
        "Please consider to protect the passwords which " + ProductInfo.getAppName() + " stores by a master password.\n\n"
          + "Go to Preferences - Authentication to configure the master password there.",
        false, reporter );

      state.getSettings().setPasswordStoreFlag( false );
    }
    catch ( IOException | GeneralSecurityException e )
    {
      log.error( e.getMessage(), e );

      ErrorDialogs.showError( "sgMainFramePasswordStoreInaccessible", "Password Store",
        "Password store could not be accessed. Check Preferences - Authentication and (re)set your master password.",
        null, false, reporter );
    }
  }

  private void flushPending( ErrorReporter reporter )
  {
    // Collected errors are handed to the application error log together with this class's logger
    // and the given reporter.
    context.getErrorLog().log( log, reporter );
  }

  @NotNull
  private Tab getOrCreateTab( @Nullable TabMode mode )
  {
    // Despite the name, a new tab is always created; no existing tab is looked up here.
    Tab tab = newTab( mode );

    if ( tab instanceof StandardView )
    {
      // Preselect the repositories of the first saved window group.
      WindowState group = Joiner.first( state.getWindows().getSavedGroups().getAll() );
      if ( group != null )
      {
        RepoMap repoMap = state.getRepoMap();

        Set repos = repoMap.get( group.getRepositories(), new LinkedHashSet() );
        if ( repos.size() > 0 )
        {
          Repository5 active = repoMap.get( group.getActiveRepository() );

          tab.addRepositories( repos, active, true, true );
        }
      }
    }

    return tab;
  }

  @NotNull
  private Tab newTab( @Nullable TabMode mode )
  {
    Cleanup.assertEdt();

    // A null mode means the startup default mode.
    if ( mode == null )
    {
      mode = getDefaultMode();
    }

    Tab tab = createTabOfMode( mode );
    tab.show();
    return tab;
  }

  final TabMode getDefaultMode()
  {
    AppSettings settings = state.getSettings();
    StartupSettings startup = settings.getStartupSettings();
    return startup.getMode();
  }

  private boolean isTabModeEnabled( @NotNull TabMode mode )
  {
    // A single stored value is shared by the three mode descriptors; each decides what it means
    // for its own mode.
    Boolean pref = Settings.getBoolean( openModePref.getKey(), null );

    return switch ( mode )
    {
      case log ->
        pref != null
          ? logOpenPref.resolve( pref )
          : logOpenPref.resolveDefault();
      case wt ->
        pref != null
          ? wtOpenPref.resolve( pref )
          : wtOpenPref.resolveDefault();
      case standard ->
        pref != null
          ? standardOpenPref.resolve( pref )
          : standardOpenPref.resolveDefault();
      // Modes other than log, wt and standard are rejected with an exception naming them.
      default -> throw new BootstrapException( String.valueOf( mode ) );
    };
  }

  @NotNull
  private Tab createTabOfMode( @NotNull TabMode mode )
  {
    return switch ( mode )
    {
      case log ->
        new LogTab( context );
      case wt ->
        new WorktreeTab( context );
      case standard ->
        new StandardView( context );
      default -> throw new BootstrapException( String.valueOf( mode ) );
    };
  }

  private void autoCloseTab( @NotNull Tab tab )
  {
    // Auto-close requires all of these: not a standard view, no repositories, an error reporter on
    // the tab's own shell, and the auto-close setting enabled.
    if ( tab instanceof StandardView )
    {
      return;
    }

    if ( tab.getRepositories().size() > 0 )
    {
      return;
    }

    if ( tab.getErrorReporter().getShell() != tab.getShell() )
    {
      return;
    }

    StartupSettings settings = state.getSettings().getStartupSettings();
    if ( !settings.isAutoClose() )
    {
      return;
    }

    // Closing is deferred through Cleanup.asyncExec with the tab as second argument, not done at
    // once.
    Cleanup.asyncExec( new CloseTabAction( this, tab, settings ), tab );
  }

  @Nullable
  private Tab findOrCreateTab( @Nullable Repository5 repo, @Nullable Tab preferred, boolean useReferenced )
  {
    if ( repo != null )
    {
      // A tab of any mode that already shows the repository is returned before availability is
      // considered.
      List<Tab> tabs = findTabsShowing( repo, null );
      if ( tabs.size() >= 1 )
      {
        return tabs.getFirst();
      }
    }

    // Every call in this class passes null for preferred, so this branch is not taken from here.
    if ( preferred != null && isTabAvailable( preferred, useReferenced ) )
    {
      return preferred;
    }

    for ( Tab tab : getAllTabs() )
    {
      if ( !isTabAvailable( tab, useReferenced ) )
      {
        continue;
      }

      // A tab with child shells, such as an open dialog, is not returned.
      if ( tab.getShell().getShells().length <= 0 )
      {
        return tab;
      }
    }

    return null;
  }

  private boolean isTabAvailable( Tab t, boolean useReferenced )
  {
    // With useReferenced set, a tab is available only when empty; without it, only when its busy
    // state is idle.
    return useReferenced
      ? t.getRepositories().isEmpty()
      : t.getBusyState() == BusyState.idle;
  }

  @Nullable
  private Tab findTabOfMode( @NotNull TabMode mode, boolean useReferenced )
  {
    for ( Tab tab : getAllTabs() )
    {
      if ( tab.getWindowType() != mode )
      {
        continue;
      }

      if ( isTabAvailable( tab, useReferenced ) )
      {
        if ( tab.getShell().getShells().length <= 0 )
        {
          return tab;
        }
      }
    }

    return null;
  }

  @NotNull
  private List<Tab> findTabsShowing( @NotNull Repository5 repo, @Nullable TabMode mode )
  {
    List<Tab> tabs = new ArrayList<>();

    for ( Tab tab : getAllTabs() )
    {
      TabMode m = tab.getWindowType();
      if ( tab.getRepositories().contains( repo ) )
      {
        if ( mode == null || mode == m )
        {
          tabs.add( tab );
        }
      }
    }

    return tabs;
  }

  private Collection<Tab> getAllTabs()
  {
    // A HashSet removes duplicate tabs but gives no defined order to callers.
    Set<Tab> tabs = new HashSet<>();

    for ( Page page : context.getTabBar().getItems() )
    {
      if ( page instanceof Tab tab )
      {
        tabs.add( tab );
      }
    }

    return tabs;
  }

  @NotNull
  private ChangeBatch parseLineSuffix( @NotNull String path )
  {
    Integer line = null;

    // The last colon counts only if it is neither the first nor the last character. Example:
    // "a.txt:7" gives ("a.txt", 6), while "a.txt:x" keeps the path and gives a null line.
    int lsIndex = path.lastIndexOf( ':' );
    if ( lsIndex > 0 && lsIndex < path.length() - 1 )
    {
      String lineStr = path.substring( lsIndex + 1 );

      try
      {
        line = Integer.parseInt( lineStr ) - 1;
        path = path.substring( 0, lsIndex );
      }
      catch ( NumberFormatException e )
      {
        // No line number suffix.
      }
    }
    return new ChangeBatch( path, line );
  }

  private static void showLicenseExpiry( @NotNull LicenseInfo license, @NotNull ErrorReporter reporter )
  {
    Cleanup.assertEdt();

    Long daysLeft = license.getExpiry().daysUntil( new Date() );
    // A null result means no expiry notice is shown; otherwise the day count is put into the
    // message.
    if ( daysLeft == null )
    {
      return;
    }

    ErrorDialogs.showError( "sgOnPremiseLicenseExpired", "On-Premise License",
      "Your company's on-premise license has expired.",
      ProductInfo.getAppName() + " will stop working in " + daysLeft + " days. Please contact your administrators to extend the license.",
      false, reporter );
  }

}
