package LorroBex;

import java.util.Vector;

class PfxAuthSafe extends AsnSet {
    Vector contentInfos = this.items;

    PfxAuthSafe() {
        super(0x30, PfxContentInfo::new);
    }
}
