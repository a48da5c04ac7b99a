package ec.gob.sri.anexo.ats.validacion.util;

/**
 * Este enum se utiliza para segmentar el origen de la validación, es decir, si la validación se realiza desde el proceso de carga de anexo o si se valida directamente
 * en PVE. De acuerdo a este origen se podrán hacer validaciones especiales.
 */
public enum OrigenValidacion {
    CORE, // Cuando la validación se llama desde subir anexo
    DIMM     // Cuando la validación se llama desde PVE
}
