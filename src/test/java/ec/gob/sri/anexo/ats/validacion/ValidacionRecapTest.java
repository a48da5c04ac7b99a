/*
 * Checks recap records of a 2024/05 annex, with validarRecap wrapping one record in the annex and
 * running validar. The unchanged RECAP must give neither errors nor warnings, and each row changes
 * one field and names a message fragment. A total only slightly off must warn without failing.
 */
package ec.gob.sri.anexo.ats.validacion;

import static ec.gob.sri.anexo.ats.validacion.AnexoPrueba.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ec.gob.sri.anexo.validacion.modelo.ContextoErrores;

import org.junit.jupiter.api.Test;

class ValidacionRecapTest {

    private static ContextoErrores validarRecap(String recap) throws Exception {
        return validar(anexo("2024", "05", "", seccion("recap", recap)));
    }

    @Test
    void recapCorrectoNoReportaNada() throws Exception {
        ContextoErrores contexto = validarRecap(RECAP);
        assertEquals("", errores(contexto));
        assertEquals("", advertencias(contexto));
    }

    @Test
    void cadaFallaDeUnRecapSeReporta() throws Exception {
        // Three date rules are covered: fechaPago outside the period, fechaEmisionRecap after it,
        // and the retention fechaEmision before it, plus a date not written as dd/MM/yyyy. The
        // codRetAir rows 340 and 999 show that a code no longer in force and an unknown code get
        // different messages.
        String[][] casos = {
            {cambiar(RECAP, "establecimientoRecap", "02"), "IDENTIFICACION DEL ESTABLECIMIENTO en Recap [02] no es válido"},
            {cambiar(RECAP, "identificacionRecap", "1790012743000"), "LA IDENTIFICACION RECAP [1790012743000] no es válido para el TIPO [R]"},
            {cambiar(RECAP, "tipoComprobante", "18"), "El CODIGO DE TIPO DE COMPROBANTE [18] en Recap no es válido."},
            {cambiar(RECAP, "fechaPago", "20/06/2024"), "La FECHA DE PAGO [20/06/2024] no pertenece al PERIODO"},
            {cambiar(RECAP, "fechaEmisionRecap", "01/06/2024"), "La FECHA DE EMISION [01/06/2024] debe ser anterior"},
            {cambiar(RECAP, "fechaEmision", "30/04/2024"), "RETENCION [30/04/2024] debe pertenecer o ser posterior"},
            {cambiar(RECAP, "fechaPago", "2024-05-20"), "La FECHA DE PAGO [2024-05-20] no es correcta."},
            {cambiar(RECAP, "tarjetaCredito", "99"), "El CODIGO DE TARJETA DE CREDITO [99] en Recap no es válido."},
            {cambiar(RECAP, "totalConsumo", "250.00"), "El TOTAL DEL CONSUMO [250.00] debe ser igual"},
            {cambiar(RECAP, "montoIva", "20.00"), "El MONTO DE IVA [20.00] reportado no corresponde"},
            {cambiar(RECAP, "comision", "300.00"), "El valor de la COMISION [300.00] es mayor"},
            {cambiar(RECAP, "valorRetServicios", "30.00"), "RETENCION IVA SERVICIOS [30.00] no debe ser mayor al 70%"},
            {cambiar(RECAP, "pagoLocExt", "07"), "La informacion de PAGO LOCAL O AL EXTERIOR del Recap tiene los siguientes problemas:"},
            {cambiar(RECAP, "codRetAir", "340"), "RETENCION EN LA FUENTE [340] no está vigente."},
            {cambiar(RECAP, "codRetAir", "999"), "RETENCION EN LA FUENTE [999] es inválido."},
            {cambiar(RECAP, "valRetAir", "50.00"), "MONTO DE RETENCION DE RENTA [50.00] debe ser igual"},
        };
        comprobarFallas("2024", "05", "recap", casos);
        // Raising totalConsumo to 202.00 only warns, while 250.00 in the table is an error. The
        // total check therefore tolerates a small gap and fails somewhere between the two.
        ContextoErrores cercano = validarRecap(cambiar(RECAP, "totalConsumo", "202.00"));
        assertFalse(cercano.isHasErrors(), errores(cercano));
        assertTrue(advertencias(cercano).contains("El TOTAL DEL CONSUMO [202.00] es diferente"), advertencias(cercano));
    }
}
