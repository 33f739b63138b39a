package norterex;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Sash;
import org.jetbrains.annotations.NotNull;

/** A sash form whose children get their share of the space by weight, set one child at a time. */
public class WeightedSash extends SashForm {
    private static final String WEIGHT = "weightedSash.weight";

    public WeightedSash(@NotNull Composite parent, int style) {
        super(parent, style);
    }

    /** Sets the child's weight; children not given one weigh 1. */
    public void setWeight(@NotNull Control child, int weight) {
        child.setData(WEIGHT, weight);
        final List<Integer> weights = new ArrayList<>();
        for (Control control : getChildren()) {
            if (!(control instanceof Sash)) {
                final Object data = control.getData(WEIGHT);
                weights.add(data instanceof Integer value ? value : 1);
            }
        }
        setWeights(weights.stream().mapToInt(Integer::intValue).toArray());
    }
}
