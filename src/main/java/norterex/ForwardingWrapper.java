/*
 * A base for RichTextSink decorators: every method passes its arguments unchanged to the delegate
 * given at construction and returns its result. Subclasses therefore override only the calls they
 * change. Style state such as the current colour, column and length lives in the delegate, so
 * queries reflect everything written through any wrapper of it.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ForwardingWrapper implements RichTextSink {

	/**
	 * Fixed for the wrapper's lifetime; there is no setter to swap it.
	 */
	private final RichTextSink delegate;

	protected ForwardingWrapper(@NotNull RichTextSink delegate) {
		this.delegate = delegate;
	}

	@Override
	public void setBold(boolean b) {
		delegate.setBold(b);
	}

	@Override
	public void setItalic(boolean b) {
		delegate.setItalic(b);
	}

	@Override
	public void setUnderline(boolean b) {
		delegate.setUnderline(b);
	}

	@Override
	public void setStrikeThrough(boolean b) {
		delegate.setStrikeThrough(b);
	}

	@Override
	public void setHighlight(boolean b) {
		delegate.setHighlight(b);
	}

	@Override
	public void setCode(boolean b) {
		delegate.setCode(b);
	}

	@Override
	public void setFontSizeDelta(int i) {
		delegate.setFontSizeDelta(i);
	}

	@Override
	public void setIndent(int i) {
		delegate.setIndent(i);
	}

	@Override
	public ColorKey getColor() {
		return delegate.getColor();
	}

	@Override
	public void setColor(@Nullable ColorKey key) {
		delegate.setColor(key);
	}

	@Override
	public void setBackground(@Nullable ColorKey key) {
		delegate.setBackground(key);
	}

	@Override
	public void setLink(@Nullable ColorKey key) {
		delegate.setLink(key);
	}

	@Override
	public void appendText(@Nullable String title) {
		delegate.appendText(title);
	}

	@Override
	public void ensureNewlines(int i) {
		delegate.ensureNewlines(i);
	}

	@Override
	public int getColumn() {
		return delegate.getColumn();
	}

	@Override
	public void appendBold(@Nullable String s) {
		delegate.appendBold(s);
	}

	@Override
	public void appendItalic(@Nullable String s) {
		delegate.appendItalic(s);
	}

	@Override
	public void appendStrikeThrough(@Nullable String s) {
		delegate.appendStrikeThrough(s);
	}

	@Override
	public void appendHighlight(@Nullable String s) {
		delegate.appendHighlight(s);
	}

	@Override
	public void appendLink(@NotNull String key, @NotNull String value) {
		delegate.appendLink(key, value);
	}

	@Override
	public void appendColored(@Nullable String s, @NotNull ColorKey key) {
		delegate.appendColored(s, key);
	}

	@Override
	public int getLength() {
		return delegate.getLength();
	}

	@Override
	public void addLineBullet(Boolean aBoolean) {
		delegate.addLineBullet(aBoolean);
	}

	@Override
	public void addLineFormat(@Nullable Boolean aBoolean, int i, @NotNull Object o) {
		delegate.addLineFormat(aBoolean, i, o);
	}

}
