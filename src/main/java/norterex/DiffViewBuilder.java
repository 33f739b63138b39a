/*
 * Builder that takes a DiffViewModel and returns a builder, so calls can be chained.
 */
package norterex;

public interface DiffViewBuilder extends Configurable
{
   DiffViewBuilder configure(DiffViewModel model);
}
