package LorroBex;

/** Takes the cursor of a page still to be read. */
public interface PageProvider {
    void setNextPage(String cursor);
}
