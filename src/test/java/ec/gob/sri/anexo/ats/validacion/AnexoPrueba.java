/*
 * Shared fixtures and drivers for the annex validation tests. The XML constants each hold one
 * valid record of a section, with amounts that agree with each other. cambiar, seccion and anexo
 * edit those records and assemble them into a full annex. validar and validarDuplicados run the
 * two validations the way the desktop caller does, and errores and advertencias turn the filled
 * ContextoErrores into searchable text. The database counter and the cached common database are
 * static, so they are shared by every test class that uses them in one JVM.
 */
package ec.gob.sri.anexo.ats.validacion;

import static org.junit.jupiter.api.Assertions.assertTrue;

import ec.gob.sri.anexo.ats.validacion.llamador.LlamadorValidacion;
import ec.gob.sri.anexo.ats.validacion.util.OrigenValidacion;
import ec.gob.sri.anexo.exceptions.ExcepcionErroresExcedidos;
import ec.gob.sri.anexo.validacion.modelo.ContextoErrores;
import ec.gob.sri.anexo.validacion.modelo.ErrorDetalleAnexoValidacion;
import ec.gob.sri.anexo.validacion.modelo.ErrorValidacion;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.sql.DataSource;

/** Annexes written as the callers hand them in, and runs of the module as the DIMM caller starts it. */
final class AnexoPrueba {

    /**
     * A local payment: pagoLocExt 01 with the three foreign-payment fields set to NA. It is
     * embedded in COMPRA, RECAP and VALOR_FIDEICOMISO, so an edit through cambiar reaches it
     * inside those records.
     */
    static final String PAGO_LOCAL = "<pagoExterior><pagoLocExt>01</pagoLocExt><paisEfecPago>NA</paisEfecPago>"
            + "<aplicConvDobTrib>NA</aplicConvDobTrib><pagExtSujRetNorLeg>NA</pagExtSujRetNorLeg></pagoExterior>";
    /**
     * A purchase that passes with no errors. The taxed base is 1000.00 and the VAT is 150.00, the
     * 15% rate for May 2024. Withholding 312 is 1.75% of 1000.00, which gives 17.50. The retention
     * is dated two days after the 10/05/2024 emission, inside the period.
     */
    static final String COMPRA = "<detalleCompras><codSustento>01</codSustento><tpIdProv>01</tpIdProv>"
            + "<idProv>1790012441001</idProv><tipoComprobante>01</tipoComprobante><parteRel>NO</parteRel>"
            + "<fechaRegistro>10/05/2024</fechaRegistro><establecimiento>001</establecimiento><puntoEmision>001</puntoEmision>"
            + "<secuencial>000000123</secuencial><fechaEmision>10/05/2024</fechaEmision><autorizacion>11</autorizacion>"
            + "<baseNoGraIva>0.00</baseNoGraIva><baseImponible>0.00</baseImponible><baseImpGrav>1000.00</baseImpGrav>"
            + "<montoIce>0.00</montoIce><montoIva>150.00</montoIva><valorRetBienes>0.00</valorRetBienes>"
            + "<valorRetServicios>0.00</valorRetServicios><valRetServ100>0.00</valRetServ100>" + PAGO_LOCAL
            + "<formasDePago><formaPago>20</formaPago></formasDePago><air><detalleAir><codRetAir>312</codRetAir>"
            + "<baseImpAir>1000.00</baseImpAir><porcentajeAir>1.75</porcentajeAir><valRetAir>17.50</valRetAir></detalleAir></air>"
            + "<fechaEmiRet1>12/05/2024</fechaEmiRet1></detalleCompras>";
    /**
     * One refund with a taxed base of 200.00 and VAT of 30.00 (15%), matching the 200.00 and 30.00
     * that COMPRA_REEMBOLSO carries.
     */
    static final String REEMBOLSO = "<reembolso><tipoComprobanteReemb>01</tipoComprobanteReemb><tpIdProvReemb>01</tpIdProvReemb>"
            + "<idProvReemb>1790012549001</idProvReemb><establecimientoReemb>001</establecimientoReemb>"
            + "<puntoEmisionReemb>002</puntoEmisionReemb><secuencialReemb>000000777</secuencialReemb>"
            + "<fechaEmisionReemb>05/05/2024</fechaEmisionReemb><autorizacionReemb>22</autorizacionReemb>"
            + "<baseImponibleReemb>0.00</baseImponibleReemb><baseImpGravReemb>200.00</baseImpGravReemb>"
            + "<baseNoGraIvaReemb>0.00</baseNoGraIvaReemb><montoIceRemb>0.00</montoIceRemb><montoIvaRemb>30.00</montoIvaRemb></reembolso>";
    /** A purchase of voucher type 41 below 1000, with one refund and no withholdings. */
    static final String COMPRA_REEMBOLSO = cambiar(cambiar(cambiar(cambiar(cambiar(COMPRA, "tipoComprobante", "41"),
            "baseImpGrav", "200.00"), "montoIva", "30.00"), "formasDePago", null), "air", null)
            .replace("</detalleCompras>", "<reembolsos>" + REEMBOLSO + "</reembolsos></detalleCompras>");
    /**
     * A sale covering 3 vouchers, with a taxed base of 600.00 and VAT of 90.00 (15%).
     */
    static final String VENTA = "<detalleVentas><tpIdCliente>04</tpIdCliente><idCliente>1790012646001</idCliente>"
            + "<tipoComprobante>18</tipoComprobante><numeroComprobantes>3</numeroComprobantes><baseNoGraIva>0.00</baseNoGraIva>"
            + "<baseImponible>0.00</baseImponible><baseImpGrav>600.00</baseImpGrav><montoIva>90.00</montoIva></detalleVentas>";
    /**
     * Establishment sales of 600.00, the same amount as the VENTA taxed base.
     */
    static final String VENTA_ESTABLECIMIENTO = "<ventaEst><codEstab>001</codEstab><ventasEstab>600.00</ventasEstab></ventaEst>";
    /**
     * An export under regime 40, which the catalog knows; the shipment and emission dates fall in
     * May 2024.
     */
    static final String EXPORTACION = "<detalleExportaciones><exportacionDe>01</exportacionDe><tipoComprobante>01</tipoComprobante>"
            + "<distAduanero>028</distAduanero><anio>2024</anio><regimen>40</regimen><correlativo>00012345</correlativo>"
            + "<docTransp>CEC1234567</docTransp><fechaEmbarque>15/05/2024</fechaEmbarque><establecimiento>001</establecimiento>"
            + "<puntoEmision>001</puntoEmision><secuencial>000000200</secuencial><autorizacion>33</autorizacion>"
            + "<fechaEmision>14/05/2024</fechaEmision></detalleExportaciones>";
    /**
     * A card settlement: total consumption 200.00 is zero-rated 0.00 plus taxed 200.00, VAT is
     * 30.00, and withholding 3440 at 2.75% of 200.00 gives 5.50.
     */
    static final String RECAP = "<detalleRecap><establecimientoRecap>01</establecimientoRecap>"
            + "<identificacionRecap>1790012743001</identificacionRecap><tipoComprobante>01</tipoComprobante>"
            + "<numeroRecap>000123</numeroRecap><fechaPago>20/05/2024</fechaPago><tarjetaCredito>04</tarjetaCredito>"
            + "<fechaEmisionRecap>19/05/2024</fechaEmisionRecap><consumoCero>0.00</consumoCero><consumoGravado>200.00</consumoGravado>"
            + "<totalConsumo>200.00</totalConsumo><montoIva>30.00</montoIva><comision>5.00</comision>"
            + "<valorRetBienes>0.00</valorRetBienes><valorRetServicios>0.00</valorRetServicios><valRetServ100>0.00</valRetServ100>"
            + PAGO_LOCAL + "<establecimiento>001</establecimiento><puntoEmision>001</puntoEmision><secuencial>000000300</secuencial>"
            + "<autorizacion>44</autorizacion><fechaEmision>20/05/2024</fechaEmision><air><detalleAir><codRetAir>3440</codRetAir>"
            + "<baseImpAir>200.00</baseImpAir><porcentajeAir>2.75</porcentajeAir><valRetAir>5.50</valRetAir></detalleAir></air></detalleRecap>";
    /**
     * A trust value: 5% of the individual amount 500.00 gives the 25.00 withheld.
     */
    static final String VALOR_FIDEICOMISO = "<detalleFValor><tipoFideicomiso>01</tipoFideicomiso><totalF>1000.00</totalF>"
            + "<individualF>500.00</individualF><porRetF>5</porRetF><valorRetF>25.00</valorRetF>" + PAGO_LOCAL + "</detalleFValor>";
    /**
     * The beneficiary record wraps VALOR_FIDEICOMISO inside fValor, so a cambiar on a value field
     * reaches it through this record as well.
     */
    static final String FIDEICOMISO = "<detalleFideicomisos><tipoBeneficiario>02</tipoBeneficiario>"
            + "<idBeneficiario>1712345675</idBeneficiario><rucFideicomiso>1790012549001</rucFideicomiso>"
            + "<fValor>" + VALOR_FIDEICOMISO + "</fValor></detalleFideicomisos>";
    /**
     * Cancelled vouchers with sequence range 50 to 52. Tests make the range inverted by setting
     * secuencialFin to 49, or use an unknown type instead of 01.
     */
    static final String ANULADO = "<detalleAnulados><tipoComprobante>01</tipoComprobante><establecimiento>001</establecimiento>"
            + "<puntoEmision>001</puntoEmision><secuencialInicio>000000050</secuencialInicio><secuencialFin>000000052</secuencialFin>"
            + "<autorizacion>55</autorizacion></detalleAnulados>";
    /**
     * One financial-yield withholding: 2% of the 100.00 base gives 2.00.
     */
    static final String RETENCION_REND = "<detalleRetencion><estabRetencion>001</estabRetencion><ptoEmiRetencion>001</ptoEmiRetencion>"
            + "<secRetencion>000000400</secRetencion><autRetencion>66</autRetencion><fechaEmiRet>25/05/2024</fechaEmiRet>"
            + "<airRend><detalleAirRend><codRetAir>323</codRetAir><deposito>10000.00</deposito><baseImpAir>100.00</baseImpAir>"
            + "<porcentajeAir>2</porcentajeAir><valRetAir>2.00</valRetAir></detalleAirRend></airRend></detalleRetencion>";
    /**
     * The yield record holds RETENCION_REND as its only retention.
     */
    static final String RENDIMIENTO = "<detalleRendFinancieros><retenido>02</retenido><idRetenido>0912345675</idRetenido>"
            + "<retenciones>" + RETENCION_REND + "</retenciones></detalleRendFinancieros>";

    /**
     * Counter that gives each new database a distinct name; the pre-increment makes the first one
     * prueba1.
     */
    private static int bases;
    /**
     * Created on first use and then reused, so tests that change catalog rows must call nuevaBase
     * instead.
     */
    private static DataSource baseComun;

    private AnexoPrueba() {
    }

    /** Replaces the content of every element with that name; null removes the elements. */
    static String cambiar(String xml, String elemento, String valor) {
        // (?s) lets the match span line breaks, and the lazy .*? matches each element pair on its
        // own rather than from the first opening tag to the last closing one. quoteReplacement
        // makes a $ or \ in the value literal. The match needs the exact tag <name>, so <montoIva>
        // does not touch <montoIvaRemb>. A missing element leaves the text unchanged.
        return xml.replaceAll("(?s)<" + elemento + ">.*?</" + elemento + ">",
                valor == null ? "" : Matcher.quoteReplacement("<" + elemento + ">" + valor + "</" + elemento + ">"));
    }

    /** An annex of the period: the header, with its other leaves, and the sections as given. */
    static String anexo(String anio, String mes, String cabecera, String secciones) {
        // The informant type and ID are fixed. Year and month go in as the given strings, cabecera
        // is placed after Mes, and the sections follow it.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><iva><TipoIDInformante>R</TipoIDInformante>"
                + "<IdInformante>1790012344001</IdInformante><Anio>" + anio + "</Anio><Mes>" + mes + "</Mes>"
                + cabecera + secciones + "</iva>";
    }

    static String seccion(String nombre, String... registros) {
        // Records are joined with no separator; no records gives an empty section element.
        return "<" + nombre + ">" + String.join("", registros) + "</" + nombre + ">";
    }

    /** A fresh H2 database loaded with the shipped catalog script. */
    static DataSource nuevaBase() throws SQLException {
        return LlamadorValidacion.crearBase("prueba" + ++bases);
    }

    /** The database of the tests that leave the shipped catalogs as they are. */
    static DataSource baseComun() throws SQLException {
        // Lazy creation means the first test that needs the common database pays for loading the
        // script.
        if (baseComun == null) {
            baseComun = nuevaBase();
        }
        return baseComun;
    }

    static ContextoErrores validar(String xml) throws Exception {
        // The limit of 10000 messages keeps ordinary tests from ending in
        // ExcepcionErroresExcedidos.
        return validar(baseComun(), xml, 10000);
    }

    /** ValidacionAnexoAts as the desktop caller starts it: the annex file and a JDBC connection. */
    static ContextoErrores validar(DataSource base, String xml, int maximoErrores) throws Exception {
        ContextoErrores contexto = new ContextoErrores(maximoErrores);
        // This caller hands the validation a file path and a File, so the annex text has to be
        // written to disk first.
        File archivo = File.createTempFile("anexo", ".xml");
        // The connection is closed when the run ends, whether it returns or throws.
        try (Connection conexion = base.getConnection()) {
            Files.writeString(archivo.toPath(), xml);
            new ValidacionAnexoAts().validar(1L, archivo.getPath(), null, contexto, 1L, archivo, conexion);
        } finally {
            // The temporary file is deleted even when validar throws, and the exception,
            // ExcepcionErroresExcedidos included, still reaches the caller.
            archivo.delete();
        }
        return contexto;
    }

    /** Validates each record of the cases alone in its section, and checks that the message of the case is filed. */
    static void comprobarFallas(String anio, String mes, String seccion, String[][] casos) throws Exception {
        // Each case is a pair of record XML and an expected message fragment.
        for (String[] caso : casos) {
            // Each record is validated in an annex of its own, so a message caused by one case
            // cannot make another case pass.
            String errores = errores(validar(anexo(anio, mes, "", seccion(seccion, caso[0]))));
            // The failure message includes all the filed text, so a changed wording shows up at
            // once.
            assertTrue(errores.contains(caso[1]), caso[1] + " no aparece en:\n" + errores);
        }
    }

    /** ValidacionDuplicadosAts as the desktop caller starts it; returns how the run ended. */
    static ExcepcionErroresExcedidos validarDuplicados(String xml, ContextoErrores contexto) {
        // The exception is returned rather than thrown, so a test can inspect the filled context
        // and how the run ended. A null result means the run finished without exceeding the limit.
        try {
            // The annex comes from UTF-8 bytes in memory with origin DIMM; no file or connection
            // is passed.
            new ValidacionDuplicadosAts(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)),
                    OrigenValidacion.DIMM).validar(1L, "anexo.xml", null, contexto, 1L);
            return null;
        } catch (ExcepcionErroresExcedidos e) {
            return e;
        }
    }

    /** Every filed block: its header, then its messages. */
    static String errores(ContextoErrores contexto) {
        // Each block header and each message is written followed by '\n'. An empty context gives
        // "", which the tests of valid records compare against.
        StringBuilder texto = new StringBuilder();
        for (ErrorDetalleAnexoValidacion bloque : contexto.getListaErroresDetalle()) {
            texto.append(bloque.getEncabezado()).append('\n');
            for (ErrorValidacion error : bloque.getListaErrores()) {
                texto.append(error.getMensaje()).append('\n');
            }
        }
        return texto.toString();
    }

    static String advertencias(ContextoErrores contexto) {
        // Warnings are joined with '\n' and no trailing separator; no warnings gives "".
        return contexto.getListaWarningsAcumulados().stream().map(ErrorValidacion::getMensaje)
                .collect(Collectors.joining("\n"));
    }

    static int ocurrencias(String texto, String parte) {
        // Pattern.quote makes the fragment literal. The limit of -1 keeps trailing empty pieces,
        // so a match at the very end still counts. For example, "a:b:" split on ":" gives three
        // pieces, so the count is 2. Empty text gives one piece, so the count is 0.
        return texto.split(Pattern.quote(parte), -1).length - 1;
    }
}
