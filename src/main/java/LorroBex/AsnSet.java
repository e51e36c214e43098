/*
 * Decodes a constructed element into a list of children. Each child is made fresh by the supplier
 * and decoded in turn until the content end.
 */
package LorroBex;

import java.util.Vector;
import java.util.function.Supplier;

/** A SET or SEQUENCE OF elements of one kind. */
class AsnSet extends BaseCodec {
    Vector items = new Vector();
    private final Supplier<BaseCodec> item;

    AsnSet(int tag, Supplier<BaseCodec> item) {
        super(tag);
        this.item = item;
    }

    @Override
    protected int parseFrom(byte[] data, int pos) {
        // Cleared so that decoding again does not keep the earlier children.
        this.items.clear();
        while (pos < this.end) {
            BaseCodec element = this.item.get();
            pos = element.decode(data, pos);
            // A child whose tag does not match returns the same position. Throwing here stops the
            // loop from spinning on it.
            if (!element.complete) {
                throw new CryptoException(446, "Error decoding.");
            }
            this.items.add(element);
        }
        return this.end;
    }

    BaseCodec getElement(int index) {
        return (BaseCodec) this.items.get(index);
    }
}
