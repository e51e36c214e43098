package LorroBex;

/** State a search builder carries between the pages of one query. */
public class FilterContext {
}
