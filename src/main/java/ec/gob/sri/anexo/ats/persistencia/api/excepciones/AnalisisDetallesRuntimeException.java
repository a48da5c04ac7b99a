package ec.gob.sri.anexo.ats.persistencia.api.excepciones;

/**
 * Error al leer el documento XML del anexo.
 */
public class AnalisisDetallesRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public AnalisisDetallesRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
