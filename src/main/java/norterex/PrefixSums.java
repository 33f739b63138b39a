package norterex;

/** The weight and the cost of all lines before a line. */
record PrefixSums(double weight, double cost) {
}
