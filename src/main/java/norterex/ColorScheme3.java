/*
 * Declares a color scheme type that inherits every GraphColors method and adds none.
 */
package norterex;

public interface ColorScheme3 extends GraphColors {}
