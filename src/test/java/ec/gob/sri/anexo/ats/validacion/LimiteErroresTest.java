/*
 * Checks that a run ends with ExcepcionErroresExcedidos once the filed error messages exceed the
 * ContextoErrores maximum, and that the count is of messages, not blocks.
 */
package ec.gob.sri.anexo.ats.validacion;

import static ec.gob.sri.anexo.ats.validacion.AnexoPrueba.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ec.gob.sri.anexo.exceptions.ExcepcionErroresExcedidos;

import org.junit.jupiter.api.Test;

class LimiteErroresTest {

    @Test
    void laValidacionTerminaCuandoLosMensajesDeErrorSobrepasanElMaximo() throws Exception {
        // Three records with unknown types file one message each; the fourth record is valid and
        // files nothing.
        String tresErrores = anexo("2024", "05", "", seccion("anulados", cambiar(ANULADO, "tipoComprobante", "97"),
                cambiar(ANULADO, "tipoComprobante", "98"), cambiar(ANULADO, "tipoComprobante", "99"), ANULADO));
        // A maximum of 3 holds exactly three messages without throwing.
        assertEquals(3, validar(baseComun(), tresErrores, 3).getListaErroresDetalle().size());
        assertThrows(ExcepcionErroresExcedidos.class, () -> validar(baseComun(), tresErrores, 2));

        // One record with an unknown type and an inverted range files two messages in a single
        // block, so a maximum of 1 is already exceeded.
        String dosErroresEnUnBloque = anexo("2024", "05", "", seccion("anulados",
                cambiar(cambiar(ANULADO, "tipoComprobante", "99"), "secuencialFin", "000000049")));
        assertThrows(ExcepcionErroresExcedidos.class, () -> validar(baseComun(), dosErroresEnUnBloque, 1));
    }
}
