/*
 * Base for graph color sets whose background, selection and border colors come from a
 * GraphColorScheme built from the same ColorLookup given to the parent class. Background maps to
 * the index-not-evaluated color, selection to index-unmodified and border to index-modified. The
 * getters are final, so subclasses cannot remap them. Each getter throws IllegalStateException if
 * the scheme returns null.
 */
package norterex;

import org.eclipse.swt.graphics.Color;
import org.jetbrains.annotations.NotNull;

public abstract class ColorSchemeBase extends AbstractGraphColors {
    /**
     * Built once per instance, so all three getters read from the same scheme object.
     */
    protected final GraphColorScheme colors;

    protected ColorSchemeBase(@NotNull ColorLookup colorLookup) {
        if (colorLookup == null) {
            reportNull(0);
        }
        super(colorLookup);
        this.colors = new GraphColorScheme(colorLookup);
    }

    @Override
    @NotNull
    public final Color getCurrentBackground() {
        Color color = this.colors.getIndexNotEvaluatedColor();
        if (color == null) {
            reportNull(1);
        }
        return color;
    }

    @Override
    @NotNull
    public final Color getSelectedBackground() {
        Color color = this.colors.getIndexUnmodifiedColor();
        if (color == null) {
            reportNull(2);
        }
        return color;
    }

    @Override
    @NotNull
    public final Color getHoverBackground() {
        Color color = this.colors.getIndexModifiedColor();
        if (color == null) {
            reportNull(3);
        }
        return color;
    }

    /**
     * Index 0 is the constructor argument and raises IllegalArgumentException; indexes 1 to 3 are
     * the getters' null results and raise IllegalStateException with no argument.
     */
    private static void reportNull(int index) {
        String template;
        switch (index) {
            default: {
                template = "Argument %s for @NotNull parameter must not be null";
                break;
            }
            case 1: 
            case 2: 
            case 3: {
                template = "@NotNull method must not return null";
                break;
            }
        }
        int argCount = index;
        switch (index) {
            default: {
                argCount = 1;
                break;
            }
            case 1: 
            case 2: 
            case 3: {
                argCount = 0;
            }
        }
        Object[] args = new Object[argCount];
        switch (index) {
            default: {
                args[0] = "0";
                break;
            }
            case 1: 
            case 2: 
            case 3: {
                break;
            }
        }
        String message = String.format(template, args);
        RuntimeException exception = null;
        switch (index) {
            default: {
                exception = new IllegalArgumentException(message);
                break;
            }
            case 1: 
            case 2: 
            case 3: {
                exception = new IllegalStateException(message);
            }
        }
        throw exception;
    }
}
