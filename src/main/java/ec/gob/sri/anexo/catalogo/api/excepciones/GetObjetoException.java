package ec.gob.sri.anexo.catalogo.api.excepciones;

/**
 * No fue posible obtener un objeto de los catalogos con los datos recibidos.
 */
public class GetObjetoException extends Exception {

    private static final long serialVersionUID = 1L;

    public GetObjetoException(String message, Throwable cause) {
        super(message, cause);
    }
}
