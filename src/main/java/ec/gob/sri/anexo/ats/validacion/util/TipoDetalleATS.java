/*
 * Detail types; ProcesadorDuplicadosImpl maps each one to its message provider.
 */
package ec.gob.sri.anexo.ats.validacion.util;

public enum TipoDetalleATS {
    ANULADOS,
    COMPRAS,
    EXPORTACIONES,
    FIDEICOMISOS,
    RECAPS,
    RENDIMIENTOS_FINANCIEROS,
    VENTAS,
    VENTAS_ESTABLECIMIENTO
}
