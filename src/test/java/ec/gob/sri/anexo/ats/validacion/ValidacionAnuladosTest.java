/*
 * Checks the exact text filed for cancelled vouchers: a valid record adds nothing, and each faulty
 * record gets its own block with a header and its message.
 */
package ec.gob.sri.anexo.ats.validacion;

import static ec.gob.sri.anexo.ats.validacion.AnexoPrueba.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ValidacionAnuladosTest {

    @Test
    void unAnuladoCorrectoNoReportaNadaYLasFallasSeReportan() throws Exception {
        // The records are valid, unknown type 99, and inverted range 50 to 49, so two blocks are
        // expected, in input order.
        String errores = errores(validar(anexo("2024", "05", "", seccion("anulados", ANULADO,
                cambiar(ANULADO, "tipoComprobante", "99"), cambiar(ANULADO, "secuencialFin", "000000049")))));
        // %n expands to the platform line separator. Each header names the record's type and
        // range, so the two faulty records can be told apart.
        assertEquals(String.format("%n--> EL DETALLE DE COMPROBANTES ANULADOS DE TIPO [99], CON SECUENCIAL INICIAL [000000050] Y "
                + "SECUENCIAL FINAL [000000052] PRESENTA LOS SIGUIENTES ERRORES:%n"
                + "El TIPO DE COMPROBANTE ANULADO reportado [99] no corresponde a un tipo autorizado.%n"
                + "%n--> EL DETALLE DE COMPROBANTES ANULADOS DE TIPO [01], CON SECUENCIAL INICIAL [000000050] Y "
                + "SECUENCIAL FINAL [000000049] PRESENTA LOS SIGUIENTES ERRORES:%n"
                + "El NUMERO SECUENCIAL INICIAL [000000050] de los comprobantes de TIPO [01] es posterior al NUMERO "
                + "SECUENCIAL FINAL [000000049].%n"), errores);
    }
}
