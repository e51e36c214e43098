package LorroBex;

class PfxAuthSafe extends AsnSet {
    PfxAuthSafe() {
        super(0x30, PfxContentInfo::new);
    }
}
