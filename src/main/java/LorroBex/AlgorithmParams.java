/*
 * Decodes and re-encodes a DER AlgorithmIdentifier. parseFrom reads the OID first and picks a
 * parameter codec by that OID. It then decodes any bytes left before the sequence end with that
 * codec. writeTo emits the OID and the parameters inside the SEQUENCE tag.
 */
package LorroBex;

import java.util.Arrays;

/** AlgorithmIdentifier ::= SEQUENCE { algorithm OID, parameters OPTIONAL }. */
class AlgorithmParams extends BaseCodec {
    AsnOid oid = new AsnOid();
    String algorithmOid;
    BaseCodec parameters = new NullTagCodec();
    byte[] parameterBytes;

    AlgorithmParams() {
        super(0x30);
    }

    @Override
    protected int parseFrom(byte[] bytes, int pos) {
        pos = this.oid.decode(bytes, pos);
        this.algorithmOid = this.oid.id;
        String id = String.valueOf(this.oid.id);
        // The PBES2 OID gets Pbes2Params, and PBES1 or PKCS#12 PBE OIDs get Pbes1Params. Any other
        // OID gets a plain BaseCodec, which accepts any tag.
        if (id.equals("1.2.840.113549.1.5.13")) {
            this.parameters = new Pbes2Params();
        } else if (id.equals("1.2.840.113549.1.5.12") || id.startsWith("1.2.840.113549.1.12.1.")) {
            this.parameters = new Pbes1Params();
        } else {
            this.parameters = new BaseCodec();
        }
        // Parameters are optional. With no bytes left before end, parameterBytes stays null and
        // the chosen codec is never decoded.
        if (pos < this.end) {
            this.parameterBytes = Arrays.copyOfRange(bytes, pos, this.end);
            this.parameters.decode(bytes, pos);
        }
        // Returns the sequence end whatever the parameter codec consumed.
        return this.end;
    }

    @Override
    void writeTo(TagWriter out) {
        TagWriter fields = new TagWriter();
        this.oid.writeTo(fields);
        this.parameters.writeTo(fields);
        fields.wrapWithTag(this.tag);
        out.writeRaw(fields.toByteArray());
    }
}
