package LorroBex;

class PfxKeyBag extends PrivateKeyInfoData {
}
