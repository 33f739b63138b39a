package norterex;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.NotNull;

/// Shared timer that periodically refreshes registered controls.
///
/// OWNERSHIP: Controls register and unregister themselves through here.
/// LIFECYCLE: One scheduler is kept per display. The timer runs while at least one
/// control is registered and is cancelled when the last one is removed; each
/// registered control removes itself on dispose.
/// CONCURRENCY: All methods and timer callbacks run on the SWT UI thread.
/// DETERMINISM: Callback order preserves the `LinkedHashMap` registration order;
/// toggling the phase happens before the next batch of callbacks.
public final class RefreshScheduler
{
	public static void setRefresh(@NotNull final Control control, @NotNull final Runnable refresh, final boolean visible)
	{
		Cleanup.assertEdt();
		final RefreshScheduler scheduler = getInstance(control.getDisplay());
		if (visible)
			scheduler.addControl(control, refresh);
		else if (scheduler.removeControl(control))
			control.removeListener(SWT.Dispose, scheduler.disposeListener);
	}

	static boolean isPhaseOn(@NotNull final Display display)
	{
		return getInstance(display).phaseOn;
	}

	private static final String CLASS_KEY = RefreshScheduler.class.getName();

	private static final int timerInterval = Timings.getRefreshInterval();

	private final @NotNull Display display;
	private final @NotNull Map<Control, Runnable> pendingControls = new LinkedHashMap<>();
	private final @NotNull Listener disposeListener;
	private final @NotNull Runnable timerTask;
	private boolean phaseOn = true;

	private RefreshScheduler(@NotNull final Display display)
	{
		this.display = display;
		disposeListener = event -> removeControl((Control)event.widget);
		timerTask = this::tick;
	}

	private void addControl(@NotNull final Control control, @NotNull final Runnable refresh)
	{
		if (pendingControls.putIfAbsent(control, refresh) != null)
			return;

		control.addListener(SWT.Dispose, disposeListener);
		if (pendingControls.size() == 1)
			display.timerExec(timerInterval, timerTask);
	}

	private boolean removeControl(@NotNull final Control control)
	{
		if (pendingControls.remove(control) == null)
			return false;

		if (pendingControls.isEmpty())
		{
			display.timerExec(-1, timerTask);
			phaseOn = true;
		}
		return true;
	}

	private void tick()
	{
		// Toggle the phase before callbacks so running-status animations see the same phase for
		// every refresh in this tick.
		phaseOn = !phaseOn;
		display.timerExec(timerInterval, timerTask);
		// Snapshot because a refresh callback may remove its own listener or dispose a control.
		final List<Control> controls = List.copyOf(pendingControls.keySet());
		for (final Control control : controls)
		{
			final var refresh = pendingControls.get(control);
			if (refresh != null && control.isVisible())
				refresh.run();
		}
	}

	private static @NotNull RefreshScheduler getInstance(@NotNull final Display display)
	{
		var scheduler = (RefreshScheduler)display.getData(CLASS_KEY);
		if (scheduler == null)
		{
			scheduler = new RefreshScheduler(display);
			display.setData(CLASS_KEY, scheduler);
		}
		return scheduler;
	}
}
