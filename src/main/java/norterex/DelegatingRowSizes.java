/*
 * Forwards every RowSizes query unchanged to a wrapped instance, so a subclass can override only
 * the queries it changes.
 */
package norterex;

import org.jetbrains.annotations.Nullable;

/**
 * A RowSizes that delegates to another RowSizes instance.
 */
public class DelegatingRowSizes implements RowSizes {

    private final RowSizes delegate;

    /**
     * Protected, so outside the package only subclasses can create one.
     */
    protected DelegatingRowSizes(RowSizes delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean isSkipped(Object row) {
        return delegate.isSkipped(row);
    }

    @Override
    @Nullable
    public Integer getFirstSize(Object row) {
        return delegate.getFirstSize(row);
    }

    @Override
    @Nullable
    public Integer getSecondSize(Object row) {
        return delegate.getSecondSize(row);
    }

}
