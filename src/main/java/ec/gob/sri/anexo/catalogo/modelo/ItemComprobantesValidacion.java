package ec.gob.sri.anexo.catalogo.modelo;

import java.util.Date;

/**
 * Tipo de comprobante; fechaValidez es la fecha desde la que puede reportarse (null: sin limite).
 */
public class ItemComprobantesValidacion {

    private final Date fechaValidez;

    public ItemComprobantesValidacion(Date fechaValidez) {
        this.fechaValidez = fechaValidez;
    }

    public Date getFechaValidez() {
        return fechaValidez;
    }
}
