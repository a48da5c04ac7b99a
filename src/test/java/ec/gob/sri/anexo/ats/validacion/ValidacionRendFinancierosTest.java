/*
 * Checks financial-yield records of a 2024/05 annex: RENDIMIENTO must give no errors both
 * unchanged and without its airRend part, and each row changes one field and names a fragment of
 * the message that change must cause.
 */
package ec.gob.sri.anexo.ats.validacion;

import static ec.gob.sri.anexo.ats.validacion.AnexoPrueba.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ValidacionRendFinancierosTest {

    @Test
    void rendimientoCorrectoNoReportaNada() throws Exception {
        assertEquals("", errores(validar(anexo("2024", "05", "", seccion("rendFinancieros", RENDIMIENTO)))));
        // a retention voucher without income-tax lines is skipped
        assertEquals("", errores(validar(anexo("2024", "05", "", seccion("rendFinancieros", cambiar(RENDIMIENTO, "airRend", null))))));
    }

    @Test
    void cadaFallaDeUnRendimientoSeReporta() throws Exception {
        // The codRetAir rows give four outcomes. 312, a code the purchase records use, is not
        // valid here; 323B2 is refused as not subject to retention; 323X is unknown. A removed
        // code reaches the message as [null] instead of failing earlier.
        String[][] casos = {
            {cambiar(RENDIMIENTO, "retenido", "09"), "El CODIGO DEL RETENIDO [09] en Rendimientos Financieros no es válido"},
            {cambiar(RENDIMIENTO, "idRetenido", "0912345676"), "El ID RETENIDO [0912345676] no es válido para el TIPO [C]."},
            {cambiar(RENDIMIENTO, "fechaEmiRet", "30/04/2024"), "RETENCION [30/04/2024] debe ser mayor o igual al periodo"},
            {cambiar(RENDIMIENTO, "codRetAir", "312"), "El CONCEPTO DE RETENCION registrado [312] no es válido."},
            {cambiar(RENDIMIENTO, "codRetAir", "323B2"), "El código 323B2 y 323C no son sujetos de retención"},
            {cambiar(RENDIMIENTO, "codRetAir", "323X"), "El CODIGO DE RETENCION [323X] es inválido."},
            {cambiar(RENDIMIENTO, "codRetAir", null), "El CODIGO DE RETENCION [null] es inválido."},
            {cambiar(RENDIMIENTO, "deposito", "50.00"), "El TOTAL DEPOSITO [50.00] debe ser mayor o igual a la BASE IMPONIBLE RENTA [100.00]."},
            {cambiar(RENDIMIENTO, "valRetAir", "20.00"), "MONTO DE RETENCION DE RENTA [20.00] no corresponde al producto"},
        };
        comprobarFallas("2024", "05", "rendFinancieros", casos);
    }
}
