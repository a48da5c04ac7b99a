package ec.gob.sri.anexo.catalogo.modelo;

import java.util.Date;

/**
 * Concepto de retencion en la fuente de impuesto a la renta, vigente desde fechaInicio y hasta
 * antes de fechaFin (null: sin fin). Con marcaPorcentajeLibre "S" el porcentaje lo informa el
 * contribuyente.
 */
public class ItemConceptosRetencionValidacion {

    private final double porcentaje;
    private final String marcaPorcentajeLibre;
    private final Date fechaInicio;
    private final Date fechaFin;

    public ItemConceptosRetencionValidacion(double porcentaje, String marcaPorcentajeLibre, Date fechaInicio,
            Date fechaFin) {
        this.porcentaje = porcentaje;
        this.marcaPorcentajeLibre = marcaPorcentajeLibre;
        this.fechaInicio = fechaInicio;
        this.fechaFin = fechaFin;
    }

    public double getPorcentaje() {
        return porcentaje;
    }

    public String getMarcaPorcentajeLibre() {
        return marcaPorcentajeLibre;
    }

    public Date getFechaInicio() {
        return fechaInicio;
    }

    public Date getFechaFin() {
        return fechaFin;
    }
}
