/*
 * Unchecked exception for ATS validation failures. Each constructor passes the message and/or
 * cause straight to RuntimeException.
 */
package ec.gob.sri.anexo.ats.validacion.excepciones;

public class ValidacionATSRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ValidacionATSRuntimeException() {
    }

    public ValidacionATSRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    public ValidacionATSRuntimeException(String message) {
        super(message);
    }

    public ValidacionATSRuntimeException(Throwable cause) {
        super(cause);
    }

}
