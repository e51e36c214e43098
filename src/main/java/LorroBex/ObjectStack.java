/*
 * Last-in, first-out stack on a Vector whose last element is the top; pop and peek throw
 * CryptoException 3501 when empty.
 */
package LorroBex;

import java.util.Vector;

public class ObjectStack
{
  private Vector items = new Vector();

  public void push(Object item)
  {
    this.items.add(item);
  }

  public Object pop() {
    if (isEmpty()) {
      throw new CryptoException(3501, 
        "Stack is empty.");
    }

    Object item = this.items.get(size() - 1);
    this.items.removeElementAt(size() - 1);
    return item;
  }

  public Object peek() {
    if (isEmpty()) {
      throw new CryptoException(3501, 
        "Stack is empty.");
    }

    return this.items.get(size() - 1);
  }

  public int size() {
    return this.items.size();
  }

  public boolean isEmpty() {
    return size() == 0;
  }

  public void clear() {
    this.items.clear();
  }

  /**
   * Index 0 is the top and 1 the element beneath it; there is no emptiness or range check, so a
   * bad index fails inside Vector.get.
   */
  public Object peekAt(int index) {
    return this.items.get(size() - index - 1);
  }
}
