package LorroBex;

/** The parsed statement a handler runs for; the metadata handlers get none. */
public class QueryDefinition {
}
