package norterex;

/** How a settings file is written (ConfigIO): the program writes them as YAML. */
public enum ConfigFormat {
    YAML
}
