/*
 * Holds a local key id, friendly name and certificate, with no behavior.
 */
package LorroBex;

class PfxCertEntry {
    String localKeyId;
    String friendlyName;
    CertificateData certificate;
}
