/*
 * Mutable pair of strings held in the public fields first and second.
 */
package LorroBex;

class StringPair
{
  public String first;
  public String second;
}
