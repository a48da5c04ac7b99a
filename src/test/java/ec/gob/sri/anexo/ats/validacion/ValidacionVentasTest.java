/*
 * Checks the sales section and how it agrees with the annex header. errorDeVenta puts one sale and
 * one per-establishment record into a 2024/05 annex whose header declares establishment 001 and a
 * total of 600.00, and returns the error text. Besides single-field failures, the cases cover the
 * sales sum against totalVentas, the establishment count and sum, a voucher type not yet in force
 * and a period with no VAT rate.
 */
package ec.gob.sri.anexo.ats.validacion;

import static ec.gob.sri.anexo.ats.validacion.AnexoPrueba.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ec.gob.sri.anexo.validacion.modelo.ContextoErrores;

import java.sql.Connection;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;

class ValidacionVentasTest {

    /**
     * 600.00 matches what the single VENTA adds up to (the sum message below shows [600.00]), so
     * under CABECERA only the field under test can break the annex.
     */
    private static final String CABECERA = "<numEstabRuc>001</numEstabRuc><totalVentas>600.00</totalVentas>";
    private static final String ESTABLECIMIENTOS = seccion("ventasEstablecimiento", VENTA_ESTABLECIMIENTO);

    private static String errorDeVenta(String venta) throws Exception {
        return errores(validar(anexo("2024", "05", CABECERA, seccion("ventas", venta) + ESTABLECIMIENTOS)));
    }

    @Test
    void ventasCorrectasNoReportanNada() throws Exception {
        // VAT 60.00 is 15% of the 400.00 base, and 15.00 is 15% of 100.00. The header and
        // establishment total of 900.00 must pass without a warning, which fits 600.00 + 400.00 -
        // 100.00, with the type 04 credit note subtracted from the sum.
        String consumidorFinal = cambiar(cambiar(cambiar(cambiar(VENTA, "tpIdCliente", "07"), "idCliente", "9999999999999"),
                "baseImpGrav", "400.00"), "montoIva", "60.00");
        String notaCredito = cambiar(cambiar(cambiar(VENTA, "tipoComprobante", "04"), "baseImpGrav", "100.00"), "montoIva", "15.00");
        ContextoErrores contexto = validar(anexo("2024", "05", "<numEstabRuc>001</numEstabRuc><totalVentas>900.00</totalVentas>",
                seccion("ventas", VENTA, consumidorFinal, notaCredito)
                + seccion("ventasEstablecimiento", cambiar(VENTA_ESTABLECIMIENTO, "ventasEstab", "900.00"))));
        assertEquals("", errores(contexto));
        assertEquals("", advertencias(contexto));
    }

    @Test
    void cadaFallaDeUnaVentaSeReporta() throws Exception {
        assertTrue(errorDeVenta(cambiar(VENTA, "tpIdCliente", "01")).contains(
                "El TIPO DE IDENTIFICACION DEL CLIENTE en Ventas [01] no es válido"));
        assertTrue(errorDeVenta(cambiar(VENTA, "idCliente", "1790012646000")).contains(
                "El ID CLIENTE [1790012646000] no es válido para el TIPO [R]."));
        assertTrue(errorDeVenta(cambiar(VENTA, "tipoComprobante", "01")).contains(
                "El CODIGO TIPO DE COMPROBANTE en Ventas [01] no es válido."));
        // 72.00 does not match the VAT of VENTA. The report must also carry a line that names the
        // sale by client type and id.
        String iva = errorDeVenta(cambiar(VENTA, "montoIva", "72.00"));
        assertTrue(iva.contains("El MONTO DE IVA reportado [72.00] no corresponde"), iva);
        assertTrue(iva.contains("--> EL DETALLE DE VENTA CON TIPO ID CLIENTE [04], IDENTIFICACIóN [1790012646001]"), iva);
    }

    @Test
    void laSumaDeVentasSeComparaConElTotalDeVentas() throws Exception {
        String ventas = seccion("ventas", VENTA);
        // 700.00 against sales of 600.00 is an error, while 600.50 below only warns, so small gaps
        // are tolerated. The establishment total changes along with the header so that only the
        // sales sum is off.
        ContextoErrores distinta = validar(anexo("2024", "05", "<numEstabRuc>001</numEstabRuc><totalVentas>700.00</totalVentas>",
                ventas + seccion("ventasEstablecimiento", cambiar(VENTA_ESTABLECIMIENTO, "ventasEstab", "700.00"))));
        assertTrue(errores(distinta).contains(String.format("%n--> LOS DETALLES DE LAS VENTAS, PRESENTAN LOS SIGUIENTES ERRORES:%n"
                + "El valor de TOTAL DE VENTAS [700.00] es diferente a la sumatoria de las VENTAS [600.00]")), errores(distinta));

        ContextoErrores cercana = validar(anexo("2024", "05", "<numEstabRuc>001</numEstabRuc><totalVentas>600.50</totalVentas>",
                ventas + seccion("ventasEstablecimiento", cambiar(VENTA_ESTABLECIMIENTO, "ventasEstab", "600.50"))));
        assertFalse(cercana.isHasErrors(), errores(cercana));
        assertTrue(advertencias(cercana).contains("TOTAL DE VENTAS [600.50] no es igual a la sumatoria de las VENTAS [600.00]"));
    }

    @Test
    void unTipoDeComprobanteAunNoValidoEnElPeriodoEsError() throws Exception {
        // Voucher type 18, the one VENTA uses, is made valid only from 2024-06-01, after the
        // 2024/05 period. The change is made in the database from nuevaBase, and that database is
        // then passed to validar.
        DataSource base = nuevaBase();
        try (Connection conexion = base.getConnection()) {
            conexion.createStatement().executeUpdate("UPDATE TIPO_COMPROBANTE SET FECHA_VALIDEZ = DATE '2024-06-01' WHERE CODIGO = '18'");
        }
        String errores = errores(validar(base, anexo("2024", "05", CABECERA, seccion("ventas", VENTA) + ESTABLECIMIENTOS), 100));
        assertTrue(errores.contains("Ventas [18] no corresponde a la FECHA DE VIGENCIA [01/06/2024]"), errores);
    }

    @Test
    void lasVentasPorEstablecimientoSeComparanConLaCabecera() throws Exception {
        String ventas = seccion("ventas", VENTA);
        // Four header checks follow: numEstabRuc 002 with one establishment record, an
        // establishment total of 500.00 against the header's 600.00, sales with no establishment
        // section, and a 2012 period, before 2013/01.
        String dos = errores(validar(anexo("2024", "05", "<numEstabRuc>002</numEstabRuc><totalVentas>600.00</totalVentas>",
                ventas + ESTABLECIMIENTOS)));
        assertTrue(dos.contains("NUMERO DE ESTABLECIMIENTOS [002] es diferente al NUMERO TOTAL DE VENTAS DE ESTABLECIMIENTO [1]"), dos);

        String suma = errores(validar(anexo("2024", "05", CABECERA,
                ventas + seccion("ventasEstablecimiento", cambiar(VENTA_ESTABLECIMIENTO, "ventasEstab", "500.00")))));
        assertTrue(suma.contains("TOTAL DE VENTAS [600.00] es diferente a la sumatoria de las VENTAS DE ESTABLECIMIENTO [500.00]"), suma);

        String faltan = errores(validar(anexo("2024", "05", CABECERA, ventas)));
        assertTrue(faltan.contains("Cuando existan detalles de Ventas debe exitir Ventas Establecimiento."), faltan);

        String antes = errores(validar(anexo("2012", "05", CABECERA, ventas + ESTABLECIMIENTOS)));
        assertTrue(antes.contains("para el PERIODO [2012/5] .Esta información debe reportarse a partir del PERIODO [2013/01]."), antes);
    }

    @Test
    void unPeriodoSinPorcentajeDeIvaSeReportaUnaVezParaElAnexo() throws Exception {
        // Period 01/1999 has no VAT rate. The message must appear exactly once and must open the
        // report under the period header, even though the purchase in the annex would need that
        // rate.
        String errores = errores(validar(anexo("1999", "01", "", seccion("compras", cambiar(COMPRA, "fechaRegistro", "10/01/1999")))));
        assertEquals(1, ocurrencias(errores, "No fue posible determinar el porcentaje de IVA para el periodo reportado: 01/1999"), errores);
        assertTrue(errores.startsWith(String.format("%n--> EL PERIODO DEL ANEXO PRESENTA LOS SIGUIENTES ERRORES:")), errores);
    }
}
