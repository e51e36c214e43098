/*
 * Empty package-private class that declares no fields or methods.
 */
package LorroBex;

class BaseElement {
}
