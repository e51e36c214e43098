/*
 * A plain ArrayList of ParameterDef with nothing added.
 */
package LorroBex;

import java.util.ArrayList;

public class ParameterSet extends ArrayList<ParameterDef> {
}
