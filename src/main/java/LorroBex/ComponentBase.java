/*
 * An empty base class with no members of its own.
 */
package LorroBex;

class ComponentBase {
}
