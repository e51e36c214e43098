/*
 * Adds nothing to ComponentBase; it only gives it another, package-private class name.
 */
package LorroBex;

class BaseAlias extends ComponentBase {

}
