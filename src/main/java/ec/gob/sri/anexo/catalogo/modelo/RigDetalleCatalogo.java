package ec.gob.sri.anexo.catalogo.modelo;

import java.math.BigDecimal;

/**
 * Fila de un catalogo generico, con su valor numerico (por ejemplo, un porcentaje).
 */
public class RigDetalleCatalogo {

    private final BigDecimal valorNumerico;

    public RigDetalleCatalogo(BigDecimal valorNumerico) {
        this.valorNumerico = valorNumerico;
    }

    public BigDecimal getValorNumerico() {
        return valorNumerico;
    }
}
