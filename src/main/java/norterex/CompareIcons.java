/*
 * Holds a static save icon wrapping an SWT image loaded from /images/compare/; init must run
 * before getSaveIcon, which otherwise returns null.
 */
package norterex;

import org.eclipse.swt.graphics.Image;

public final class CompareIcons {

   private static CompareIcon saveIcon;

   public static void init() {
      saveIcon = createIcon("save2");
   }

   public static CompareIcon getSaveIcon() {
      return saveIcon;
   }

   private static CompareIcon createIcon(String name) {
      Image image = loadImage(name);
      return new SwtImageIcon(image);
   }

   private static Image loadImage(String name) {
      return Icons.load("/images/compare/" + name);
   }
}
