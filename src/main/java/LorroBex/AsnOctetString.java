/*
 * DER element with tag 4 (OCTET STRING), keeping its content as raw bytes.
 */
package LorroBex;

class AsnOctetString extends BaseCodec {
    AsnOctetString() {
        super(4);
    }
}
