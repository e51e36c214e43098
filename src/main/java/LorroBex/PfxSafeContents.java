package LorroBex;

class PfxSafeContents extends AsnSet {
    PfxSafeContents() {
        super(0x30, PfxSafeBag::new);
    }

    int getBagCount() {
        return this.items.size();
    }
}
