package norterex;

/** Told which change range of an overview ruler was clicked. */
public interface StripeClickListener {
    void handleStripeClick(DiffRange range);
}
