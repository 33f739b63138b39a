package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class BulletMarker {
  protected BulletMarker (final int start, final @Nullable Boolean bullet, final int level, final @NotNull Object key) {
    this.start = start;
    this.bullet = bullet;
    this.level = level;
    this.key = key;
  }

  final int start;
  final @Nullable Boolean bullet;

  final int level;

  // Identifies the list of a bullet point: ordered bullet points with the same key
  // share one Bullet and thus its numbering.
  final Object key;
}
