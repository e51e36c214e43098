/*
 * Decodes a DSA private value as a BaseCodec element with tag 2, an INTEGER.
 */
package LorroBex;

class DsaPrivateValue extends BaseCodec {
    DsaPrivateValue() {
        super(2);
    }
}
