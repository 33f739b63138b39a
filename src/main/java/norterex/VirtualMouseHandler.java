/*
 * Turns SWT mouse events on a control into clicks on targets that the subclass's hitTest finds.
 * Hover state goes to a callback on every move, enter or exit. A click fires only when the primary
 * button, with no modifier keys, is pressed and released over equal targets.
 */
package norterex;

import java.util.Objects;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.Nullable;

public abstract class VirtualMouseHandler implements Listener
{
	/**
	 * Set by attach; a later attach replaces it.
	 */
	private CursorState buttonState;
	@Nullable
	private Object pressedTarget;

	protected VirtualMouseHandler()
	{
	}

	@Override
	public void handleEvent(Event event)
	{
		if(event.type == SWT.MouseMove || event.type == SWT.MouseEnter || event.type == SWT.MouseExit)
		{
			var target = hitTest(event.x, event.y);
			var pressed = target != null;
			buttonState.set(pressed);
			// Entering or leaving the control forgets a pending press, so a drag across the border
			// never clicks.
			if(event.type != SWT.MouseMove) pressedTarget = null;
		}
		else if(event.type == SWT.MouseDown)
		{
			// A press with another button or with modifier keys clears any pending target.
			pressedTarget = isPrimaryButtonPressed(event) ? hitTest(event.x, event.y) : null;
		}
		else if(event.type == SWT.MouseUp)
		{
			if(pressedTarget != null && !isPrimaryButtonPressed(event))
			{
				pressedTarget = null;
				return;
			}

			var target = hitTest(event.x, event.y);
			// Targets are compared with equals, so hitTest may return a new but equal object on
			// release.
			if(target == null || pressedTarget == null || !Objects.equals(target, pressedTarget))
			{
				pressedTarget = null;
				return;
			}

			onClick(target);
		}
	}

	public void attach(Control control)
	{
		attach(control, null);
	}

	public void attach(Control control, @Nullable ChangeSet changeSet)
	{
		if(changeSet == null)
		{
			// Without a given change set, a new one bound to this control is created.
			changeSet = new ChangeSet("virtualMouseButton");
			changeSet.setControl(control);
		}

		control.addListener(SWT.MouseEnter, this);
		control.addListener(SWT.MouseExit, this);
		control.addListener(SWT.MouseMove, this);
		control.addListener(SWT.MouseDown, this);
		control.addListener(SWT.MouseUp, this);

		buttonState = changeSet.track(21, 100, "virtualMouseButton");
	}

	private boolean isPrimaryButtonPressed(Event event)
	{
		return event.button == 1 && (event.stateMask & SWT.MODIFIER_MASK) == 0;
	}

	@Nullable
	protected abstract Object hitTest(int x, int y);

	protected abstract void onClick(Object target);
}
