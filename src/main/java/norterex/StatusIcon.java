package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.LineAttributes;
import org.eclipse.swt.graphics.Path;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Transform;
import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;

/// Small status icon for agent output: a badge with a face and a ring above it.
///
/// Glyph conventions:
/// - running: the ring gets an inner circle on every other timer phase;
/// - failed: the mouth is turned down;
/// - read: the badge is only outlined, with a small circle above it.
///
/// LIFECYCLE: Stateless after construction; safe to paint repeatedly while the
/// display is alive.
/// CONCURRENCY: Construction and painting must stay on the SWT UI thread. The
/// stored [Display] is used for theme color resolution and the refresh phase.
public final class StatusIcon implements Brush
{
	/// Edge length of the icon grid in unscaled units.
	private static final int GRID_SIZE = 16;
	/// Diameter of the ring's outer circle.
	private static final float RING_OUTER_DIAMETER = 3.75f;
	private static final float RING_INNER_DIAMETER = 2.5f;
	/// Y center of the ring when it is part of the filled shape.
	private static final float RING_CENTER_Y = 3.125f;
	/// X coordinate of the badge left edge in the icon grid.
	private static final float DOC_X = 4.25f;
	/// Y coordinate of the badge top edge in the icon grid.
	private static final float DOC_Y = 5.75f;
	/// Width of the badge.
	private static final float DOC_WIDTH = 7.5f;
	/// Height of the badge.
	private static final float DOC_HEIGHT = 7.5f;
	/// How far the side ears stick out of the badge.
	private static final float EAR_WIDTH = 1.25f;
	private static final float DEFAULT_OUTLINE = 0.55f;
	private static final float THICK_OUTLINE = 1.1f;

	private final @NotNull AgentStatus status;
	private final int size;
	private final @NotNull Display display;
	private final float outlineWidth;
	/// Y center of the overlay ring.
	private final float centerY;

	public StatusIcon(@NotNull final AgentStatus status, final int size, @NotNull final Display display)
	{
		this.status = status;
		this.size = size;
		this.display = display;
		outlineWidth = size >= 2 || ColorKeys.hiDpi && ColorKeys.getScale(display) >= 2 ? 0.0f : DEFAULT_OUTLINE;
		// Keep the overlay ring clear of both outline strokes.
		centerY = RING_CENTER_Y + (THICK_OUTLINE + outlineWidth) / 2;
	}

	@Override
	public void paint(final int x, final int y, final int iconSize, @NotNull final GC gc)
	{
		paintIcon(x, y, iconSize, getStatusColor(), false, gc);
	}

	@Override
	public int getWidth()
	{
		return GRID_SIZE * size;
	}

	@Override
	public int getHeight()
	{
		return GRID_SIZE * size;
	}

	public void paintColored(final int x, final int y, @NotNull final Color color, @NotNull final GC gc)
	{
		paintIcon(x, y, getHeight(), color, true, gc);
	}

	public @NotNull Rectangle getBounds()
	{
		final float halfStroke = outlineWidth / 2;
		final int left = (int)Math.floor((DOC_X - EAR_WIDTH + halfStroke) * size);
		final int top = (int)Math.floor((centerY - RING_OUTER_DIAMETER / 2) * size);
		final int bottom = (int)Math.ceil((DOC_Y + DOC_HEIGHT - halfStroke) * size);
		return new Rectangle(left, top, getWidth() - 2 * left, bottom - top);
	}

	public @NotNull Color getStatusColor()
	{
		return ControlThemes.getThemeColorOrDefault(status.labelKey, display);
	}

	private void paintIcon(
		final int x,
		final int y,
		final int iconSize,
		@NotNull final Color color,
		final boolean gradientRunning,
		@NotNull final GC gc)
	{
		final Color foreground = gc.getForeground();
		final Color background = gc.getBackground();
		final LineAttributes attributes = gc.getLineAttributes();
		final int fillRule = gc.getFillRule();
		final int alpha = ColorKeys.getAlpha(gc);
		final Path outlinePath = new Path(gc.getDevice());
		final Path maskPath = new Path(gc.getDevice());
		final Transform previousTransform = new Transform(gc.getDevice());
		final Transform transform = new Transform(gc.getDevice());
		try
		{
			gc.getTransform(previousTransform);
			gc.getTransform(transform);
			final boolean read = status == AgentStatus.READ && !gradientRunning;
			final boolean phaseOn = status == AgentStatus.RUNNING && RefreshScheduler.isPhaseOn(display);
			final float scale = Math.min(size, iconSize / (float)GRID_SIZE);

			if (read)
				addCircle(outlinePath, 3.0f, 2.75f);
			addRoundedBox(outlinePath);
			if (!read)
			{
				maskPath.addPath(outlinePath);
				if (!gradientRunning)
					addRing(maskPath, RING_CENTER_Y, phaseOn);
			}
			addStatusGlyph(maskPath, scale < 2, status == AgentStatus.FAILED);

			transform.translate(
				x + (getWidth() - GRID_SIZE * scale) / 2,
				y + (iconSize - GRID_SIZE * scale) / 2);
			transform.scale(scale, scale);
			gc.setTransform(transform);
			gc.setForeground(gradientRunning ? getStatusColor() : color);
			gc.setBackground(color);
			gc.setFillRule(SWT.FILL_EVEN_ODD);

			if (gradientRunning)
			{
				gc.fillPath(maskPath);
				if (outlineWidth > 0)
					strokePath(outlinePath, transform, scale, outlineWidth, gc);
				paintOverlay(phaseOn, gc);
			}
			else
			{
				strokePath(outlinePath, transform, scale, THICK_OUTLINE, gc);
				gc.fillPath(maskPath);
			}
		}
		finally
		{
			gc.setTransform(previousTransform);
			transform.dispose();
			previousTransform.dispose();
			outlinePath.dispose();
			maskPath.dispose();
			gc.setBackground(background);
			gc.setForeground(foreground);
			gc.setLineAttributes(attributes);
			gc.setFillRule(fillRule);
			ColorKeys.setAlpha(gc, alpha);
		}
	}

	private void paintOverlay(final boolean phaseOn, @NotNull final GC gc)
	{
		final Path path = new Path(gc.getDevice());
		try
		{
			addRing(path, centerY, phaseOn);
			gc.fillPath(path);
		}
		finally
		{
			path.dispose();
		}
	}

	private static void strokePath(
		@NotNull final Path path,
		@NotNull final Transform transform,
		final float scale,
		final float outlineWidth,
		@NotNull final GC gc)
	{
		gc.setLineAttributes(new LineAttributes(outlineWidth, SWT.CAP_ROUND, SWT.JOIN_ROUND));
		// Half-pixel snapping keeps the common one-width outline crisp.
		transform.translate(-.5f / scale, -.5f / scale);
		gc.setTransform(transform);
		gc.drawPath(path);
		transform.translate(.5f / scale, .5f / scale);
		gc.setTransform(transform);
	}

	private static void addRing(@NotNull final Path path, final float center, final boolean phaseOn)
	{
		addCircle(path, RING_OUTER_DIAMETER, center);
		if (phaseOn)
			addCircle(path, RING_INNER_DIAMETER, center);
	}

	private static void addCircle(@NotNull final Path path, final float diameter, final float centerY)
	{
		path.addArc(
			(GRID_SIZE - diameter) / 2,
			centerY - diameter / 2,
			diameter,
			diameter,
			0,
			360);
		path.close();
	}

	private static void addRoundedBox(@NotNull final Path path)
	{
		final float x = DOC_X;
		final float y = DOC_Y;
		final float width = DOC_WIDTH;
		final float height = DOC_HEIGHT;
		final float cornerRadius = 1.5f;
		final float earHalfHeight = 1.5f;
		path.moveTo(x + cornerRadius, y);
		path.lineTo(x + width - cornerRadius, y);
		path.quadTo(x + width, y, x + width, y + cornerRadius);
		path.lineTo(x + width, y + height / 2 - earHalfHeight);
		path.lineTo(x + width + EAR_WIDTH, y + height / 2 - earHalfHeight);
		path.lineTo(x + width + EAR_WIDTH, y + height / 2 + earHalfHeight);
		path.lineTo(x + width, y + height / 2 + earHalfHeight);
		path.lineTo(x + width, y + height - cornerRadius);
		path.quadTo(x + width, y + height, x + width - cornerRadius, y + height);
		path.lineTo(x + cornerRadius, y + height);
		path.quadTo(x, y + height, x, y + height - cornerRadius);
		path.lineTo(x, y + height / 2 + earHalfHeight);
		path.lineTo(x - EAR_WIDTH, y + height / 2 + earHalfHeight);
		path.lineTo(x - EAR_WIDTH, y + height / 2 - earHalfHeight);
		path.lineTo(x, y + height / 2 - earHalfHeight);
		path.lineTo(x, y + cornerRadius);
		path.quadTo(x, y, x + cornerRadius, y);
		path.close();
	}

	private static void addStatusGlyph(@NotNull final Path path, final boolean compact, final boolean failedFace)
	{
		final float eyeDiameter = 1.1f;
		final float centerWidth = 0.21f;
        final int[] sides;
		for (final int side : sides = new int[]{-1, 1})
		{
            final float eyeX = 8.0f + side * 7.5f * centerWidth;
			path.addArc(eyeX - eyeDiameter / 2, 7.8999996f, eyeDiameter, eyeDiameter, 0, 360);
			path.close();
		}

		final float strokeWidth = compact ? 3.25f : 3;
		final float thickness = compact ? 0.8f : 0.65f;
		final float mouthOffset = compact ? 0.61f : 0.67f;
		final float mouthTopY = 5.75f + 7.5f * mouthOffset;
		final float bulgeY = failedFace ? mouthTopY + thickness : mouthTopY;
		final float controlY = bulgeY + (failedFace ? -2 : 2) * thickness;
        final float left = 8 - strokeWidth / 2;
        final float right = 8 + strokeWidth / 2;
		final float gradientOffset = 0.7f;
		final float ribbonThickness = 0.35f;
		path.moveTo(left, bulgeY);
		path.quadTo(8, controlY, right, bulgeY);
		path.quadTo(right + ribbonThickness,
			bulgeY + ribbonThickness,
			right,
			bulgeY + gradientOffset);
		path.quadTo(8, controlY + gradientOffset, left, bulgeY + gradientOffset);
		path.quadTo(left - ribbonThickness,
			bulgeY + ribbonThickness,
			left,
			bulgeY);
		path.close();
	}
}
