package norterex;

/** Whether an {@link ItemWriter}'s target can be written. */
enum WriterState {
    WRITABLE,
    READ_ONLY
}
