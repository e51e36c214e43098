package LorroBex;

/** Receives each row a reader fills into the page. */
public interface Initializer {
    /**
     * Called after each row's values are set, before the next row starts.
     */
    void addColumns(PageData page) throws LoadException;
}
