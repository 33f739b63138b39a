package norterex;

/**
 * File signature modes (plain, signed).
 */
public enum SignMode {

    plain,
    signed;

}
