package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ForwardingWrapper implements RichTextSink {

	private final RichTextSink delegate;

	protected ForwardingWrapper(@NotNull RichTextSink delegate) {
		this.delegate = delegate;
	}

	@Override
	public void setVisible(boolean b) {
		delegate.setVisible(b);
	}

	@Override
	public void setMaximized(boolean b) {
		delegate.setMaximized(b);
	}

	@Override
	public void setFullScreen(boolean b) {
		delegate.setFullScreen(b);
	}

	@Override
	public void setModified(boolean b) {
		delegate.setModified(b);
	}

	@Override
	public void setEnabled(boolean b) {
		delegate.setEnabled(b);
	}

	@Override
	public void setLevel(int i) {
		delegate.setLevel(i);
	}

	@Override
	public ColorKey getModel() {
		return delegate.getModel();
	}

	@Override
	public void setModel(@Nullable ColorKey key) {
		delegate.setModel(key);
	}

	@Override
	public void setTarget(@Nullable ColorKey key) {
		delegate.setTarget(key);
	}

	@Override
	public void setOwner(@Nullable ColorKey key) {
		delegate.setOwner(key);
	}

	@Override
	public void setTitle(@Nullable String title) {
		delegate.setTitle(title);
	}

	@Override
	public void setIndex(int i) {
		delegate.setIndex(i);
	}

	@Override
	public void setText(@Nullable String s) {
		delegate.setText(s);
	}

	@Override
	public void setTooltip(@Nullable String s) {
		delegate.setTooltip(s);
	}

	@Override
	public void setLabel(@Nullable String s) {
		delegate.setLabel(s);
	}

	@Override
	public void setHint(@Nullable String s) {
		delegate.setHint(s);
	}

	@Override
	public void putProperty(@NotNull String key, @NotNull String value) {
		delegate.putProperty(key, value);
	}

	@Override
	public void putObject(@Nullable String s, @NotNull ColorKey key) {
		delegate.putObject(s, key);
	}

	@Override
	public int getState() {
		return delegate.getState();
	}

	@Override
	public void setFlag(Boolean aBoolean) {
		delegate.setFlag(aBoolean);
	}

	@Override
	public void applyFlag(@Nullable Boolean aBoolean, int i, @NotNull Object o) {
		delegate.applyFlag(aBoolean, i, o);
	}

}
