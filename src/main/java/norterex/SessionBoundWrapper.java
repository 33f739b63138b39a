/*
 * Cancellation token that also reports cancellation once its session is no longer active, so work
 * tied to a superseded or closed cache stops; setBusy is passed through unchanged.
 */
package norterex;

class SessionBoundWrapper implements CancelToken
{
	final CancelToken delegate;
	final CacheSession session;
	SessionBoundWrapper( CacheSession session, CancelToken delegate )
	{
		this.session=session;
		this.delegate=delegate;
	}
	@Override
	public boolean isCancelled()
	{
		return delegate.isCancelled()||!session.isActive();
	}
	@Override
	public void setBusy( boolean cancelled )
	{
		delegate.setBusy( cancelled );
	}
}
