package norterex;

/**
 * Display options of a laid-out graph; NONE keeps the defaults.
 */
public interface LayoutOptions {
    LayoutOptions NONE = new LayoutOptions() {
    };
}
