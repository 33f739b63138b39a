/*
 * Change kinds for ranges and segments; toString returns a lowercase label equal to the constant
 * name.
 */
package norterex;

public enum ChangeKind
{
   added("added"),
   removed("removed"),
   modified("modified"),
   unchanged("unchanged");

   ChangeKind(String label)
   {
      this.label = label;
   }

   @Override
   public String toString()
   {
      return label;
   }

   private final String label;
}
