package norterex;

/** What a text is shown as: a label keeps no mnemonic marks. */
enum TextCategory {
    label
}
