package LorroBex;

/** PFX ::= SEQUENCE { version, authSafe ContentInfo, macData OPTIONAL }. */
class PfxData extends ChainedDecoder {
    BodyDecoder authSafe = this.body;
}
