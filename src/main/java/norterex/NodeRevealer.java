/*
 * Reveals a requested node from the UI thread. If the RevealProvider reports the target as already
 * revealed, only a log line is written; otherwise the provider's reveal task is created in the
 * background. setProvider must be called before any reveal, since provider_ starts out null. With
 * allowAutomaticShow the work runs under ProgressRunner with a cancelable "Reveal Commit" progress
 * dialog; without it, the work runs silently on the executor.
 */
package norterex;

import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeRevealer implements Revealer {
  public NodeRevealer(final Executor executor, final ErrorReporter errorReporter) {
    executor_ = executor;
    errorReporter_ = errorReporter;
  }

  @Override
  public void reveal(@NotNull final RevealRequest item) {
    revealNode(item, true, null);
  }

  @Override
  public void revealNode(@NotNull final RevealRequest target, final boolean allowAutomaticShow, @Nullable final RevealContext revealMonitor) {
    Cleanup.assertEdt();
    log_.debug("Reveal " + target + " (showProgressDialog=" + allowAutomaticShow + ")");
    // A context supplied by the caller takes precedence over the provider's default monitor.
    target.setContext(revealMonitor != null ? revealMonitor : provider_.getMonitor());

    if (provider_.isRevealed(target)) {
      log_.debug("  ... revealing existing node");
    } else {
      final UpdateJob job = (callback, token) -> {
        token.setCancelable(true);
        final long startTime = System.currentTimeMillis();
        try {
          log_.debug("  ... runnable");
          provider_.createRevealTask(target, callback, token);
        } catch (final GraphException ignored) {
          throw new CancellationException2();
        } catch (final RepositoryException ex) {
          ErrorDialogs.showError(ex, false, errorReporter_);
        }
        // keep the progress dialog visible for at least 300 ms
        if (allowAutomaticShow) {
          final long endTime = System.currentTimeMillis();
          // Pads short runs when a dialog is shown: a task that finishes in 120 ms sleeps a
          // further 180 ms, passed to Sleeper as 0.18 seconds.
          if (endTime - startTime < 300) {
            Sleeper.sleep((300 - (endTime - startTime)) / 1000.0);
          }
        }
        return null;
      };

      if (allowAutomaticShow) {
        // Adapts the dialog's progress to Action3. Only non-null text is forwarded, and progress
        // counts are ignored.
        ProgressRunner.run((progress, token) -> job.run(new Action3() {
          @Override
          public void setText(@Nullable final String text) {
            if (text != null) progress.setText(text);
          }

          @Override
          public void setProgress(final long current, final long max) {
          }
        }, token), executor_, "Reveal Commit", true, true, errorReporter_);
      } else {
        // With no dialog there is nowhere to report a cancellation, so it is only logged as a
        // warning.
        executor_.execute(() -> {
          try {
            job.run(Action3.NONE, CancelToken.NONE);
          } catch (final CancellationException2 cancellation) {
           log_.warn(cancellation.getMessage());
          }
        });
      }
    }
  }

  public void setProvider(@NotNull final RevealProvider provider) {
    provider_ = provider;
  }

  @NotNull
  public RevealContext getMonitor() {
    return provider_.getMonitor();
  }

  private static final Logger log_ = LoggerFactory.getLogger("norterex.log.reveal");

  private RevealProvider provider_;
  private final Executor executor_;
  private final ErrorReporter errorReporter_;
}
