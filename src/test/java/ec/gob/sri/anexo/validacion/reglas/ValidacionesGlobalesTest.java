/*
 * Checks the identification rules of ValidacionesGlobales: cedulas under type 'C', three kinds of
 * RUC, and the final-consumer, 'P' and null cases.
 */
package ec.gob.sri.anexo.validacion.reglas;

import static ec.gob.sri.anexo.validacion.reglas.ValidacionesGlobales.validaIdentificacion;
import static ec.gob.sri.anexo.validacion.reglas.ValidacionesGlobales.validaRuc;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ValidacionesGlobalesTest {

    @Test
    void cedula() {
        assertTrue(validaIdentificacion('C', "1712345675"));
        assertFalse(validaIdentificacion('C', "1712345676")); // digito verificador
        assertFalse(validaIdentificacion('C', "2512345675")); // provincia 25
        assertTrue(validaIdentificacion('C', "3012345678")); // provincia 30
        assertFalse(validaIdentificacion('C', "1762345674")); // tercer digito 6
        assertFalse(validaIdentificacion('C', "171234567"));
    }

    @Test
    void rucDePersonaNaturalSociedadPrivadaYEntidadPublica() {
        // Each valid RUC is followed by two variants that must both fail: the same number with one
        // of its first ten digits changed, and the same number with the 001 suffix turned into
        // 000.
        assertTrue(validaRuc("1712345675001"));
        assertFalse(validaRuc("1712345676001"));
        assertFalse(validaRuc("1712345675000"));
        assertTrue(validaRuc("1790012344001"));
        assertFalse(validaRuc("1790012345001"));
        assertFalse(validaRuc("1790012344000"));
        assertTrue(validaRuc("1760001040001"));
        assertFalse(validaRuc("1760001050001"));
        assertFalse(validaRuc("1760001040000"));
        assertFalse(validaRuc("1780012344001")); // tercer digito 8
        assertTrue(validaIdentificacion('R', "1760001040001"));
    }

    @Test
    void consumidorFinalOtrosTiposYNumeroNulo() {
        // 'F' accepts 9999999999999 but not a valid RUC, and 'P' accepts AB12345 but not an empty
        // string. null gives false from both methods instead of throwing.
        assertTrue(validaIdentificacion('F', "9999999999999"));
        assertFalse(validaIdentificacion('F', "1790012344001"));
        assertTrue(validaIdentificacion('P', "AB12345"));
        assertFalse(validaIdentificacion('P', ""));
        assertFalse(validaIdentificacion('C', null));
        assertFalse(validaRuc(null));
    }
}
