package ec.gob.sri.anexo.catalogo.modelo;

/**
 * Tipo de comprobante permitido para un tipo de identificacion en una transaccion: encontrarlo
 * significa que la combinacion esta permitida.
 */
public class ItemSecuencialComprobanteValidacion {
}
