/*
 * Turns clicks on the diff gutter into button actions. hitTest returns the first ButtonArea from
 * the painter's last paint that contains the point. onButtonClicked passes that button's segment
 * and side flag to the painter's buttonListener.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.Nullable;

class DiffClickHandler extends VirtualMouseHandler {
    final SideBySideDiffPainter owner;

    DiffClickHandler(SideBySideDiffPainter owner) {
        this.owner = owner;
    }

    @Override
    @Nullable
    protected ButtonArea hitTest(int x, int y) {
        for (ButtonArea ba : (List<ButtonArea>) owner.markers) {
            if (ba.bounds.contains(x, y)) {
                return ba;
            }
        }
        return null;
    }

    @Override
    protected void onClick(Object target) {
        ButtonArea marker = (ButtonArea) target;
        owner.buttonListener.buttonClicked(marker.diffItem, marker.leftSide);
    }
}
