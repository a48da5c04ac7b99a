package ec.gob.sri.anexo.catalogo.modelo;

/**
 * Tipo de identificacion permitido en una transaccion: el codigo reportado en el anexo y la letra
 * del tipo de identificacion (R, C, P, F ...).
 */
public class SecuencialesTransacciones {

    private final String codigoSecuencTrans;
    private final String codigoIdentificacion;

    public SecuencialesTransacciones(String codigoSecuencTrans, String codigoIdentificacion) {
        this.codigoSecuencTrans = codigoSecuencTrans;
        this.codigoIdentificacion = codigoIdentificacion;
    }

    public String getCodigoSecuencTrans() {
        return codigoSecuencTrans;
    }

    public String getCodigoIdentificacion() {
        return codigoIdentificacion;
    }
}
