/*
 * Abstract base type with no members of its own.
 */
package LorroBex;

abstract class RangeCoderBase {
}
