/*
 * Returns an attribute's single value. More than one value raises the array-access error, and an
 * empty array or a null value raises the missing-attribute error, both under rsb:evaluation.
 */
package LorroBex;

class SingleValueResolver implements AttributeResolver {

  @Override
  public String resolve(String[] values, String[] filter) throws LoadException {
    if (values.length > 1) {
      throw EvaluationErrors
          .create("rsb:evaluation",
              "An array was accessed as a value. Use name# to get the count, or name#1 to reference a value.",
              new Object[0]);
    }
    if (values.length > 0) {
      String str = values[0];
      if (str != null) {
        return str;
      }
    }
    throw EvaluationErrors.create("rsb:evaluation",
        "The value of the attribute could not be accessed: The attribute does not exist.",
        new Object[0]);
  }
}
