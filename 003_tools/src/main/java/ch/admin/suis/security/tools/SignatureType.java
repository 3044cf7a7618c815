package ch.admin.suis.security.tools;

/**
 * Certification level of a PDF signature: an ordinary signature, or a certification that allows no
 * changes or only form filling afterwards.
 */
public enum SignatureType {
    /**
     * This is the only kind that leaves the document uncertified.
     */
    SIGNATURE,
    CERTIFICATION_NO_CHANGES_ALLOWED,
    CERTIFICATION_FORM_FILLING_ALLOWED
}
