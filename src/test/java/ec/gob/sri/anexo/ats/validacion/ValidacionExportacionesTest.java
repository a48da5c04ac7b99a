/*
 * Checks exports through the full validar run: the two helpers put export records into an annex of
 * 2024/05 or 2012/05 and return the joined error text. Correct records must give an empty text.
 * Each table row alters one field of a valid record and pairs it with a fragment of the message
 * that alteration must cause. The period picks the rules, as the expected messages show: 2024
 * wants an eight-digit correlative, an ECUAPASS regime and no FUE, while 2012 wants six digits, a
 * SICE regime, a check digit and a FUE.
 */
package ec.gob.sri.anexo.ats.validacion;

import static ec.gob.sri.anexo.ats.validacion.AnexoPrueba.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ValidacionExportacionesTest {

    /** An export of 2012/05, before the customs numbering changed: SICE regime, FUE and check digit. */
    private static final String EXPORTACION_2012 = cambiar(cambiar(cambiar(cambiar(EXPORTACION, "anio", "2012"),
            "correlativo", "001235"), "fechaEmbarque", "15/05/2012"), "fechaEmision", "14/05/2012")
            .replace("</docTransp>", "</docTransp><fue>0281200123</fue>")
            .replace("</regimen>", "</regimen><verificador>7</verificador>");

    private static String errores2024(String exportacion) throws Exception {
        return errores(validar(anexo("2024", "05", "", seccion("exportaciones", exportacion))));
    }

    private static String errores2012(String exportacion) throws Exception {
        return errores(validar(anexo("2012", "05", "", seccion("exportaciones", exportacion))));
    }

    @Test
    void exportacionesCorrectasNoReportanNada() throws Exception {
        // The second record, exportacionDe 02, has distAduanero, anio, regimen, correlativo and
        // docTransp passed as null and must still pass. The default record is rejected once
        // docTransp alone is null, so these customs fields are required only for the default kind.
        assertEquals("", errores2024(EXPORTACION + cambiar(cambiar(cambiar(cambiar(cambiar(cambiar(EXPORTACION, "exportacionDe", "02"),
                "distAduanero", null), "anio", null), "regimen", null), "correlativo", null), "docTransp", null)));
        assertEquals("", errores2012(EXPORTACION_2012));
    }

    @Test
    void cadaFallaDeUnaExportacionSeReporta() throws Exception {
        // The year rows separate a year later than the annex year (2025) from a non-numeric one
        // (20A4), and each gets its own message.
        String[][] casos = {
            {cambiar(EXPORTACION, "exportacionDe", "09"), "EXPORTACION DE reportado [09] no es valido"},
            {cambiar(EXPORTACION, "tipoComprobante", "18"), "TIPO DE COMPROBANTE DE EXPORTACION reportado [18] no es valido"},
            {cambiar(EXPORTACION, "distAduanero", "999"), "DISTRITO ADUANERO reportado [999]"},
            {cambiar(EXPORTACION, "anio", "2025"), "El ANIO DE LA EXPORTACION con refrendo [2025] no debe ser mayor"},
            {cambiar(EXPORTACION, "anio", "20A4"), "El ANIO DE LA EXPORTACION con refrendo [20A4] no es valido."},
            {cambiar(EXPORTACION, "regimen", "10"), "El TIPO DE REGIMEN reportado [IMPORTACION PARA EL CONSUMO] no es válido"},
            {cambiar(EXPORTACION, "regimen", "41"), "REGIMEN ECUAPASS reportado [41] no existe"},
            {cambiar(EXPORTACION, "correlativo", "001234"), "[001234] no es correcto. Debe tener 8 digitos"},
            {cambiar(EXPORTACION, "docTransp", null), "No ha informado el DOCUMENTO DE TRANSPORTE"},
            {cambiar(EXPORTACION, "fechaEmbarque", "15/04/2024"), "TRANSACCION para la exportacion [15/04/2024] debe pertenecer"},
            {cambiar(EXPORTACION, "fechaEmision", "01/06/2024"), "COMPROBANTE DE VENTA para la exportacion [01/06/2024] debe ser anterior"},
            {EXPORTACION.replace("</fechaEmision>", "</fechaEmision><fue>123</fue>"), "NO DEBE reportar un NUMERO DE FUE [123]"},
        };
        comprobarFallas("2024", "05", "exportaciones", casos);
        // Both a wrong digit (8) and a non-digit (X) fail the check digit. District 28 makes the
        // digit impossible to compute at all, so the digit depends on the district code.
        String[][] casos2012 = {
            {cambiar(EXPORTACION_2012, "verificador", "8"), "El CODIGO CORRELATIVO informado [001235] para una exportacion con refrendo no es valido, o el VERIFICADOR reportado [8]"},
            {cambiar(EXPORTACION_2012, "verificador", "X"), "o el VERIFICADOR reportado [X] no es correcto."},
            {cambiar(EXPORTACION_2012, "correlativo", "00001235"), "Debe tener 6 digitos"},
            {cambiar(EXPORTACION_2012, "distAduanero", "28"), "No es posible calcular el VERIFICADOR con el DISTRITO ADUANERO [28]"},
            {cambiar(EXPORTACION_2012, "regimen", "41"), "REGIMEN SICE reportado [41] no existe"},
            {cambiar(EXPORTACION_2012, "fue", null), "DEBE reportar un NUMERO DE FUE"},
        };
        comprobarFallas("2012", "05", "exportaciones", casos2012);
    }
}
