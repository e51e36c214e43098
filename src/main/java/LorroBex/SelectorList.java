/*
 * An ordered, mutable ArrayList of SelectColumn items with nothing added.
 */
package LorroBex;

import java.util.ArrayList;

public class SelectorList extends ArrayList<SelectColumn> {
}
