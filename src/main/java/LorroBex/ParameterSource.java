/*
 * Wraps one PageData, set once and returned unchanged by getPageData.
 */
package LorroBex;

public class ParameterSource {
    private final PageData pageData;

    public ParameterSource(PageData pageData) {
        this.pageData = pageData;
    }

    public PageData getPageData() {
        return pageData;
    }
}
