/*
 * Package-private interface that declares no members; it only marks types.
 */
package LorroBex;

interface Session {
}
