package norterex;

/**
 * States of the dictation flow.
 */
enum DictationState {
    IDLE,
    STARTING,
    RECORDING,
    TRANSCRIBING
}
