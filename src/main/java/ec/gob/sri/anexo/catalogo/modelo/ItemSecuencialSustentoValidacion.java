package ec.gob.sri.anexo.catalogo.modelo;

import java.util.Date;

/**
 * Combinacion permitida de sustento tributario y tipo de comprobante; fechaHasta es null mientras
 * siga vigente.
 */
public class ItemSecuencialSustentoValidacion {

    private final Date fechaHasta;

    public ItemSecuencialSustentoValidacion(Date fechaHasta) {
        this.fechaHasta = fechaHasta;
    }

    public Date getFechaHasta() {
        return fechaHasta;
    }
}
