package ec.gob.sri.anexo.exceptions;

/**
 * Se lanza cuando los errores reportados en una validacion sobrepasan el limite permitido.
 */
public class ExcepcionErroresExcedidos extends Exception {

    private static final long serialVersionUID = 1L;

    public ExcepcionErroresExcedidos(String message) {
        super(message);
    }
}
