package bktrack.parser;

/** Reads a route from a directions feed. */
public interface Parser {
	Route parse();
}
