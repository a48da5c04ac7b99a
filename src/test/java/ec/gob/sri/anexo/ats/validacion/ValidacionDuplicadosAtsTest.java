/*
 * Exercises the duplicate check: each case assembles a 2024/05 annex from the AnexoPrueba
 * builders, runs validarDuplicados with a new ContextoErrores and searches the joined error text.
 * Distinct records must give a null result and no errors. Whole records repeated must give one
 * header and one 'existen otros [n]' line per record type. Child entries repeated inside one
 * record must be listed under that record, with no whole-record line.
 */
package ec.gob.sri.anexo.ats.validacion;

import static ec.gob.sri.anexo.ats.validacion.AnexoPrueba.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ec.gob.sri.anexo.validacion.modelo.ContextoErrores;

import org.junit.jupiter.api.Test;

class ValidacionDuplicadosAtsTest {

    @Test
    void registrosDistintosNoSonDuplicados() {
        // The second sale differs from VENTA only in tipoComprobante (04, against the 18 seen in
        // the message below), so this case needs the voucher type to be part of what makes two
        // sales equal. The error text is passed as the assertion message, so a failure shows the
        // whole report.
        ContextoErrores contexto = new ContextoErrores(100);
        assertNull(validarDuplicados(anexo("2024", "05", "", seccion("compras", COMPRA, COMPRA_REEMBOLSO)
                + seccion("ventas", VENTA, cambiar(VENTA, "tipoComprobante", "04"))), contexto));
        assertFalse(contexto.isHasErrors(), errores(contexto));
    }

    @Test
    void cadaTipoDeRegistroRepetidoSeReportaConSuMensaje() {
        // Section tag and record are read in pairs by the loop. Each section gets its record three
        // times, one original plus two repeats, which is the [2] expected below.
        String[] secciones = {"compras", COMPRA, "ventas", VENTA, "ventasEstablecimiento", VENTA_ESTABLECIMIENTO,
            "exportaciones", EXPORTACION, "recap", RECAP, "fideicomisos", FIDEICOMISO, "anulados", ANULADO,
            "rendFinancieros", RENDIMIENTO};
        StringBuilder xml = new StringBuilder();
        for (int i = 0; i < secciones.length; i += 2) {
            xml.append(seccion(secciones[i], secciones[i + 1], secciones[i + 1], secciones[i + 1]));
        }
        ContextoErrores contexto = new ContextoErrores(100);
        assertNotNull(validarDuplicados(anexo("2024", "05", "", xml.toString()), contexto));
        String errores = errores(contexto);
        for (String tipo : new String[] {"COMPRAS", "VENTAS", "VENTAS POR ESTABLECIMIENTO", "EXPORTACIONES", "RECAPS",
                "FIDEICOMISOS", "COMPROBANTES ANULADOS", "RENDIMIENTOS FINANCIEROS"}) {
            assertTrue(errores.contains(String.format("%nSE HAN DETECTADO REGISTROS DUPLICADOS DE %s.%n", tipo)), tipo);
        }
        // There are eight record types with one repeated group each, so exactly eight lines are
        // expected; a ninth would mean some group was reported twice.
        assertEquals(8, ocurrencias(errores, "existen otros [2] registros REPETIDOS."), errores);
        assertTrue(errores.contains("* Para la VENTA al CLIENTE [Tipo: 04, 1790012646001], con COMPROBANTE de TIPO [18], "
                + "existen otros [2] registros REPETIDOS."), errores);
    }

    @Test
    void losRepetidosDentroDeUnRegistroSeReportanBajoElRegistro() {
        // Each variant appends a copy of a child the record already holds, and the counts report
        // the appended copies. One added detail, retention, value or financial retention gives
        // [1], and the two added reimbursements give [2].
        String compra = COMPRA.replace("</air>", "<detalleAir><codRetAir>312</codRetAir></detalleAir></air>");
        String reembolso = COMPRA_REEMBOLSO.replace("</reembolsos>", REEMBOLSO + REEMBOLSO + "</reembolsos>");
        String recap = RECAP.replace("</air>", "<detalleAir><codRetAir>3440</codRetAir></detalleAir></air>");
        String fideicomiso = FIDEICOMISO.replace("</fValor>", VALOR_FIDEICOMISO + "</fValor>");
        String rendimiento = RENDIMIENTO.replace("</retenciones>", RETENCION_REND + "</retenciones>");
        ContextoErrores contexto = new ContextoErrores(100);
        assertNotNull(validarDuplicados(anexo("2024", "05", "", seccion("compras", compra, reembolso)
                + seccion("recap", recap) + seccion("fideicomisos", fideicomiso)
                + seccion("rendFinancieros", rendimiento)), contexto));
        String errores = errores(contexto);
        assertTrue(errores.contains(String.format("%nSE HAN DETECTADO REGISTROS DUPLICADOS DE COMPRAS.%n"
                + "* Para la COMPRA con SUSTENTO TRIBUTARIO [01], al PROVEEDOR [1790012441001], con COMPROBANTE "
                + "[Tipo: 01, 001-001-000000123, Autorizacion: 11]:%n"
                + "* ** La RETENCION DE IMPUESTO A LA RENTA con CONCEPTO DE RETENCION [312] se ha reportado REPETIDA [1] veces.%n")),
                errores);
        assertTrue(errores.contains("REEMBOLSO con COMPROBANTE [Tipo: 01, 001-002-000000777, Autorizacion: 22] y FECHA DE "
                + "EMISION [05/05/2024] se ha reportado REPETIDO [2] veces."), errores);
        assertTrue(errores.contains("CONCEPTO DE RETENCION [3440] se ha reportado REPETIDA [1] veces."), errores);
        assertTrue(errores.contains("TIPO DE FIDEICOMISO [01] se ha reportado REPETIDO [1] veces."), errores);
        assertTrue(errores.contains("SECUENCIAL [000000400] y AUTORIZACION [66] se ha reportado REPETIDO [1] veces."), errores);
        assertFalse(errores.contains("registros REPETIDOS"), errores);
    }
}
