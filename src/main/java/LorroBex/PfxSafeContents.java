/*
 * A SEQUENCE (tag 0x30) whose items are each decoded as a new PfxSafeBag; getBagCount reports how
 * many items it holds.
 */
package LorroBex;

import java.util.function.Supplier;

class PfxSafeContents extends AsnSet {
    PfxSafeContents() {
        super(0x30, new Supplier<BaseCodec>() {
            @Override
            public BaseCodec get() {
                return new PfxSafeBag();
            }
        });
    }

    int getBagCount() {
        return this.items.size();
    }
}
