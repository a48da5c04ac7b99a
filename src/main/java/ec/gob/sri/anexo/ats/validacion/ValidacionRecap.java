/*
 * Validates every RECAP detail of an annex for one reporting month and collects the errors and
 * warnings into a shared ContextoErrores. The constructor fixes the period as its first instant
 * and the start of the following month. validarRecap then runs six checks on each detail in a
 * fixed order: voucher type (after the establishment identification), dates, credit card, amounts,
 * local or foreign payment, and income-tax withholding concepts. Each check writes into a
 * per-detail AyudanteMensajes, whose warnings and errors are copied into the context under a
 * heading built from that detail's fields.
 */
package ec.gob.sri.anexo.ats.validacion;

import ec.gob.sri.anexo.ats.persistencia.api.analisis.UnidadInformacion;
import ec.gob.sri.anexo.ats.persistencia.catalogo.UtilCatalogos;
import ec.gob.sri.anexo.ats.validacion.excepciones.ValidacionATSRuntimeException;
import ec.gob.sri.anexo.ats.validacion.util.AyudanteMensajes;
import ec.gob.sri.anexo.ats.validacion.util.Constantes;
import ec.gob.sri.anexo.ats.validacion.util.RangosNumericos;
import ec.gob.sri.anexo.ats.validacion.util.UtilFechas;
import ec.gob.sri.anexo.ats.validacion.util.ValidacionesComunes;
import ec.gob.sri.anexo.catalogo.api.excepciones.GetObjetoException;
import ec.gob.sri.anexo.catalogo.modelo.ItemComprobantesValidacion;
import ec.gob.sri.anexo.catalogo.modelo.ItemConceptosRetencionValidacion;
import ec.gob.sri.anexo.catalogo.modelo.ItemSecuencialComprobanteValidacion;
import ec.gob.sri.anexo.catalogo.modelo.RigDetalleCatalogo;
import ec.gob.sri.anexo.catalogo.modelo.SecuencialesTransacciones;
import ec.gob.sri.anexo.exceptions.ExcepcionErroresExcedidos;
import ec.gob.sri.anexo.validacion.modelo.ContextoErrores;
import ec.gob.sri.anexo.validacion.modelo.ErrorDetalleAnexoValidacion;
import ec.gob.sri.anexo.validacion.modelo.ErrorValidacion;
import ec.gob.sri.anexo.validacion.modelo.WarningValidacion;
import ec.gob.sri.anexo.validacion.reglas.ValidacionesGlobales;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Objeto que contiene la logica para validar los detalles de RECAP.
 * 
 */
public class ValidacionRecap {

    /**
     * {@link Logger}.
     */
    private static final Logger logger = Logger.getLogger(ValidacionRecap.class);

    /**
     * El campo fecha inicio periodo.
     */
    private final Date fechaInicioPeriodo;
    /**
     * El campo fecha inicio siguiente periodo.
     */
    private final Date fechaInicioSiguientePeriodo;
    /**
     * El campo anio.
     */
    private final int anio;
    /**
     * El campo mes.
     */
    private final int mes;
    /**
     * El campo atributo secuencial anexo
     */
    private final long secuencialAnexo;
    /**
     * El campo validacion de pago local o al exterior
     */
    private final ValidacionPagoLocalExterior validacionPago;

    /**
     *
     * Inicializa una nueva instancia de {@link ValidacionRecap} con sus parametros.
     * 
     * @param pAnio
     *            Parametro anio para asignacion.
     * @param pMes
     *            Parametro mes para asignacion.
     * @param pSecuencialAnexo
     *            Parametro secuencial anexo para asignacion
     */
    public ValidacionRecap(final int pAnio, final int pMes, final long pSecuencialAnexo) {
        this.secuencialAnexo = pSecuencialAnexo;
        this.anio = pAnio;
        this.mes = pMes;
        // The period is a half-open range. fechaInicioPeriodo is inclusive, and
        // fechaInicioSiguientePeriodo, one calendar month later, is exclusive; every date check
        // below compares against these two values. Calendar.add rolls the year over when the month
        // moves past the last one.
        final Calendar calendario = UtilFechas.obtenerCalendario(pAnio, pMes);
        this.fechaInicioPeriodo = calendario.getTime();
        calendario.add(Calendar.MONTH, 1);
        this.fechaInicioSiguientePeriodo = calendario.getTime();
        // One payment validator is built per instance and reused for every detail that
        // validarPagoExterior checks.
        this.validacionPago = new ValidacionPagoLocalExterior();
    }

    /**
     * Se valida que los datos almacenados en la listaUnidad de Informacion(detalle recap) cumplan las validaciones
     * 
     * @param ctxErrores
     * @param detallesRecap
     * @throws ExcepcionErroresExcedidos
     */

    public void validarRecap(final ContextoErrores ctxErrores, final List<UnidadInformacion> detallesRecap)
            throws ExcepcionErroresExcedidos {
        AyudanteMensajes resumenErr = null;
        try {

            // The helper is replaced after a detail reports any messages, so the messages of one
            // detail never appear under another detail's heading.
            resumenErr = new AyudanteMensajes();
            // A null or empty list produces no messages and throws no exception.
            if (detallesRecap != null && !detallesRecap.isEmpty()) {
                for (final UnidadInformacion unidadRecap : detallesRecap) {

                    // Each check reads the detail's datosIndividuales map by key. A missing or
                    // non-numeric amount makes new BigDecimal throw, and the generic catch below
                    // turns that into a runtime exception that stops the remaining details as
                    // well.
                    validarTipoComprobante(unidadRecap, resumenErr);
                    validarFechas(unidadRecap, resumenErr);
                    validarTarjetaCredito(unidadRecap, resumenErr);
                    validarMontosConsumos(unidadRecap, resumenErr);
                    validarPagoExterior(unidadRecap, resumenErr);
                    validarConceptoRetencion(unidadRecap, resumenErr);

                    // The warning heading is added before the accumulated warnings, so it precedes
                    // them in the context.
                    if (resumenErr.hayAdvertenciasLista()) {
                        ctxErrores.addAdvertenciaLista(new WarningValidacion(
                                String.format(
                                        "--> EL DETALLE DEL RECAP CON TIPO DE IDENTIFICACIÓN DEL ESTABLECIMIENTO [%s], IDENTIFICACIÓN [%s], TIPO DE COMPROBANTE [%s] Y NÚMERO DE RECAP [%s] PRESENTA LAS SIGUIENTES ADVERTENCIAS:",
                                        unidadRecap.getDatosIndividuales().get("establecimientoRecap"),
                                        unidadRecap.getDatosIndividuales().get("identificacionRecap"),
                                        unidadRecap.getDatosIndividuales().get("tipoComprobante"),
                                        unidadRecap.getDatosIndividuales().get("numeroRecap")), ErrorValidacion.Severidad.WARN,
                                "AdvRecaps"));

                        ctxErrores.getListaWarningsAcumulados().addAll(
                                resumenErr.getContenedorMensajes().getListaWarningsAcumulados());

                        // When only warnings were found, a fresh helper is used so the warnings
                        // just copied are not carried into the next detail. When errors exist, the
                        // helper is kept for the error block below, which resets it afterwards.
                        resumenErr = resumenErr.hayErrores() ? resumenErr : new AyudanteMensajes();
                    }
                    if (resumenErr.hayErrores()) {
                        // The helper's whole container is attached under an error heading built
                        // from the same four fields as the warning heading.
                        ctxErrores.addErrorDetalleAnexoValidacion(resumenErr.getContenedorMensajes(), String.format(
                                "--> EL DETALLE DEL RECAP CON TIPO DE IDENTIFICACIÓN DEL ESTABLECIMIENTO [%s], IDENTIFICACIÓN [%s], TIPO DE COMPROBANTE [%s] Y NÚMERO DE RECAP [%s] PRESENTA LOS SIGUIENTES ERRORES:",
                                unidadRecap.getDatosIndividuales().get("establecimientoRecap"),
                                unidadRecap.getDatosIndividuales().get("identificacionRecap"),
                                unidadRecap.getDatosIndividuales().get("tipoComprobante"),
                                unidadRecap.getDatosIndividuales().get("numeroRecap")));
                        resumenErr = new AyudanteMensajes();
                    }
                }
            }
        } catch (final ExcepcionErroresExcedidos ex) {
            // This exception is logged and rethrown unchanged, so callers can tell the error-limit
            // condition apart from other failures.
            logger.error("validarRecap() --> Errores excedidos del anexo::" + secuencialAnexo, ex);
            throw ex;
        } catch (final Exception ex) {
            // Any other failure is logged with the annex sequence number and wrapped in
            // ValidacionATSRuntimeException, which ends validation of all remaining details. This
            // includes a NumberFormatException from an amount, a NullPointerException from a
            // missing key or a ParseException.
            logger.error("validarRecap() --> Error al validar los detalles de RECAP del anexo::" + secuencialAnexo, ex);
            throw new ValidacionATSRuntimeException("Error al validar los detalles de RECAP del Anexo:"
                    + secuencialAnexo + ", Mensage Error:" + ex.getMessage(), ex);
        }
        resumenErr = null;
    }

    /**
     * Delegates the payment checks to validacionPago and copies its errors under a single
     * introductory error line.
     */
    private void validarPagoExterior(final UnidadInformacion unidadRecap, final AyudanteMensajes resumenErr)
            throws ExcepcionErroresExcedidos, ParseException {
        // The check runs only when the period start is not before the FECHA_2013_01_01 constant;
        // earlier periods skip payment validation entirely.
        if (!fechaInicioPeriodo.before(Constantes.FECHA_2013_01_01.getTime())) {
            final ErrorDetalleAnexoValidacion mensajesPago = validacionPago.validarPago(unidadRecap);
            // Only the error list of the returned container is read here.
            if (!mensajesPago.getListaErrores().isEmpty()) {
                resumenErr
                        .error("La informacion de PAGO LOCAL O AL EXTERIOR del Recap tiene los siguientes problemas:");
                resumenErr.errores(mensajesPago.getListaErrores());
            }
        }
    }

    /**
     * Checks the amount fields of one detail: the total against its two parts, IVA against the
     * gravado consumption, the commission against the total, and three IVA withholdings against
     * fixed fractions of the IVA amount. Small differences are warnings and large ones errors.
     */
    private void validarMontosConsumos(final UnidadInformacion unidadRecap, final AyudanteMensajes resumenErr)
            throws ExcepcionErroresExcedidos {
        // totalConsumo = consumoCero + consumoGravado
        String totalConsumo = (String) unidadRecap.getDatosIndividuales().get("totalConsumo");
        String consumoCero = (String) unidadRecap.getDatosIndividuales().get("consumoCero");
        String consumoGravado = (String) unidadRecap.getDatosIndividuales().get("consumoGravado");
        String montoIva = (String) unidadRecap.getDatosIndividuales().get("montoIva");
        final BigDecimal consumoGravadoBD = new BigDecimal(consumoGravado);
        final BigDecimal montoIvaBD = new BigDecimal(montoIva);

        final BigDecimal bdSumatoria = new BigDecimal(consumoCero).add(consumoGravadoBD);

        final BigDecimal bdTotalConsumo = new BigDecimal(totalConsumo);
        // compareTo ignores scale, so "100.0" and "100.00" count as equal. For example, a total of
        // 100.00 with parts 40.00 and 59.00 gives a sum of 99.00 and reaches this branch.
        if (bdTotalConsumo.compareTo(bdSumatoria) != 0) {
            BigDecimal bdDiferenciaTotalCons = bdSumatoria.subtract(bdTotalConsumo);
            // In that example the difference is -1.00. Its absolute value, 1.00, is compared
            // against Constantes.CINCO: a value at or below it gives only a warning, and a larger
            // value gives an error.
            if (bdDiferenciaTotalCons.abs().compareTo(Constantes.CINCO) > 0) {
                resumenErr
                        .error(
                                "El TOTAL DEL CONSUMO [%s] debe ser igual al CONSUMO EN CERO [%s] sumado con el CONSUMO GRAVADO [%s].",
                                totalConsumo, consumoCero, consumoGravado);
            } else {
                resumenErr
                        .advertenciaLista(
                                "totalConsumo",
                                "El TOTAL DEL CONSUMO [%s] es diferente a la suma entre el CONSUMO EN CERO [%s] y el CONSUMO GRAVADO [%s].",
                                totalConsumo, consumoCero, consumoGravado);
            }
        }

        final BigDecimal porcentajeIVA = UtilCatalogos.crearInstancia().obtenerPorcentajeIVA(this.anio, this.mes);
        // A null rate means the catalog has no IVA percentage for the period. The error is
        // reported and the IVA product comparison is skipped.
        if (porcentajeIVA == null) {
            resumenErr.error("Para el PERIODO [%d/%d] no existe PORCENTAJE DE IVA.", this.mes, this.anio);
        } else {
            // The rate is used directly as a multiplier. With a rate of 0.12, a gravado amount of
            // 100.00 gives 12.0000, which compareTo treats as equal to a reported 12.00, so no
            // message is produced.
            final BigDecimal productoBD = consumoGravadoBD.multiply(porcentajeIVA);
            if (productoBD.compareTo(montoIvaBD) != 0) {
                // Near misses, judged by valorEnRango with the CINCO tolerance, become warnings;
                // all other mismatches are errors.
                if (RangosNumericos.valorEnRango(montoIvaBD, productoBD, Constantes.CINCO)) {
                    resumenErr
                            .advertenciaLista(
                                    "montoIva",
                                    "El MONTO DE IVA [%s] con el CONSUMO GRAVADO [%s] multiplicado con el PORCENTAJE IVA [%s] del PERIODO [%d/%d] son diferentes.",
                                    montoIva, consumoGravado,
                                    Constantes.FORMATO_DECIMAL.format(porcentajeIVA), this.mes, this.anio);
                } else {
                    resumenErr
                            .error(
                                    "El MONTO DE IVA [%s] reportado no corresponde al producto obtenido de la multiplicación entre el CONSUMO GRAVADO [%s] y el PORCENTAJE IVA [%s] para el PERIODO [%d/%d].",
                                    montoIva, consumoGravado,
                                    Constantes.FORMATO_DECIMAL.format(porcentajeIVA), this.mes, this.anio);
                }
            }
        }

        // Validacion de comision
        final String comision = (String) unidadRecap.getDatosIndividuales().get("comision");
        final BigDecimal comisionBD = new BigDecimal(comision);
        // compareTo returns 1 only when the commission is strictly greater, so a commission equal
        // to the total is accepted.
        if (comisionBD.compareTo(bdTotalConsumo) == 1) {
            resumenErr
                    .error(
                            "El valor de la COMISION [%s] es mayor al valor del TOTAL DEL CONSUMO [%s].",
                            comision,
                            totalConsumo);
        }

        // Valor Ret Bienes: 30% monto iva
        final String valorRetBienes = (String) unidadRecap.getDatosIndividuales().get("valorRetBienes");
        final BigDecimal valorRetBienesBD = new BigDecimal(valorRetBienes);
        // Only values above the cap are flagged; lower values are never reported. For example, an
        // IVA amount of 12.00 gives a cap of 3.6000. A withholding of 3.60 passes, while 3.70
        // exceeds the cap and becomes a warning or an error depending on valorEnRango.
        BigDecimal productoBD = montoIvaBD.multiply(Constantes.CERO_TREINTA);
        if (valorRetBienesBD.compareTo(productoBD) == 1) {
            if (RangosNumericos.valorEnRango(valorRetBienesBD, productoBD, Constantes.CINCO)) {
                resumenErr
                        .advertenciaLista(
                                "valorRetBienes",
                                "El valor de RETENCION IVA BIENES [%s] es mayor al 30%% del valor de MONTO DE IVA [%s].",
                                valorRetBienes,
                                montoIva);
            } else {
                resumenErr
                        .error(
                                "El valor de RETENCION IVA BIENES [%s] no debe ser mayor al 30%% del valor del MONTO DE IVA [%s].",
                                valorRetBienes,
                                montoIva);
            }
        }

        // Valor Ret Servicios: 70% monto iva
        final String valorRetServicios = (String) unidadRecap.getDatosIndividuales().get("valorRetServicios");
        final BigDecimal valorRetServiciosBD = new BigDecimal(valorRetServicios);
        // productoBD is reused, so it is recomputed for each cap before its comparison.
        productoBD = montoIvaBD.multiply(Constantes.CERO_SETENTA);
        if (valorRetServiciosBD.compareTo(productoBD) == 1) {
            if (RangosNumericos.valorEnRango(valorRetServiciosBD, productoBD, Constantes.CINCO)) {
                resumenErr
                        .advertenciaLista(
                                "valorRetServicios",
                                "El valor de RETENCION IVA SERVICIOS [%s] es mayor al 70%% del valor de MONTO DE IVA [%s].",
                                valorRetServicios,
                                montoIva);
            } else {
                resumenErr
                        .error(
                                "El valor de RETENCION IVA SERVICIOS [%s] no debe ser mayor al 70%% del valor de MONTO DE IVA [%s].",
                                valorRetServicios,
                                montoIva);
            }
        }

        // Valor Ret 100%: 100% monto iva
        final String valRetServ100 = (String) unidadRecap.getDatosIndividuales().get("valRetServ100");
        final BigDecimal valRetServ100BD = new BigDecimal(valRetServ100);
        // Multiplying by UNO keeps the same cap pattern for the full IVA amount, with the same
        // warning-or-error split.
        productoBD = montoIvaBD.multiply(Constantes.UNO);
        if (valRetServ100BD.compareTo(productoBD) == 1) {
            if (RangosNumericos.valorEnRango(valRetServ100BD, productoBD, Constantes.CINCO)) {
                resumenErr
                        .advertenciaLista(
                                "valRetServ100",
                                "El valor de RETENCION IVA 100%% [%s] es mayor al 100%% del valor de MONTO DE IVA [%s].",
                                valRetServ100,
                                montoIva);
            } else {
                resumenErr
                        .error(
                                "El valor de RETENCION IVA 100%% [%s] no debe ser mayor al 100%% del valor de MONTO DE IVA [%s].",
                                valRetServ100, montoIva);
            }
        }

    }

    /**
     * Checks three dates independently. A parse failure is reported as an incorrect-date error
     * rather than thrown, so one bad date does not hide the checks on the others. fecha is reused
     * for each parse.
     */
    private void validarFechas(final UnidadInformacion unidadRecap, final AyudanteMensajes resumenErr)
            throws ExcepcionErroresExcedidos, ParseException {
        final String fechaPago = (String) unidadRecap.getDatosIndividuales().get("fechaPago");
        final String fechaEmisionRecap = (String) unidadRecap.getDatosIndividuales().get("fechaEmisionRecap");

        Date fecha = null;
        // Fecha Pago en el periodo informado
        try {
            fecha = Constantes.FORMATO_FECHA.parse(fechaPago);
            // The payment date must fall inside the reported period, bounded by the period start
            // and the next period start.
            if (!ValidacionesComunes.fechaEnPeriodo(fecha, fechaInicioPeriodo, fechaInicioSiguientePeriodo)) {
                resumenErr.error("La FECHA DE PAGO [%s] no pertenece al PERIODO informado [%d/%d].", fechaPago,
                        this.anio, this.mes);
            }
        } catch (final ParseException e) {
            resumenErr.error("La FECHA DE PAGO [%s] no es correcta.", fechaPago);
        }

        // Fecha emision Recap anterior o igual al periodo informado
        try {
            fecha = Constantes.FORMATO_FECHA.parse(fechaEmisionRecap);
            // The RECAP issue date only needs to be earlier than the next period start, so any
            // earlier period is accepted.
            if (!fecha.before(fechaInicioSiguientePeriodo)) {
                resumenErr.error("La FECHA DE EMISION [%s] debe ser anterior o pertenecer al PERIODO informado [%d/%d].",
                        fechaEmisionRecap,
                        this.anio, this.mes);
            }
        } catch (final ParseException e) {
            resumenErr.error("La FECHA DE EMISION [%s] no es correcta.", fechaEmisionRecap);
        }

        // Fecha de emision comprobante retencion igual o posterior al periodo informado
        final String fechaEmision = (String) unidadRecap.getDatosIndividuales().get("fechaEmision");
        try {
            fecha = Constantes.FORMATO_FECHA.parse(fechaEmision);
            // The withholding voucher date has only a lower bound, the period start; later dates
            // pass.
            if (fecha.before(fechaInicioPeriodo)) {
                resumenErr
                        .error(
                                "La FECHA DE EMISION DEL COMPROBANTE DE RETENCION [%s] debe pertenecer o ser posterior al PERIODO informado [%d/%d].",
                                fechaEmision, this.anio, this.mes);
            }
        } catch (final ParseException e) {
            resumenErr.error("La FECHA DE EMISION DEL COMPROBANTE DE RETENCION [%s] no es correcta.", fechaEmision);
        }

    }

    /**
     * The credit card code must exist in the TARJCRED catalog; otherwise a single error is added.
     */
    private void validarTarjetaCredito(final UnidadInformacion unidadRecap, final AyudanteMensajes resumenErr)
            throws ExcepcionErroresExcedidos {
        final String idTarjCredito = (String) unidadRecap.getDatosIndividuales().get("tarjetaCredito");
        final RigDetalleCatalogo objetoCatalogo = UtilCatalogos.crearInstancia().obtenerDetalleCatalogo("TARJCRED",
                idTarjCredito);

        if (objetoCatalogo == null) {
            resumenErr.error("El CODIGO DE TARJETA DE CREDITO [%s] en Recap no es válido.", idTarjCredito);
        }
    }

    /**
     * Returns true only when the establishment identification type exists for TX_RECAP and the
     * identification validates against it. The caller uses this result as a gate.
     */
    private boolean validarTipoIdEstablec(final UnidadInformacion unidadRecap, final AyudanteMensajes resumenErr) {
        final String establecimientoRecap = (String) unidadRecap.getDatosIndividuales().get("establecimientoRecap");
        boolean respuesta = false;
        final SecuencialesTransacciones infoTransaccion = UtilCatalogos.crearInstancia().obtenerInfoTransaccion(
                establecimientoRecap, Constantes.TX_RECAP);

        if (infoTransaccion == null) {
            resumenErr
                    .error(
                            "El TIPO DE IDENTIFICACION DEL ESTABLECIMIENTO en Recap [%s] no es válido, no corresponde a los definidos en las tablas.",
                            establecimientoRecap);
        } else {
            final String identificacionRecap = (String) unidadRecap.getDatosIndividuales().get("identificacionRecap");
            // The first character of the catalog's identification code selects which
            // identification rule is applied.
            if (!ValidacionesGlobales.validaIdentificacion(
                    infoTransaccion.getCodigoIdentificacion().charAt(0),
                    identificacionRecap)) {
                resumenErr.error("LA IDENTIFICACION RECAP [%s] no es válido para el TIPO [%s].",
                        identificacionRecap,
                        infoTransaccion.getCodigoIdentificacion());
            } else {
                respuesta = true;
            }

        }
        return respuesta;
    }

    private void validarTipoComprobante(final UnidadInformacion unidadRecap, final AyudanteMensajes resumenErr)
            throws ExcepcionErroresExcedidos {

        // The voucher type is checked only when the establishment is valid; otherwise only the
        // establishment error appears for this detail.
        if (validarTipoIdEstablec(unidadRecap, resumenErr)) {
            final String tipoComprobante = (String) unidadRecap.getDatosIndividuales().get("tipoComprobante");
            final String establecimientoRecap = (String) unidadRecap.getDatosIndividuales().get("establecimientoRecap");

            // The lookup is keyed by establishment type, voucher code and TX_RECAP, so a code
            // accepted for another transaction can still fail here.
            final ItemSecuencialComprobanteValidacion itemSCV = UtilCatalogos.crearInstancia()
                    .obtenerTipoComprobante(
                            establecimientoRecap,
                            tipoComprobante, Constantes.TX_RECAP);

            if (itemSCV == null) {
                resumenErr.error("El CODIGO DE TIPO DE COMPROBANTE [%s] en Recap no es válido.", tipoComprobante);
            } else {
                final ItemComprobantesValidacion itemCV = UtilCatalogos.crearInstancia().obtenerComprobante(
                        tipoComprobante);
                // The empty branch is the accepted case. An error is added only when fechaValidez
                // is on or after the next period start, that is, when the voucher type's validity
                // begins after the reported month.
                if (itemCV.getFechaValidez() == null
                        || itemCV.getFechaValidez().before(fechaInicioSiguientePeriodo)) {
                } else {
                    resumenErr
                            .error(
                                    "El PERIODO informado para el CODIGO DE TIPO DE COMPROBANTE en Recap [%s] no corresponde a la FECHA DE VIGENCIA [%s].",
                                    tipoComprobante, Constantes.FORMATO_FECHA.format(itemCV.getFechaValidez()));
                }
            }

        }
    }

    /**
     * Validates each entry of the detail's "air" list. The concept code must exist and be in
     * force, and the withheld amount is then compared with base times percentage.
     */
    private void validarConceptoRetencion(final UnidadInformacion unidadRecap, final AyudanteMensajes resumenErr)
            throws ExcepcionErroresExcedidos, GetObjetoException, ParseException {

        String cod = null;

        final List<UnidadInformacion> listaDetallesAir = unidadRecap.getListaDatos("air");

        // A missing list skips the check; an empty list yields no messages.
        if (listaDetallesAir == null) {
            return;
        }
        cod = null;
        boolean respuesta = false;
        for (final UnidadInformacion detalleAir : listaDetallesAir) {
            cod = (String) detalleAir.getDatosIndividuales().get("codRetAir");
            // respuesta is reset for every entry, so a valid earlier code cannot enable the amount
            // check for an invalid one.
            respuesta = false;
            final ItemConceptosRetencionValidacion itemCR = UtilCatalogos.crearInstancia().obtenerRetencion(cod,
                    String.valueOf(this.mes), String.valueOf(this.anio));
            // When itemCR is null, respuesta stays false, so itemCR is never dereferenced below.
            if (itemCR == null) {
                // No existe el codigo de retencion
                resumenErr.error("El CODIGO DE CONCEPTO DE RETENCION EN LA FUENTE [%s] es inválido.", cod);
            } else {

                // The period's first day is checked with fechaEnPeriodo against the concept's
                // start and end dates.
                respuesta = ValidacionesComunes.fechaEnPeriodo(fechaInicioPeriodo,
                        itemCR.getFechaInicio(),
                        itemCR.getFechaFin());

                if (!respuesta) {
                    resumenErr.error("El CODIGO DE CONCEPTO DE RETENCION EN LA FUENTE [%s] no está vigente.", cod);
                }
            }
            final String baseImpAir = (String) detalleAir.getDatosIndividuales().get("baseImpAir");
            // The base is parsed even when the code failed, so an unparseable base still throws.
            final BigDecimal baseImpAirBD = new BigDecimal(baseImpAir);
            if (respuesta) {
                final String valRetAir = (String) detalleAir.getDatosIndividuales().get("valRetAir");
                final BigDecimal bdValRetAir = new BigDecimal(valRetAir);
                double porcentajeAir = 0;
                // Under the free-percentage mark the detail's own porcentajeAir is used; otherwise
                // the catalog percentage is used.
                if (Constantes.MARCA_PORCENTAJE_AIR_LIBRE.equalsIgnoreCase(itemCR.getMarcaPorcentajeLibre())) {
                    // Porcentaje libre: se toma el informado en el detalle
                    porcentajeAir = Double.parseDouble((String) detalleAir.getDatosIndividuales().get("porcentajeAir"));
                } else {
                    porcentajeAir = itemCR.getPorcentaje();
                }
                // The percentage passes through a double and its String form. For example, 2.0
                // becomes 0.02, and a base of 1000.00 gives 20.0000.
                final BigDecimal bdProducto = baseImpAirBD.multiply(new BigDecimal(
                        String.valueOf(porcentajeAir / 100)));
                // As elsewhere, compareTo ignores scale, so a reported 20.00 matches 20.0000.
                // Mismatches within the CINCO tolerance are warnings and the rest are errors.
                if (bdValRetAir.compareTo(bdProducto) != 0) {
                    if (RangosNumericos.valorEnRango(bdValRetAir, bdProducto, Constantes.CINCO)) {
                        resumenErr
                                .advertenciaLista(
                                        "valRetAir",
                                        "Para el CODIGO DE RETENCION [%s], el MONTO DE RETENCION DE RENTA [%s] es diferente al producto de la multiplicacion de la BASE IMPONIBLE RENTA [%s] y el PORCENTAJE DE RETENCION EN LA FUENTE [%s].",
                                        cod, valRetAir, baseImpAir, porcentajeAir);
                    } else {
                        resumenErr
                                .error(
                                        "Para el CODIGO DE RETENCION [%s], el MONTO DE RETENCION DE RENTA [%s] debe ser igual a la multiplicacion entre la BASE IMPONIBLE RENTA [%s] y el PORCENTAJE DE RETENCION EN LA FUENTE [%s].",
                                        cod, valRetAir, baseImpAir, porcentajeAir);
                    }
                }
            }
        }
    }
}
