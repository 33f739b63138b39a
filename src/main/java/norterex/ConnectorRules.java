package norterex;

/**
 * Rules for drawing connectors between rows; the default draws every connector.
 */
public interface ConnectorRules {
    static ConnectorRules createDefault() {
        return new ConnectorRules() {
        };
    }
}
