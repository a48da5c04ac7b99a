package ec.gob.sri.anexo.validacion.modelo;

/**
 * Una advertencia de la validacion, con la etiqueta del campo o del grupo al que se refiere.
 */
public class WarningValidacion extends ErrorValidacion {

    private final String etiqueta;

    public WarningValidacion(String mensaje, Severidad severidad, String etiqueta) {
        super(mensaje, severidad);
        this.etiqueta = etiqueta;
    }
}
