/*
 * Checks that ObjectStack returns items last in, first out, that peekAt(1) reaches one below the
 * top, and that popping an empty stack throws CryptoException with code 3501.
 */
package LorroBex;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ObjectStackTest {
    @Test
    void pushPopPeekAt() {
        ObjectStack stack = new ObjectStack();
        stack.push("a");
        stack.push("b");
        assertEquals("a", stack.peekAt(1));
        assertEquals("b", stack.pop());
        assertEquals(1, stack.size());
    }

    @Test
    void popEmptyThrows() {
        CryptoException e = assertThrows(CryptoException.class, () -> new ObjectStack().pop());
        assertEquals(3501, e.getCode());
        assertEquals("Stack is empty.", e.getMessage());
    }
}
