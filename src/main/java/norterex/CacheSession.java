/*
 * Gives one caller access to a MoveDetectionCache that works only while this is the cache's latest
 * session and the cache is open. lookup and store take the owner's lock and check isActive, so a
 * superseded or closed session returns null from lookup and drops stores. lookup also resets the
 * shared map when the options change or the weight limit drops.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Session of a {@link MoveDetectionCache}; only the most recently started
 * session of an open cache is active.
 */
public final class CacheSession
{
	@NotNull
	private final MoveDetectionCache owner;
	@Nullable
	private volatile String text;

	CacheSession( @NotNull MoveDetectionCache owner )
	{
		this.owner=owner;
	}

	public boolean isActive()
	{
		synchronized( owner.lock )
		{
			return !owner.closed&&owner.session==this;
		}
	}

	@Nullable
	CachedMatch lookup( @Nullable RelativePath leftPath, @Nullable RelativePath rightPath, @NotNull BlobComparison criteria, @NotNull CompareOptions config )
	{
		synchronized( owner.lock )
		{
			if( !isActive() ) return null;
			// check cache
			if(
				owner.cachedConfig == null ||
				!CompareOptions.isEquivalent( owner.cachedConfig, config ) ||
				owner.cachedWeight > MoveDetectionCache.cacheWeightProp.getValue() ||
				MoveDetectionCache.cacheWeightProp.getValue() == 0
			) {
				// clear cache
				owner.cache.clear();
				// The reset runs when the options differ from those of the cached entries, when
				// caching is disabled, or when the cached weight exceeds a limit lowered since,
				// e.g. 1000 cached against a new limit of 800.
				owner.cachedWeight = 0;
				owner.cachedConfig = config;
			}

			if( MoveDetectionCache.cacheWeightProp.getValue() == 0 ) return null; // disabled

			final CachedMatch match = owner.cache.get( new CacheKey( leftPath, rightPath ) );
			if( match != null ) {
				// A hit computed for other criteria clears the entire map, not just this entry.
				if( !match.getState().matches( criteria ) ) {
					// computed for other criteria => discard the cache
					owner.cache.clear();
					owner.cachedWeight = 0;
					return null;
				} else {
					return match;
				}
			} else {
				return null;
			}
		}
	}

	void store( @NotNull CachedMatch match )
	{
		synchronized( owner.lock )
		{
			if( !isActive() || MoveDetectionCache.cacheWeightProp.getValue() == 0 ) return;

			// Example: limit 1000, cachedWeight 900, weight 150 gives 150 > 100, so the match is
			// skipped; the map also never grows past 256 entries here.
			if( owner.cache.size() >= 256 || match.getWeight() > MoveDetectionCache.cacheWeightProp.getValue() - owner.cachedWeight ) {
				return; // limit reached
			}

			final CacheKey cacheKey = new CacheKey( match.leftKey(), match.rightKey() );
			if( !owner.cache.containsKey( cacheKey ) ) {
				owner.cache.put( cacheKey, match );
				owner.cachedWeight += match.getWeight();
			}
		}
	}

	void setText( @Nullable String text )
	{
		this.text=text;
	}

	@Nullable
	String getText()
	{
		return isActive() ? text : null;
	}

	@NotNull
	public CancelToken wrap( @NotNull CancelToken token )
	{
		return new SessionBoundWrapper( this, token );
	}

	@NotNull
	TreeState getComparison()
	{
		return owner.comparison;
	}
}
