/*
 * Tests the purchases section. COMPRA and COMPRA_REEMBOLSO together file no errors and no
 * warnings. A table of cases changes one or two elements and expects a message fragment for each.
 * Two tolerated differences are filed as warnings while the run still reports no errors.
 */
package ec.gob.sri.anexo.ats.validacion;

import static ec.gob.sri.anexo.ats.validacion.AnexoPrueba.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ec.gob.sri.anexo.validacion.modelo.ContextoErrores;

import org.junit.jupiter.api.Test;

class ValidacionComprasTest {

    private static ContextoErrores validarCompras(String... compras) throws Exception {
        // The purchases go into a May 2024 annex on the common database.
        return validar(anexo("2024", "05", "", seccion("compras", compras)));
    }

    @Test
    void comprasCorrectasNoReportanNada() throws Exception {
        ContextoErrores contexto = validarCompras(COMPRA, COMPRA_REEMBOLSO);
        assertEquals("", errores(contexto));
        assertEquals("", advertencias(contexto));
    }

    @Test
    void cadaFallaDeUnaCompraSeReporta() throws Exception {
        // Worked numbers behind the messages: VAT 100.00 is below the expected 150.00 (15% of
        // 1000.00), and 1500.01 exceeds the 1000.00 base. Rate 1 differs from the 1.75 in force
        // for May 2024, and 30.00 differs from 1.75% of 1000.00, which is 17.50. A retention dated
        // 09/05 falls before the 10/05 emission, and a 30/04 registration lies outside May.
        String[][] casos = {
            {cambiar(cambiar(COMPRA, "tpIdProv", "02"), "idProv", "1712345670"), "[1712345670] no es valido para el TIPO [C]"},
            {cambiar(COMPRA, "tpIdProv", "09"), "PROVEEDOR reportado [09] no es un valor permitido"},
            {cambiar(COMPRA, "codSustento", "07"), "SUSTENTO TRIBUTARIO reportado [07] no es permitido"},
            {cambiar(COMPRA, "tipoComprobante", "03"), "El TIPO DE COMPROBANTE reportado [03] no es permitido para proveedores de TIPO [01]"},
            {cambiar(COMPRA, "fechaRegistro", "30/04/2024"), "REGISTRO CONTABLE DEL COMPROBANTE [30/04/2024] debe pertenecer"},
            {cambiar(COMPRA, "fechaEmision", "01/06/2024"), "[01/06/2024] es posterior al periodo informado"},
            {cambiar(COMPRA, "fechaEmision", "32/13/2024"), "No fue posible procesar la FECHA DE EMISION DEL COMPROBANTE."},
            {cambiar(COMPRA, "montoIce", "2000.00"), "El MONTO DE ICE reportado [2000.00]"},
            {cambiar(COMPRA, "montoIva", "100.00"), "El MONTO DE IVA reportado [100.00] es menor al esperado: 150.00"},
            {cambiar(COMPRA, "montoIva", "1500.01"), "[1500.01] excede el valor de la BASE IMPONIBLE GRAVADA"},
            {cambiar(COMPRA, "pagoLocExt", "03"), "PAGO LOCAL O EXTERIOR contiene un valor que no es valido"},
            {cambiar(cambiar(COMPRA, "pagoLocExt", "02"), "paisEfecPago", "999"), "PAIS DE DESTINO DEL PAGO"},
            {cambiar(cambiar(COMPRA, "pagoLocExt", "02"), "aplicConvDobTrib", "TAL VEZ"), "DOBLE TRIBUTACION EN EL PAGO tiene un valor incorrecto"},
            {cambiar(COMPRA, "paisEfecPago", "840"), "PAIS AL QUE SE EFECTUA EL PAGO debe tener el valor 'NA'"},
            {cambiar(COMPRA, "pagoExterior", null), "No se ha reportado la informacion de PAGO LOCAL O EXTERIOR"},
            {cambiar(COMPRA, "formasDePago", null), "No ha reportado las FORMAS DE PAGO"},
            {cambiar(COMPRA, "formaPago", "99"), "La FORMA DE PAGO reportada [99] no es un valor permitido"},
            {cambiar(COMPRA, "codRetAir", "999"), "IMPUESTO A LA RENTA reportado [999] no es valido"},
            {cambiar(COMPRA, "porcentajeAir", "1"), "reportado [1]  no es el esperado para el periodo declarado [1.75]"},
            {cambiar(COMPRA, "valRetAir", "30.00"), "El MONTO DE RETENCION DE RENTA reportado [30.00] no coincide con el esperado [17.50]"},
            {cambiar(COMPRA, "fechaEmiRet1", "09/05/2024"), "RETENCION [09/05/2024] es anterior a la FECHA DE EMISION"},
            {cambiar(cambiar(COMPRA, "tipoComprobante", "04"), "secuencial", "000000900"), "Debe especificar el TIPO DE COMPROBANTE MODIFICADO"},
            {cambiar(COMPRA_REEMBOLSO, "reembolsos", null), "No ha reportado los REEMBOLSOS"},
            {COMPRA.replace("</detalleCompras>", "<reembolsos>" + REEMBOLSO + "</reembolsos></detalleCompras>"),
                "REEMBOLSOS para un COMPROBANTE de tipo [01]"},
            {cambiar(COMPRA_REEMBOLSO, "idProvReemb", "1790012548001"), "REEMBOLSO [1790012548001] no es valido para el TIPO [R]"},
            {cambiar(COMPRA_REEMBOLSO, "fechaEmisionReemb", "11/05/2024"), "REEMBOLSO [11/05/2024] es posterior"},
            {cambiar(COMPRA_REEMBOLSO, "montoIvaRemb", "10.00"), "PARA REEMBOLSO reportado [10.00] es incorrecto. Debería ser [30.00]"},
            {cambiar(cambiar(COMPRA_REEMBOLSO, "baseImpGravReemb", "400.00"), "montoIvaRemb", "60.00"),
                "es diferente a la suma de los REEMBOLSOS [400.00]"},
        };
        // For refunds, VAT 10.00 differs from 15% of 200.00, which is 30.00. Raising the refund
        // base to 400.00 with VAT 60.00 keeps the refund consistent, so only its sum, 400.00
        // against the purchase base of 200.00, is reported. Each case runs in its own annex.
        comprobarFallas("2024", "05", "compras", casos);
    }

    @Test
    void lasDiferenciasToleradasSonAdvertencias() throws Exception {
        // COMPRA_REEMBOLSO has no formasDePago element, so this cambiar changes nothing. The
        // payment forms come from the replace, which inserts them before reembolsos.
        ContextoErrores contexto = validarCompras(cambiar(COMPRA, "valorRetBienes", "10.00"),
                cambiar(COMPRA_REEMBOLSO, "formasDePago", "<formaPago>20</formaPago>").replace("<reembolsos>",
                        "<formasDePago><formaPago>20</formaPago></formasDePago><reembolsos>"));
        // Both differences must be warnings only, with no error filed.
        assertFalse(contexto.isHasErrors(), errores(contexto));
        String advertencias = advertencias(contexto);
        assertTrue(advertencias.contains("RETENCION IVA BIENES reportado [10.00] no coincide con el esperado [45.00]"), advertencias);
        assertTrue(advertencias.contains("Se han reportado FORMAS DE PAGO a pesar"), advertencias);
        // Exactly one warning block per purchase, so two headers in total.
        assertEquals(2, ocurrencias(advertencias, "PRESENTA LAS SIGUIENTES ADVERTENCIAS:"), advertencias);
    }
}
