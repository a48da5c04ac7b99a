/*
 * Pairs a message text with a Severidad, both set once in the constructor; WarningValidacion
 * extends it to add a label.
 */
package ec.gob.sri.anexo.validacion.modelo;

/**
 * Un mensaje de la validacion del anexo.
 */
public class ErrorValidacion {

    public enum Severidad {
        ERROR, WARN
    }

    private final String mensaje;
    private final Severidad severidad;

    public ErrorValidacion(String mensaje, Severidad severidad) {
        this.mensaje = mensaje;
        this.severidad = severidad;
    }

    public String getMensaje() {
        return mensaje;
    }
}
