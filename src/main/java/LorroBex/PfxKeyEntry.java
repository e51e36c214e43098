/*
 * Plain holder grouping one key's local id, friendly name and its two key forms.
 */
package LorroBex;

class PfxKeyEntry {
    String localKeyId;
    String friendlyName;
    PfxShroudedKeyBag shroudedKey;
    PrivateKeyInfoData keyInfo;
}
