/*
 * Checks trust-fund records of a 2024/05 annex: the unchanged FIDEICOMISO must give no error text,
 * and each row changes one field and names a fragment of the message that change must cause.
 */
package ec.gob.sri.anexo.ats.validacion;

import static ec.gob.sri.anexo.ats.validacion.AnexoPrueba.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ValidacionFideicomisosTest {

    @Test
    void fideicomisoCorrectoNoReportaNada() throws Exception {
        assertEquals("", errores(validar(anexo("2024", "05", "", seccion("fideicomisos", FIDEICOMISO)))));
    }

    @Test
    void cadaFallaDeUnFideicomisoSeReporta() throws Exception {
        // Several rows take valid numbers and change one digit: the beneficiary cedula ends in 6
        // instead of 5, and the trust RUC ends in 000 instead of 001. For valorRetF, the message
        // prints the value the check expects, 25.00, beside the reported 40.00.
        String[][] casos = {
            {cambiar(FIDEICOMISO, "tipoBeneficiario", "05"), "El TIPO DE BENEFICIARIO reportado [05] no es valido."},
            {cambiar(FIDEICOMISO, "idBeneficiario", "1712345676"), "IDENTIFICACION DEL BENEFICIARIO [1712345676] no es valido."},
            {cambiar(FIDEICOMISO, "rucFideicomiso", "1790012549000"), "RUC DEL FIDEICOMISO [1790012549000] no es valido."},
            {cambiar(FIDEICOMISO, "tipoFideicomiso", "09"), "El TIPO DE FIDEICOMISO especificado [09]"},
            {cambiar(FIDEICOMISO, "individualF", "1500.00"), "BENEFICIO INDIVIDUAL [1500.00] supera al MONTO DEL BENEFICIO TOTAL"},
            {cambiar(FIDEICOMISO, "porRetF", "8"), "RETENCION DE RENTA reportado [8]"},
            {cambiar(FIDEICOMISO, "valorRetF", "40.00"), "RETENCION DE RENTA [40.00] del detalle del FIDEICOMISO [1790012549001] de TIPO [01] para el BENEFICIARIO [1712345675], no es el esperado [25.00]"},
            {cambiar(FIDEICOMISO, "pagoLocExt", "09"), "PAGO LOCAL O AL EXTERIOR del detalle del FIDEICOMISO [1790012549001]"},
            {cambiar(FIDEICOMISO, "fValor", null), "No se ha reportado la informacion de PAGO LOCAL O AL EXTERIOR"},
        };
        comprobarFallas("2024", "05", "fideicomisos", casos);
    }
}
