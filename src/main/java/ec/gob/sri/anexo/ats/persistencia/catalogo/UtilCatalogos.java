/*
 * Keeps the tax catalogs that the validation rules query in memory, in one shared instance.
 * inicializarCatalogos runs one query per catalog table over the caller's connection and builds
 * every map or list from the rows. Only after all of them are built does it replace the fields.
 * The lookup methods then answer from memory by joining their arguments into the same composite
 * keys used while loading. Until the first load completes every map is empty, so lookups return
 * null or false.
 */
package ec.gob.sri.anexo.ats.persistencia.catalogo;

import ec.gob.sri.anexo.ats.validacion.util.Constantes;
import ec.gob.sri.anexo.ats.validacion.util.UtilFechas;
import ec.gob.sri.anexo.catalogo.api.enums.FuenteEnum;
import ec.gob.sri.anexo.catalogo.api.excepciones.GetObjetoException;
import ec.gob.sri.anexo.catalogo.modelo.ItemComprobantesValidacion;
import ec.gob.sri.anexo.catalogo.modelo.ItemConceptosRetencionValidacion;
import ec.gob.sri.anexo.catalogo.modelo.ItemRegimenAduaneroValidacion;
import ec.gob.sri.anexo.catalogo.modelo.ItemSecuencialComprobanteValidacion;
import ec.gob.sri.anexo.catalogo.modelo.ItemSecuencialSustentoValidacion;
import ec.gob.sri.anexo.catalogo.modelo.RigDetalleCatalogo;
import ec.gob.sri.anexo.catalogo.modelo.SecuencialesTransacciones;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Catalogos tributarios que consultan las validaciones. inicializarCatalogos los lee de la base de
 * datos de quien invoca la validacion y los guarda en memoria; crearInstancia entrega siempre la
 * misma instancia, con lo ultimo que se cargo.
 */
public final class UtilCatalogos {

    /**
     * Created eagerly when the class loads. crearInstancia hands out this one object, so a reload
     * through any caller changes what every other caller sees.
     */
    private static final UtilCatalogos INSTANCIA = new UtilCatalogos();

    /**
     * One VAT rate row; hasta may be null, which obtenerPorcentajeIVA treats as having no end.
     */
    private record PorcentajeIva(BigDecimal porcentaje, Date desde, Date hasta) {
    }

    /**
     * Row callback for leer, declared so that the lambdas may throw SQLException, which the
     * java.util.function types do not allow.
     */
    private interface LectorFila {
        void leer(ResultSet fila) throws SQLException;
    }

    private Map<String, RigDetalleCatalogo> detallesCatalogo = new HashMap<>();
    private List<PorcentajeIva> porcentajesIva = new ArrayList<>();
    private Map<String, SecuencialesTransacciones> identificaciones = new HashMap<>();
    private Map<String, ItemSecuencialComprobanteValidacion> comprobantesPermitidos = new HashMap<>();
    private Map<String, ItemSecuencialSustentoValidacion> sustentos = new HashMap<>();
    private Map<String, ItemComprobantesValidacion> comprobantes = new HashMap<>();
    /**
     * Keyed by concept code only. Each code keeps every row from the table, in the order the query
     * returned them, so obtenerRetencion can choose among them by date.
     */
    private Map<String, List<ItemConceptosRetencionValidacion>> retenciones = new HashMap<>();
    /**
     * Keyed by code plus the ECUAPASS flag written as "true" or "false", so one code can exist
     * once under each flag.
     */
    private Map<String, ItemRegimenAduaneroValidacion> regimenes = new HashMap<>();

    private UtilCatalogos() {
    }

    public static UtilCatalogos crearInstancia() {
        return INSTANCIA;
    }

    /**
     * Lee todos los catalogos de la conexion y reemplaza los que se cargaron antes. No cierra la
     * conexion.
     */
    public synchronized void inicializarCatalogos(Connection conexion, FuenteEnum fuente) throws SQLException {
        // Each catalog is filled into a local first. A SQLException from any query leaves every
        // field with what the previous load set, because the assignments below run only after all
        // eight queries succeed.
        Map<String, RigDetalleCatalogo> nDetalles = new HashMap<>();
        // Keys join CATALOGO and CODIGO in the order obtenerDetalleCatalogo rebuilds them; when a
        // pair repeats, the last row read wins.
        leer(conexion, "SELECT CATALOGO, CODIGO, VALOR_NUMERICO FROM CATALOGO_DETALLE",
                f -> nDetalles.put(clave(f.getString(1), f.getString(2)), new RigDetalleCatalogo(f.getBigDecimal(3))));
        List<PorcentajeIva> nIva = new ArrayList<>();
        leer(conexion, "SELECT PORCENTAJE, FECHA_DESDE, FECHA_HASTA FROM PORCENTAJE_IVA",
                f -> nIva.add(new PorcentajeIva(f.getBigDecimal(1), f.getDate(2), f.getDate(3))));
        Map<String, SecuencialesTransacciones> nIdentificaciones = new HashMap<>();
        leer(conexion, "SELECT CODIGO, TIPO_TRANSACCION, CODIGO_IDENTIFICACION FROM IDENTIFICACION_TRANSACCION",
                f -> nIdentificaciones.put(clave(f.getString(1), f.getString(2)),
                        new SecuencialesTransacciones(f.getString(1), f.getString(3))));
        Map<String, ItemSecuencialComprobanteValidacion> nPermitidos = new HashMap<>();
        // Only the key matters here: the value is an empty marker, and callers test
        // obtenerTipoComprobante against null.
        leer(conexion, "SELECT TIPO_IDENTIFICACION, TIPO_COMPROBANTE, TIPO_TRANSACCION FROM COMPROBANTE_TRANSACCION",
                f -> nPermitidos.put(clave(f.getString(1), f.getString(2), f.getString(3)),
                        new ItemSecuencialComprobanteValidacion()));
        Map<String, ItemSecuencialSustentoValidacion> nSustentos = new HashMap<>();
        leer(conexion, "SELECT COD_SUSTENTO, TIPO_COMPROBANTE, TIPO_TRANSACCION, TIPO_IDENTIFICACION, FECHA_HASTA "
                + "FROM SUSTENTO_COMPROBANTE",
                f -> nSustentos.put(clave(f.getString(1), f.getString(2), f.getString(3), f.getString(4)),
                        new ItemSecuencialSustentoValidacion(f.getDate(5))));
        Map<String, ItemComprobantesValidacion> nComprobantes = new HashMap<>();
        leer(conexion, "SELECT CODIGO, FECHA_VALIDEZ FROM TIPO_COMPROBANTE",
                f -> nComprobantes.put(f.getString(1), new ItemComprobantesValidacion(f.getDate(2))));
        Map<String, List<ItemConceptosRetencionValidacion>> nRetenciones = new HashMap<>();
        leer(conexion, "SELECT CODIGO, PORCENTAJE, PORCENTAJE_LIBRE, FECHA_INICIO, FECHA_FIN FROM CONCEPTO_RETENCION",
                f -> nRetenciones.computeIfAbsent(f.getString(1), c -> new ArrayList<>()).add(
                        new ItemConceptosRetencionValidacion(f.getDouble(2), f.getString(3), f.getDate(4), f.getDate(5))));
        Map<String, ItemRegimenAduaneroValidacion> nRegimenes = new HashMap<>();
        // getBoolean reads SQL NULL as false, so such rows land under the "false" key.
        leer(conexion, "SELECT CODIGO, ECUAPASS, TIPO_REGIMEN FROM REGIMEN_ADUANERO",
                f -> nRegimenes.put(clave(f.getString(1), String.valueOf(f.getBoolean(2))),
                        new ItemRegimenAduaneroValidacion(f.getString(3))));

        detallesCatalogo = nDetalles;
        porcentajesIva = nIva;
        identificaciones = nIdentificaciones;
        comprobantesPermitidos = nPermitidos;
        sustentos = nSustentos;
        comprobantes = nComprobantes;
        retenciones = nRetenciones;
        regimenes = nRegimenes;
    }

    private static void leer(Connection conexion, String sql, LectorFila lector) throws SQLException {
        // The statement and result set close on exit even when the callback throws; the connection
        // belongs to the caller and stays open.
        try (Statement sentencia = conexion.createStatement(); ResultSet filas = sentencia.executeQuery(sql)) {
            while (filas.next()) {
                lector.leer(filas);
            }
        }
    }

    private static String clave(String... partes) {
        // Example: clave("PAIS", "X") gives "PAIS|X". Lookups must pass the parts in the same
        // order the loader used.
        return String.join("|", partes);
    }

    /**
     * @return el porcentaje de IVA (0.12, 0.15 ...) vigente el primer dia del mes, o null
     */
    public BigDecimal obtenerPorcentajeIVA(int anio, int mes) {
        Date fecha = UtilFechas.obtenerCalendario(anio, mes).getTime();
        for (PorcentajeIva iva : porcentajesIva) {
            // Both bounds are inclusive, and a null hasta means no end. When several rows cover
            // the date, the first one in query order wins, and the query sets no ORDER BY.
            if (!fecha.before(iva.desde()) && (iva.hasta() == null || !fecha.after(iva.hasta()))) {
                return iva.porcentaje();
            }
        }
        return null;
    }

    /**
     * @param codigo           codigo del tipo de identificacion reportado en el anexo
     * @param tipoTransaccion  "1" compras, "2" ventas, "5" recap, "6" rendimientos, "7" fideicomisos
     */
    public SecuencialesTransacciones obtenerInfoTransaccion(String codigo, String tipoTransaccion) {
        return identificaciones.get(clave(codigo, tipoTransaccion));
    }

    public ItemSecuencialComprobanteValidacion obtenerTipoComprobante(String codigoIdentificacion, String tipoComprobante,
            String tipoTransaccion) {
        return comprobantesPermitidos.get(clave(codigoIdentificacion, tipoComprobante, tipoTransaccion));
    }

    public boolean existeComprobanteCompra(String tipoComprobante, String codigoIdentificacion) {
        // The arguments go to obtenerTipoComprobante in its own order (identification, voucher,
        // transaction), which reverses this method's first two parameters.
        return obtenerTipoComprobante(codigoIdentificacion, tipoComprobante, Constantes.TX_COMPRAS) != null;
    }

    public ItemSecuencialSustentoValidacion obtenerSustentoComprobante(String codSustento, String tipoComprobante,
            String tipoTransaccion, String codigoIdentificacion) {
        return sustentos.get(clave(codSustento, tipoComprobante, tipoTransaccion, codigoIdentificacion));
    }

    public boolean existeSecuencialComprobante(String tipoComprobante) {
        return comprobantes.containsKey(tipoComprobante);
    }

    public ItemComprobantesValidacion obtenerComprobante(String tipoComprobante) {
        return comprobantes.get(tipoComprobante);
    }

    /**
     * @return el concepto vigente en el periodo; si ninguno lo esta, el de fecha de inicio mas
     * reciente; null si el codigo no existe
     * @throws GetObjetoException si el mes o el anio no son numeros
     */
    public ItemConceptosRetencionValidacion obtenerRetencion(String codigo, String mes, String anio)
            throws GetObjetoException {
        Date fecha;
        try {
            fecha = UtilFechas.obtenerCalendario(Integer.parseInt(anio), Integer.parseInt(mes)).getTime();
        } catch (NumberFormatException e) {
            // Example: mes "6" with anio "20x" fails parseInt and surfaces as GetObjetoException,
            // with the NumberFormatException as its cause.
            throw new GetObjetoException(String.format("El periodo [%s/%s] no es valido.", mes, anio), e);
        }
        ItemConceptosRetencionValidacion ultimo = null;
        // An unknown code iterates an empty list and falls through to return null.
        for (ItemConceptosRetencionValidacion concepto : retenciones.getOrDefault(codigo, List.of())) {
            // The start is inclusive and the end exclusive, unlike the VAT ranges. The first
            // concept in list order that covers the date is returned at once.
            if (!fecha.before(concepto.getFechaInicio())
                    && (concepto.getFechaFin() == null || fecha.before(concepto.getFechaFin()))) {
                return concepto;
            }
            // Otherwise the concept with the latest start seen so far is remembered, and on a tie
            // the one seen first is kept. For example, with two concepts that both fail the date
            // test, the one with the later start is returned.
            if (ultimo == null || concepto.getFechaInicio().after(ultimo.getFechaInicio())) {
                ultimo = concepto;
            }
        }
        return ultimo;
    }

    public boolean existeTipoProveedor(String codigo) {
        return obtenerDetalleCatalogo("TIPOPROV", codigo) != null;
    }

    public boolean existeFormaPago(String codigo) {
        return obtenerDetalleCatalogo("FORMAPAGO", codigo) != null;
    }

    public boolean existeTipoExportacion(String codigo) {
        return obtenerDetalleCatalogo("TIPOEXPORTACION", codigo) != null;
    }

    public boolean existeComprobanteExportacion(String codigo) {
        return obtenerDetalleCatalogo("COMPEXPORTACION", codigo) != null;
    }

    public boolean existeDistritoAduanero(String codigo) {
        return obtenerDetalleCatalogo("DISTADUANERO", codigo) != null;
    }

    public boolean existeTipoPago(String codigo) {
        return obtenerDetalleCatalogo("TIPOPAGO", codigo) != null;
    }

    public boolean existePais(String codigo) {
        return obtenerDetalleCatalogo("PAIS", codigo) != null;
    }

    public RigDetalleCatalogo obtenerDetalleCatalogo(String catalogo, String codigo) {
        return detallesCatalogo.get(clave(catalogo, codigo));
    }

    /**
     * @return el tipo de fideicomiso; su valor numerico es el porcentaje de retencion
     */
    public RigDetalleCatalogo obtenerFideicomiso(String codigo) {
        return obtenerDetalleCatalogo("TIPOFIDEICOMISO", codigo);
    }

    /**
     * @return el regimen ECUAPASS con ese codigo o, si no hay, el SICE; null si no existe
     */
    public ItemRegimenAduaneroValidacion obtenerRegimenAduanero(String codigo) {
        ItemRegimenAduaneroValidacion regimen = regimenes.get(clave(codigo, "true"));
        return regimen != null ? regimen : regimenes.get(clave(codigo, "false"));
    }

    /**
     * @param ecuapass true para los codigos ECUAPASS, false para los SICE
     */
    public boolean existeRegimenAdu(String codigo, boolean ecuapass) {
        // Matches one flag only, whereas obtenerRegimenAduanero falls back from the true key to
        // the false key.
        return regimenes.containsKey(clave(codigo, String.valueOf(ecuapass)));
    }
}
