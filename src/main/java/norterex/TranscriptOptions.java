package norterex;

/** How a transcript is built; there is one way so far. */
enum TranscriptOptions {
    DEFAULT
}
