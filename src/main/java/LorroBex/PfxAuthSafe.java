/*
 * A DER SEQUENCE (tag 0x30) whose elements are each decoded as a PfxContentInfo.
 */
package LorroBex;

import java.util.function.Supplier;

class PfxAuthSafe extends AsnSet {
    PfxAuthSafe() {
        super(0x30, new Supplier<BaseCodec>() {
            @Override
            public BaseCodec get() {
                return new PfxContentInfo();
            }
        });
    }
}
