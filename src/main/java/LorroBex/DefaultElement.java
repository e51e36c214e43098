/*
 * A concrete BaseElement that adds no members of its own.
 */
package LorroBex;

public class DefaultElement extends BaseElement {
  public DefaultElement() {
  }
}
