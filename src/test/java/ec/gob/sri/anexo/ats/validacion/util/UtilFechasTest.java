/*
 * Checks that UtilFechas.setFecha turns dd/MM/yyyy text into midnight of that day;
 * GregorianCalendar months start at zero, so 2 is March.
 */
package ec.gob.sri.anexo.ats.validacion.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

class UtilFechasTest {

    @Test
    void setFechaDaLaMedianocheDelDia() {
        assertEquals(new GregorianCalendar(2024, 2, 7).getTime(), UtilFechas.setFecha("07/03/2024"));
    }
}
