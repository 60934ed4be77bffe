package cz.obvator.sdk.exceptions;

/**
 *
 * Exception class for solving problem with digital signature certificate.
 *
 */
public class CertificateProccessingException extends Exception {
    private static final long serialVersionUID = 814859842830313903L;

    /**
     * The message becomes cause.toString(), or null when cause is null.
     */
    public CertificateProccessingException(Throwable cause) {
        super(cause);
    }
}
