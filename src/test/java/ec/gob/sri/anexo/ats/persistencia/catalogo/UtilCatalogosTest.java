/*
 * Checks the UtilCatalogos lookups whose results depend on dates, codes or identification type.
 * The tests run against one H2 database built from the shipped catalog script plus one added row.
 * The shared instance is filled once in @BeforeAll and only read by the tests.
 */
package ec.gob.sri.anexo.ats.persistencia.catalogo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ec.gob.sri.anexo.ats.validacion.llamador.LlamadorValidacion;
import ec.gob.sri.anexo.catalogo.api.enums.FuenteEnum;
import ec.gob.sri.anexo.catalogo.api.excepciones.GetObjetoException;
import ec.gob.sri.anexo.catalogo.modelo.ItemConceptosRetencionValidacion;

import java.math.BigDecimal;
import java.sql.Connection;
import java.text.SimpleDateFormat;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The lookups whose rules branch, on the catalogs of the shipped script. */
class UtilCatalogosTest {

    /**
     * One instance shared by every test, filled only by cargar, so the tests depend on that load
     * having run first.
     */
    private static final UtilCatalogos catalogos = UtilCatalogos.crearInstancia();

    @BeforeAll
    static void cargar() throws Exception {
        // The connection is closed when the block ends, after inicializarCatalogos has read what
        // it needs; the tests after that touch only the loaded instance.
        try (Connection conexion = LlamadorValidacion.crearBase("catalogos").getConnection()) {
            // Adds a sustento row with an end date, so the second lookup in the sustento test
            // finds a record whose fechaHasta is not null.
            conexion.createStatement().executeUpdate("INSERT INTO SUSTENTO_COMPROBANTE VALUES ('05', '03', '1', '02', DATE '2016-12-31')");
            catalogos.inicializarCatalogos(conexion, FuenteEnum.DIMM);
            // inicializarCatalogos must leave the connection open, because the connection is owned
            // and closed by this try block.
            assertFalse(conexion.isClosed());
        }
    }

    @Test
    void elPorcentajeDeIvaEsElVigenteElPrimerDiaDelMes() {
        // The rate is the one in force on the first day of the month: 12% for May 2016, 14% from
        // June 2016, 12% for March 2024 and 15% from April 2024.
        assertEquals(new BigDecimal("0.1200"), catalogos.obtenerPorcentajeIVA(2016, 5));
        assertEquals(new BigDecimal("0.1400"), catalogos.obtenerPorcentajeIVA(2016, 6));
        assertEquals(new BigDecimal("0.1200"), catalogos.obtenerPorcentajeIVA(2024, 3));
        assertEquals(new BigDecimal("0.1500"), catalogos.obtenerPorcentajeIVA(2024, 4));
        // A period before any catalog rate gives null rather than an exception.
        assertNull(catalogos.obtenerPorcentajeIVA(2001, 5));
    }

    @Test
    void laRetencionEsLaVigenteOLaUltimaDelCodigo() throws Exception {
        // Code 312 gives 1.0 for December 2019 and 1.75 for January 2020, so the month and year
        // select the validity period.
        assertEquals(1.0, catalogos.obtenerRetencion("312", "12", "2019").getPorcentaje());
        assertEquals(1.75, catalogos.obtenerRetencion("312", "1", "2020").getPorcentaje());
        // Code 340 has no rate in force for 2020, yet the lookup still returns its latest record,
        // ended 2019-12-31, instead of null.
        ItemConceptosRetencionValidacion vencida = catalogos.obtenerRetencion("340", "1", "2020");
        assertEquals("2019-12-31", new SimpleDateFormat("yyyy-MM-dd").format(vencida.getFechaFin()));
        assertNull(catalogos.obtenerRetencion("999", "1", "2020"));
        // A month that is not numeric fails with GetObjetoException, while an unknown code (999)
        // just gives null.
        assertThrows(GetObjetoException.class, () -> catalogos.obtenerRetencion("312", "enero", "2020"));
    }

    @Test
    void elSustentoYElComprobanteDependenDelTipoDeIdentificacion() {
        assertNull(catalogos.obtenerSustentoComprobante("01", "01", "1", "01").getFechaHasta());
        assertNotNull(catalogos.obtenerSustentoComprobante("05", "03", "1", "02").getFechaHasta());
        // A sustento and voucher pair absent for the given identification type gives null.
        assertNull(catalogos.obtenerSustentoComprobante("01", "03", "1", "01"));
        assertTrue(catalogos.existeComprobanteCompra("03", "02"));
        assertFalse(catalogos.existeComprobanteCompra("03", "01"));
        // The same voucher code is accepted or refused depending on the other codes given, here 18
        // versus 04.
        assertNotNull(catalogos.obtenerTipoComprobante("07", "18", "2"));
        assertNull(catalogos.obtenerTipoComprobante("07", "04", "2"));
    }

    @Test
    void losRegimenesSeDistinguenPorSistema() {
        // Regime 40 exists and regime 10 does not when the flag is false; regime 40 is the one
        // used by the EXPORTACION fixture.
        assertTrue(catalogos.existeRegimenAdu("40", false));
        assertFalse(catalogos.existeRegimenAdu("10", false));
        assertEquals("EXPORTACION DEFINITIVA", catalogos.obtenerRegimenAduanero("40").getTipoRegimen());
    }
}
