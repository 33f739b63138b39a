/*
 * Wraps a string that toString returns; equality stays Object identity.
 */
package norterex;

public class TextLabel
  {
    private final String text;

    public TextLabel( String text )
      {
        this.text = text;
      }

    @Override
    public String toString()
      {
        return this.text;
      }

  }
