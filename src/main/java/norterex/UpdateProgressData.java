package norterex;

/** How much of the package has been downloaded. */
record UpdateProgressData(long done, long size) {
}
