/*
 * Declares three constants, EFFECTIVE, LOCAL and GLOBAL, with no fields or behaviour.
 */
package norterex;

public enum ConfigScope {
    EFFECTIVE,

    LOCAL,

    GLOBAL
}
