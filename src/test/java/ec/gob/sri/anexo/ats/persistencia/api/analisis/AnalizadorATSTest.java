/*
 * Tests AnalizadorATS on small in-memory annexes. The header is read first. Each
 * verificarContenido call then moves to the next section and sets the flag for it, such as
 * isTieneVentas. The analizarX(n) methods return batches of at most n records while
 * isTieneMasDetalles is true. The tests also pin how one record is flattened into single values
 * and nested lists, and that malformed XML surfaces as AnalisisDetallesRuntimeException.
 */
package ec.gob.sri.anexo.ats.persistencia.api.analisis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ec.gob.sri.anexo.ats.persistencia.api.excepciones.AnalisisDetallesRuntimeException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class AnalizadorATSTest {

    private static AnalizadorATS analizador(String xml) {
        // The annex text is encoded as UTF-8 bytes, so the analyzer reads it as a plain byte
        // stream, as it would read a file.
        return new AnalizadorATS(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void leeCadaSeccionEnLotesYMueveLaSeccionActual() {
        // The XML comment between Anio and Mes must not count as a header value, which is why the
        // header below has exactly two entries.
        AnalizadorATS analizador = analizador("<iva><Anio>2024</Anio><!-- c --><Mes>05</Mes>"
                + "<ventas><v><n>1</n></v><v><n>2</n></v><v><n>3</n></v></ventas>"
                + "<ventasEstablecimiento><e><n>4</n></e><e><n>5</n></e></ventasEstablecimiento><anulados/></iva>");
        UnidadInformacion cabecera = analizador.analizarCabecera();
        assertEquals("2024", cabecera.getValorIndividual("Anio"));
        assertEquals(2, cabecera.getDatosIndividuales().size());

        analizador.verificarContenido();
        assertFalse(analizador.isTieneCompras());
        assertTrue(analizador.isTieneVentas());
        List<String> leidos = new ArrayList<>();
        List<Integer> lotes = new ArrayList<>();
        // Three ventas records read in batches of 2 give batches of 2 and then 1;
        // isTieneMasDetalles turns false after the last batch.
        while (analizador.isTieneMasDetalles()) {
            List<UnidadInformacion> lote = analizador.analizarVentas(2);
            lotes.add(lote.size());
            lote.forEach(u -> leidos.add(u.getValorIndividual("n")));
        }
        assertEquals(List.of(2, 1), lotes);

        analizador.verificarContenido();
        assertFalse(analizador.isTieneVentas());
        assertTrue(analizador.isTieneVentasEstablecimiento());
        // Only one of the two establishment records is read (batch size 1), so isTieneMasDetalles
        // stays true and record 5 is left unread.
        leidos.add(analizador.analizarVentasEstablecimiento(1).get(0).getValorIndividual("n"));
        assertTrue(analizador.isTieneMasDetalles());

        analizador.verificarContenido(); // the record not read is passed over
        assertTrue(analizador.isTieneAnulados());
        assertFalse(analizador.isTieneMasDetalles());
        // The empty anulados element is the last section, so one more move leaves no section flag
        // set.
        analizador.verificarContenido();
        assertFalse(analizador.isTieneAnulados());
        // Record 5 is absent from the list, which shows that moving on skips the unread rest of a
        // section.
        assertEquals(List.of("1", "2", "3", "4"), leidos);
        analizador.terminarAnalisis();
    }

    @Test
    void unRegistroTieneListasGruposAplanadosYHojasComoElementos() {
        AnalizadorATS analizador = analizador("<iva><Anio>2024</Anio><compras><detalleCompras><idProv> 17 </idProv>"
                + "<pagoExterior><pagoLocExt>01</pagoLocExt></pagoExterior>"
                + "<formasDePago><formaPago>20</formaPago><formaPago>01</formaPago></formasDePago>"
                + "<air><detalleAir><codRetAir>312</codRetAir></detalleAir></air><vacio/></detalleCompras></compras></iva>");
        analizador.analizarCabecera();
        analizador.verificarContenido();
        UnidadInformacion compra = analizador.analizarCompras(10).get(0);
        // Leaf text is kept as written, surrounding spaces included; nothing is trimmed.
        assertEquals(" 17 ", compra.getValorIndividual("idProv"));
        // A group that is not a list (pagoExterior) is flattened: its leaves become values of the
        // record and the group name itself has no value.
        assertEquals("01", compra.getValorIndividual("pagoLocExt"));
        assertNull(compra.getValorIndividual("pagoExterior"));
        // An empty element yields the empty string, not null, which distinguishes it from an
        // absent one.
        assertEquals("", compra.getValorIndividual("vacio"));
        // formasDePago becomes a list with one unit per formaPago, in document order, so index 1
        // is the second payment form, 01.
        assertEquals("01", compra.getListaDatos("formasDePago").get(1).getValorIndividual("formaPago"));
        assertEquals("312", compra.getListaDatos("air").get(0).getValorIndividual("codRetAir"));
        // A list element that is absent from the record yields null, not an empty list.
        assertNull(compra.getListaDatos("reembolsos"));
        // Leaves inside a list stay in their list units and are not copied up into the record's
        // own values.
        assertNull(compra.getValorIndividual("formaPago"));
    }

    @Test
    void unXmlMalFormadoEsAnalisisDetallesRuntimeException() {
        // The closing tag </id> does not match <idProv>. The header and the section move still
        // succeed, and the failure appears only when the purchase records are parsed.
        AnalizadorATS analizador = analizador("<iva><Anio>2024</Anio><compras><detalleCompras><idProv>1</id></compras></iva>");
        analizador.analizarCabecera();
        analizador.verificarContenido();
        assertThrows(AnalisisDetallesRuntimeException.class, () -> analizador.analizarCompras(10));
    }
}
