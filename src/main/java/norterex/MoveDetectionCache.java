/*
 * Holds cached matches for one change specification, option set and tree comparison, shared by
 * whichever CacheSession was started last. matches lets callers decide whether this cache fits a
 * new request; startSession hands out a new session, which makes any earlier session inactive;
 * close clears the map and weight and makes every session inactive. The mutable fields below are
 * read and written by CacheSession while holding lock.
 */
package norterex;

import com.miratra.q.core.prop.PropDescBase;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class MoveDetectionCache implements AutoCloseable
{
	static final PropDescBase cacheWeightProp = new CacheWeightProperty();

	@NotNull
	private final ChangeSpec key;
	@NotNull
	private final CompareOptions config;
	@NotNull
	final TreeState comparison;

	// guards the mutable state below
	final Object lock= new Object();
	final Map<CacheKey,CachedMatch> cache = new HashMap<>();

	@Nullable
	CompareOptions cachedConfig;
	long cachedWeight;
	@Nullable
	CacheSession session;
	boolean closed;

	MoveDetectionCache( @NotNull ChangeSpec key, @NotNull CompareOptions config, @NotNull TreeState comparison )
	{
		this.key=key;
		this.config=config;
		this.comparison=comparison;
	}

	@Override
	public void close()
	{
		synchronized( lock )
		{
			closed=true;
			session=null;
			cache.clear();
			cachedWeight=0;
		}
	}

	boolean matches( @NotNull ChangeSpec otherKey, @NotNull CompareOptions otherConfig, @NotNull TreeState otherComparison )
	{
		return this.key.equals( otherKey )&&CompareOptions.isEquivalent( this.config, otherConfig )&&this.comparison.equals( otherComparison );
	}

	@NotNull
	CacheSession startSession()
	{
		synchronized( lock )
		{
			Check.isTrue( !closed );

			session=new CacheSession( this );

			return session;
		}
	}
}
