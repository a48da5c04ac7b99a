/*
 * Checks every purchase detail of an ATS annex for one reporting month. It gathers errors and list
 * warnings for each purchase and passes them to a shared ContextoErrores. The constructor fixes
 * the period as the start of the month and the start of the next month, and builds the payment,
 * reimbursement and withholding validators that reuse those bounds. validar takes each purchase in
 * turn: supplier identity, catalogue codes, the registration and issue dates, taxable bases with
 * ICE and VAT, VAT withholdings, payment data, the withholding date, modified-document fields,
 * payment forms, income tax withholdings and reimbursements. Each purchase gets its own
 * AyudanteMensajes, which procesarMensajes flushes into the context under a header that names the
 * voucher.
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
import ec.gob.sri.anexo.catalogo.modelo.ItemSecuencialSustentoValidacion;
import ec.gob.sri.anexo.catalogo.modelo.SecuencialesTransacciones;
import ec.gob.sri.anexo.exceptions.ExcepcionErroresExcedidos;
import ec.gob.sri.anexo.texto.util.StringUtil;
import ec.gob.sri.anexo.validacion.modelo.ContextoErrores;
import ec.gob.sri.anexo.validacion.modelo.ErrorDetalleAnexoValidacion;
import ec.gob.sri.anexo.validacion.modelo.ErrorValidacion;
import ec.gob.sri.anexo.validacion.modelo.WarningValidacion;
import ec.gob.sri.anexo.validacion.reglas.ValidacionesGlobales;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.log4j.Logger;

public class ValidacionCompras {
    private static final Logger logger = Logger.getLogger(ValidacionCompras.class);
    private static final String ETIQ_FECHA_REGISTRO_COMPROBANTE = "FECHA DE REGISTRO CONTABLE DEL COMPROBANTE";
    private static final String ETIQ_FECHA_EMISION_COMPROBANTE = "FECHA DE EMISION DEL COMPROBANTE";
    /**
     * Catalogue lookups for identification types, tax support codes, voucher types, supplier
     * types, payment forms and voucher sequences, created once per validator and shared by all
     * purchases.
     */
    private final UtilCatalogos catalogo = UtilCatalogos.crearInstancia();
    private final ValidacionPagoLocalExterior validacionPago;
    private final ValidacionReembolsos validacionReembolso;
    private final ValidacionRetencionesCompras validacionRetenciones;

    /**
     * Used only to identify the annex in log lines and in the wrapped runtime exception.
     */
    private final long secuencialAnexo;
    /**
     * Year and month kept as text for the messages; validarComprobanteSustento parses them back to
     * int to compare against expiry dates.
     */
    private final String sAnio;
    private final String sMes;
    /**
     * Several rules (supplier type, foreign payment, payment forms, reimbursements) are skipped or
     * relaxed when this start is before Constantes.FECHA_2013_01_01.
     */
    private final Date fechaInicioPeriodo;
    private final Date fechaInicioSiguientePeriodo;

    /**
     * May be null, in which case validarMontoIVA skips the expected-VAT comparison and checks only
     * that VAT does not exceed its base.
     */
    private final BigDecimal porcentajeIVA;

    /**
     * Crea el validador de compras.
     *
     * @param secuencialAnexo  id del anexo en curso
     * @param anioPeriodo      anio del periodo [4 digitos]
     * @param mesPeriodo       mes del periodo [1-12]
     * @param porcentajeIVA    valor vigente del IVA
     */
    public ValidacionCompras(long secuencialAnexo, int anioPeriodo, int mesPeriodo,
                              BigDecimal porcentajeIVA) {
        this.secuencialAnexo = secuencialAnexo;

        this.sAnio = String.valueOf(anioPeriodo);
        this.sMes = String.valueOf(mesPeriodo);

        Calendar calendario = UtilFechas.obtenerCalendario(anioPeriodo, mesPeriodo);

        this.fechaInicioPeriodo = calendario.getTime(); // fecha inicio mes
        // Adding one month rolls the year over for December, so period 2013/12 gets a next-period
        // start in January 2014; both dates are read from the same calendar, so the order of these
        // steps matters.
        calendario.add(Calendar.MONTH, 1);
        this.fechaInicioSiguientePeriodo = calendario.getTime(); // fecha inicio mes siguiente

        this.validacionPago = new ValidacionPagoLocalExterior();
        this.validacionReembolso = new ValidacionReembolsos(porcentajeIVA);
        // The withholdings validator receives the same year, month and bounds, so its date checks
        // use exactly this period.
        this.validacionRetenciones = new ValidacionRetencionesCompras(sAnio, sMes, this.fechaInicioPeriodo,
                this.fechaInicioSiguientePeriodo);

        this.porcentajeIVA = porcentajeIVA;
    }

    /**
     * Valida todos los detalles COMPRAS
     *
     * @param ctxErrores contexto donde se acumulan errores y advertencias
     * @param compras    detalles de COMPRAS
     * @throws ec.gob.sri.anexo.exceptions.ExcepcionErroresExcedidos
     */
    public void validar(ContextoErrores ctxErrores, List<UnidadInformacion> compras)
            throws ExcepcionErroresExcedidos {

        // ExcepcionErroresExcedidos is rethrown unchanged. Any other exception ends the whole
        // validation as ValidacionATSRuntimeException, not just the current purchase. That
        // includes NumberFormatException from a non-numeric amount and NullPointerException from a
        // missing one.
        try {
            // Both totals are rebuilt from zero for each purchase below, so at any point they hold
            // only the current purchase's figures and never a running annex total.
            BigDecimal sumaBases = BigDecimal.ZERO;
            BigDecimal sumaMontos = BigDecimal.ZERO;

            for(UnidadInformacion compra : compras) {

                // A new helper per purchase keeps one purchase's messages from being reported
                // under the next purchase's header.
                AyudanteMensajes mensajes = new AyudanteMensajes();

                String codigoSustento = compra.getValorIndividual("codSustento");
                String tipoComprobanteVenta = compra.getValorIndividual("tipoComprobante");
                String codigoTipoIDProveedor = compra.getValorIndividual("tpIdProv");
                String idProveedor = compra.getValorIndividual("idProv");

                // These three checks never throw ParseException, so their messages are already
                // collected and still get reported if a date later fails to parse.
                validarIDTipoProveedor(codigoTipoIDProveedor, idProveedor, mensajes);

                validarComprobanteSustento(codigoSustento, tipoComprobanteVenta, codigoTipoIDProveedor, mensajes);

                validarTipoProveedorParteRelacionada(compra, codigoTipoIDProveedor, mensajes);

                // Tells the catch block which date failed: still false means the registration date
                // could not be parsed; true means the registration date parsed and the issue date
                // did not.
                boolean pasaFechaRegistro = false;

                String secuencial = compra.getValorIndividual("secuencial");
                String puntoEmision = compra.getValorIndividual("puntoEmision");
                String establecimiento = compra.getValorIndividual("establecimiento");

                String valor;
                Date fechaEmisionComprobante;
                try {
                    valor = compra.getValorIndividual("fechaRegistro");
                    // The parsed date is returned even when it falls outside the period, so the
                    // issue-date range check still runs against it.
                    Date fechaRegistroContable = validarFechaRegistroContable(valor, mensajes);
                    pasaFechaRegistro = true;

                    valor = compra.getValorIndividual("fechaEmision");
                    fechaEmisionComprobante = validarFechaEmisionComprobanteVenta(valor, fechaRegistroContable,
                                                                                  mensajes);

                } catch(ParseException e) {
                    logger.error("Error al procesar la fecha de REGISTRO o EMISION DEL COMPROBANTE.", e);
                    mensajes.error(String.format("No fue posible procesar la %s.",
                                            pasaFechaRegistro ? ETIQ_FECHA_EMISION_COMPROBANTE :
                                                                ETIQ_FECHA_REGISTRO_COMPROBANTE));

                    // Messages gathered so far are flushed before skipping. No amount, payment,
                    // withholding or reimbursement check runs for a purchase whose dates cannot be
                    // parsed.
                    procesarMensajes(mensajes, ctxErrores, codigoSustento, idProveedor, tipoComprobanteVenta,
                                     establecimiento, puntoEmision, secuencial);
                    // Continua con la siguiente compra
                    continue;
                }

                // Inicia calculo para el valor del campo 'total'

                // 6-11 BASES IMPONIBLES
                valor = compra.getValorIndividual("baseNoGraIva");
                BigDecimal baseNoIva = new BigDecimal(valor);
                valor = compra.getValorIndividual("baseImponible");
                BigDecimal baseIva0 = new BigDecimal(valor);
                valor = compra.getValorIndividual("baseImpGrav");
                BigDecimal baseIvaValor = new BigDecimal(valor);
                // Example: non-VAT base 100, zero-rate base 200 and taxed base 300 give 600; this
                // is the figure used for the ICE limit, withholdings and reimbursements.
                sumaBases = BigDecimal.ZERO.add(baseNoIva).add(baseIva0).add(baseIvaValor);

                valor = compra.getValorIndividual("montoIce");
                BigDecimal monto = new BigDecimal(valor);
                // Equal is allowed: with bases totalling 600, ICE 600.00 passes and 600.01 is an
                // error.
                if(monto.compareTo(sumaBases) > 0) {
                    mensajes.error("El MONTO DE ICE reportado [%s] debe ser menor o igual que la " +
                            "SUMATORIA DE LAS BASES IMPONIBLES [%s]",
                            valor, Constantes.FORMATO_DECIMAL.format(sumaBases));
                }
                // sumaMontos becomes bases plus ICE here and then adds VAT; for example 600 + 0 +
                // 36 = 636, which is below 1000, so payment forms are not required.
                sumaMontos = sumaBases.add(monto);

                valor = compra.getValorIndividual("montoIva");
                BigDecimal montoIva = new BigDecimal(valor);
                // The raw string is passed along so messages show the amount exactly as reported,
                // not a reformatted BigDecimal.
                validarMontoIVA(valor, montoIva, baseIvaValor, mensajes);
                sumaMontos = sumaMontos.add(montoIva);

                // Runs with the reported VAT even when validarMontoIVA has just flagged it, so
                // withholding warnings are measured against that reported value.
                validarMontosRetencionesIVA(compra, montoIva, mensajes);

                // VALIDACION DE PAGOS EXTERIOR
                validarPagoLocalExterior(compra, mensajes);

                // Fin calculo para el valor del campo 'total'

                valor = compra.getValorIndividual("fechaEmiRet1");
                // A blank withholding date is accepted; only an unparseable one takes this catch
                // and skips the remaining checks for the purchase.
                try {
                    validarFechaEmisionComprobanteRetencion(valor, fechaEmisionComprobante, mensajes);
                } catch(ParseException e) {
                    logger.error("Error al procesar la FECHA DE EMISION DEL COMPROBANTE DE RETENCION", e);
                    mensajes.error("No fue posible procesar la FECHA DE EMISION DEL COMPROBANTE DE RETENCION.");

                    procesarMensajes(mensajes, ctxErrores, codigoSustento, idProveedor, tipoComprobanteVenta,
                                     establecimiento, puntoEmision, secuencial);
                    // Continua con la siguiente compra
                    continue;
                }

                validarDocumentoModificado(compra, tipoComprobanteVenta, mensajes);

                // CODIGO PARA VALIDAR FORMAS DE PAGO (CAMPO SET 'formasDePago')

                List<UnidadInformacion> listaInterna = compra.getListaDatos("formasDePago");
                // Whether payment forms are mandatory depends on sumaMontos (bases, ICE and VAT),
                // not on sumaBases alone.
                validarFormasPago(sumaMontos, listaInterna, mensajes, tipoComprobanteVenta);

                // VALIDACION DE VALORES DE RETENCIONES DE IMPUESTO RENTA (CAMPO SET 'air')

                listaInterna = compra.getListaDatos("air");
                // Income tax withholdings are checked against the bases only, without ICE or VAT.
                validacionRetenciones.validarRetenciones(listaInterna, mensajes, sumaBases);

                // VALIDACION DE REEMBOLSOS (CAMPO SET 'reembolsos')

                listaInterna = compra.getListaDatos("reembolsos");
                // Builds the voucher number as establishment, emission point and sequence joined
                // by dashes, for example 001-002-000000123, for use in reimbursement messages.
                String compVenta = compra.getValorIndividual("establecimiento") + "-" +
                                   compra.getValorIndividual("puntoEmision") + "-" +
                                   compra.getValorIndividual("secuencial");
                validarReembolsos(tipoComprobanteVenta, sumaBases, listaInterna, fechaEmisionComprobante,
                                  mensajes, compVenta);

                // Flushes this purchase's messages; a limit reached here propagates out of the
                // loop and ends validation.
                procesarMensajes(mensajes, ctxErrores, codigoSustento, idProveedor, tipoComprobanteVenta,
                                 establecimiento, puntoEmision, secuencial);
            }
        } catch(ExcepcionErroresExcedidos e) {
            logger.error(String.format("validar() --> Errores excedidos al validar los detalles "
                    + "de COMPRAS del anexo [%d]", secuencialAnexo), e);
            // Rethrown as is, so callers can tell an exceeded error limit apart from a failure
            // wrapped as ValidacionATSRuntimeException.
            throw e;
        } catch(Exception e) {
            logger.error(String.format("validar() --> Error al validar los detalles "
                    + "de COMPRAS del anexo [%d]", secuencialAnexo), e);
            throw new ValidacionATSRuntimeException(String.format("Error al validar los detalles "
                    + "de COMPRAS del anexo [%d]. Error: %s", secuencialAnexo, e.getMessage()), e);
        }

    }

    /**
     * Looks up the identification type among the types allowed for purchases. An unknown code is
     * an error, and the number check is then skipped because no type is available. Otherwise the
     * first character of the catalogue's codigoIdentificacion selects the rule that
     * ValidacionesGlobales.validaIdentificacion applies to the number.
     */
    private void validarIDTipoProveedor(String codigoTipoIDProveedor, String idProveedor, AyudanteMensajes mensajes) {
        // Validacion de tipo identificacion del proveedor
        SecuencialesTransacciones infoTransaccion = catalogo.obtenerInfoTransaccion(codigoTipoIDProveedor, Constantes.TX_COMPRAS);
        if(infoTransaccion == null) {
            mensajes.error("El codigo del TIPO DE IDENTIFICACION DEL PROVEEDOR reportado [%s] "
                    + "no es un valor permitido para COMPRAS.", codigoTipoIDProveedor);
        }

        // Se valida que el numero es correcto para el tipo
        if(infoTransaccion != null &&
           !ValidacionesGlobales.validaIdentificacion(infoTransaccion.getCodigoIdentificacion().charAt(0), idProveedor)) {
            mensajes.error("El numero de IDENTIFICACION DEL PROVEEDOR [%s] no es valido para el TIPO [%s].",
                           idProveedor, infoTransaccion.getCodigoIdentificacion());
        }
    }

    /**
     * Checks the tax support code for this voucher and identification type, then its expiry
     * (getFechaHasta) against the period. In the same year, an expiry month before the period
     * month is an error that shows year and month: expiry 2012/06 with period 2012/08 fails. Any
     * earlier year is an error that shows the year: expiry 2012/12 with period 2013/01 fails. A
     * later year never fails. The voucher type check runs whether or not the support code was
     * found.
     */
    private void validarComprobanteSustento(String codigoSustento, String tipoComprobanteVenta,
            String codigoTipoIDProveedor, AyudanteMensajes mensajes) {
        ItemSecuencialSustentoValidacion secuenSustVal =
                catalogo.obtenerSustentoComprobante(codigoSustento, tipoComprobanteVenta, Constantes.TX_COMPRAS, codigoTipoIDProveedor);
        if(secuenSustVal == null) {
            mensajes.error("El CODIGO DE SUSTENTO TRIBUTARIO reportado [%s] no es permitido para "
                    + "COMPRAS con comprobantes de TIPO [%s].", codigoSustento, tipoComprobanteVenta);
        } else {
            Date fechaVigencia = secuenSustVal.getFechaHasta();
            if(fechaVigencia != null) {
                SimpleDateFormat formatoFecha = new SimpleDateFormat("yyyy");
                String anioVigente = formatoFecha.format(fechaVigencia);
                formatoFecha = new SimpleDateFormat("MM");
                String mesVigente = formatoFecha.format(fechaVigencia);
                if((Integer.parseInt(anioVigente) == Integer.parseInt(sAnio))
                        && (Integer.parseInt(mesVigente) < Integer.parseInt(sMes))) {
                    mensajes.error("El CODIGO DE SUSTENTO TRIBUTARIO reportado [%s] no est\u00e1 vigente para "
                            + "COMPRAS con comprobantes de TIPO [%s], su vigencia es hasta [%s/%s].",
                            codigoSustento, tipoComprobanteVenta, anioVigente, mesVigente);
                } else if(Integer.parseInt(anioVigente) < Integer.parseInt(sAnio)) {
                    mensajes.error("El CODIGO DE SUSTENTO TRIBUTARIO reportado [%s] no est\u00e1 vigente para "
                            + "COMPRAS con comprobantes de TIPO [%s], su vigencia es hasta el anio [%s].",
                            codigoSustento, tipoComprobanteVenta, anioVigente);
                }
                formatoFecha = null;
            }
        }

        // Valida que el tipo de comprobante sea valido
        if(!catalogo.existeComprobanteCompra(tipoComprobanteVenta, codigoTipoIDProveedor)) {
            mensajes.error("El TIPO DE COMPROBANTE reportado [%s] no es permitido para proveedores de TIPO [%s].",
                           tipoComprobanteVenta, codigoTipoIDProveedor);
        }
    }

    /**
     * Applies only from 2013/01 and only when the identification type equals
     * Constantes.COMPRA_CON_PASAPORTE. Supplier type must then be present and known to the
     * catalogue. The related-party flag must be present, but its value is not checked.
     */
    private void validarTipoProveedorParteRelacionada(UnidadInformacion compra, String codigoTipoIDProveedor,
            AyudanteMensajes mensajes) {
        if(fechaInicioPeriodo.before(Constantes.FECHA_2013_01_01.getTime()) ||
           !Constantes.COMPRA_CON_PASAPORTE.equals(codigoTipoIDProveedor)) {
            return;
        }

        String valor = compra.getValorIndividual("tipoProv");
        if(StringUtil.isNullOrEmpty(valor)) {
            mensajes.error("No se ha especificado el TIPO DE PROVEEDOR de la compra, "
                    + "cuando el proveedor es un sujeto con PASAPORTE.");
        } else if(!catalogo.existeTipoProveedor(valor)) {
            mensajes.error("El TIPO DE PROVEEDOR de la compra reportado es incorrecto, "
                    + "cuando el proveedor es un sujeto con PASAPORTE.");
        }

        valor = compra.getValorIndividual("parteRel");
        if(StringUtil.isNullOrEmpty(valor)) {
            mensajes.error("No ha especificado si el proveedor de la compra, con PASAPORTE, "
                    + "es sujeto relacionado al informante.");
        }
    }

    /**
     * Parses the registration date and requires it to fall in the period, as decided by
     * ValidacionesComunes.fechaEnPeriodo. It reports an error but still returns the parsed date.
     * An unparseable string raises ParseException, which validar turns into a message.
     */
    private Date validarFechaRegistroContable(String fecha, AyudanteMensajes mensajes)
            throws ParseException {
        Date fechaRegistroContable = Constantes.FORMATO_FECHA.parse(fecha);
        if(!ValidacionesComunes.fechaEnPeriodo(fechaRegistroContable, fechaInicioPeriodo,
                                               fechaInicioSiguientePeriodo)) {
            mensajes.error("La FECHA DE REGISTRO CONTABLE DEL COMPROBANTE [%s] debe pertenecer al "
                           + "periodo informado [%s/%s].", fecha, sAnio, sMes);
        }
        return fechaRegistroContable;
    }

    /**
     * Allows issue dates from one year before the registration date up to, but not including, the
     * start of the next period. Example: registration 2013-03-15 gives a lower limit of
     * 2012-03-15, so 2012-03-14 is an error and 2012-03-15 passes. Any date on or after the next
     * month's first day is an error. Both errors can be reported for the same date.
     */
    private Date validarFechaEmisionComprobanteVenta(String fecha, Date fechaRegistroContable,
            AyudanteMensajes mensajes) throws ParseException {
        Date fechaEmisionComprobante = Constantes.FORMATO_FECHA.parse(fecha);
        Calendar calendario = GregorianCalendar.getInstance();
        calendario.setTime(fechaRegistroContable);
        calendario.add(Calendar.YEAR, -1);
        if(fechaEmisionComprobante.before(calendario.getTime())) {
            mensajes.error("La FECHA DE EMISION DEL COMPROBANTE [%s] esta fuera del rango permitido, "
                    + "es decir, hasta UN A\u00d1O antes de la FECHA DE REGISTRO CONTABLE [%s - %s].",
                    fecha, Constantes.FORMATO_FECHA.format(calendario.getTime()),
                    Constantes.FORMATO_FECHA.format(fechaRegistroContable));
        }
        if(!fechaEmisionComprobante.before(fechaInicioSiguientePeriodo)) {
            mensajes.error("La FECHA DE EMISION DEL COMPROBANTE [%s] es posterior al periodo informado [%s/%s]",
                           fecha, sAnio, sMes);
        }
        return fechaEmisionComprobante;
    }

    /**
     * VAT above the taxed base is an error and ends the check at once. Otherwise the expected VAT
     * is base times porcentajeIVA. RangosNumericos.crearRango builds a range around it with
     * Constantes.CINCO, and element 0 is used as the lower limit and element 1 as the upper. Below
     * the range is an error, but above it is only a list warning under the montoIva key.
     */
    private void validarMontoIVA(String monto, BigDecimal montoIva, BigDecimal baseIvaValor,
            AyudanteMensajes mensajes) {
        // 9 MONTO IVA
        if(montoIva.compareTo(baseIvaValor) > 0) {
            mensajes.error("El MONTO DE IVA reportado [%s] excede el valor de la BASE IMPONIBLE GRAVADA "
                    + "CON IVA DIFERENTE DE CERO [%s]", monto, Constantes.FORMATO_DECIMAL.format(baseIvaValor));
            return;
        }
        if(porcentajeIVA == null) {
            return;
        }

        BigDecimal ivaCalculado = baseIvaValor.multiply(porcentajeIVA);
        // Rango de tolerancia alrededor del IVA calculado
        BigDecimal montos[] = RangosNumericos.crearRango(ivaCalculado, Constantes.CINCO);
        if(montoIva.compareTo(montos[0]) < 0) {
            mensajes.error("El MONTO DE IVA reportado [%s] es menor al esperado: %s",
                           monto, Constantes.FORMATO_DECIMAL.format(ivaCalculado));
        }
        if(montoIva.compareTo(montos[1]) > 0) {
            mensajes.advertenciaLista("montoIva", "El MONTO DE IVA reportado [%s] es superior al esperado [%s]",
                                      monto, Constantes.FORMATO_DECIMAL.format(ivaCalculado));
        }
    }

    /**
     * Each of the three withholding fields is checked only when non-zero, and any mismatch is only
     * a warning. Goods are compared with VAT times Constantes.CERO_TREINTA, services with VAT
     * times Constantes.CERO_SETENTA, and the full-withholding field with the whole VAT. Example:
     * VAT 12.00 expects 3.60, 8.40 and 12.00, within the tolerance that valorEnRango applies with
     * Constantes.CINCO.
     */
    private void validarMontosRetencionesIVA(UnidadInformacion compra, BigDecimal montoIva,
            AyudanteMensajes mensajes) {
        BigDecimal montoCalculado = null;

        String valor = compra.getValorIndividual("valorRetBienes");
        BigDecimal monto = new BigDecimal(valor);
        if(monto.compareTo(BigDecimal.ZERO) != 0) {
            // Se retiene el 30% del monto de IVA
            montoCalculado = montoIva.multiply(Constantes.CERO_TREINTA);
            if(!RangosNumericos.valorEnRango(monto, montoCalculado, Constantes.CINCO)) {
                mensajes.advertenciaLista("valorRetBienes",
                                          "El valor de RETENCION IVA BIENES reportado [%s] no coincide con el esperado [%s]",
                                          valor,
                                          Constantes.FORMATO_DECIMAL.format(montoCalculado));
            }
        }

        valor = compra.getValorIndividual("valorRetServicios");
        monto = new BigDecimal(valor);
        if(monto.compareTo(BigDecimal.ZERO) != 0) {
            // Se retiene el 70% del monto de IVA
            montoCalculado = montoIva.multiply(Constantes.CERO_SETENTA);
            if(!RangosNumericos.valorEnRango(monto, montoCalculado, Constantes.CINCO)) {
                mensajes.advertenciaLista("valorRetServicios",
                                          "El valor de RETENCION IVA SERVICIOS reportado [%s] no coincide con el esperado [%s]",
                                          valor,
                                          Constantes.FORMATO_DECIMAL.format(montoCalculado));
            }
        }

        valor = compra.getValorIndividual("valRetServ100");
        monto = new BigDecimal(valor);
        if(monto.compareTo(BigDecimal.ZERO) != 0 &&
           !RangosNumericos.valorEnRango(monto, montoIva, Constantes.CINCO)) {
            // The doubled percent sign keeps the format call from treating it as a conversion, so
            // the message prints a single percent sign.
            mensajes.advertenciaLista("valRetServ100",
                                      "El valor de RETENCION IVA 100%% reportado [%s] no coincide con el esperado [%s]",
                                      valor,
                                      Constantes.FORMATO_DECIMAL.format(montoIva));
        }
    }

    /**
     * Not applied before 2013/01. From then on, the errors returned by ValidacionPagoLocalExterior
     * are added under one introductory error line, and nothing is added when that list is empty.
     */
    private void validarPagoLocalExterior(UnidadInformacion compra, AyudanteMensajes mensajes) {
        if(fechaInicioPeriodo.before(Constantes.FECHA_2013_01_01.getTime())) {
            return;
        }

        ErrorDetalleAnexoValidacion mensajesPago = validacionPago.validarPago(compra);
        if(!mensajesPago.getListaErrores().isEmpty()) {
            mensajes.error("La informacion de PAGO LOCAL O AL EXTERIOR de la compra tiene los siguientes problemas:");
            mensajes.errores(mensajesPago.getListaErrores());
        }
    }

    /**
     * A null or empty date is accepted with no check. Otherwise the withholding date may equal the
     * purchase issue date but not come before it. The date is parsed with the same FORMATO_FECHA
     * as the other dates.
     */
    private void validarFechaEmisionComprobanteRetencion(String sFecha, Date fechaEmisionComprobante,
            AyudanteMensajes mensajes) throws ParseException {
        if(StringUtil.isNullOrEmpty(sFecha)) {
            return;
        }

        Date fecha = Constantes.FORMATO_FECHA.parse(sFecha);

        if(fecha.before(fechaEmisionComprobante)) {
            mensajes.error("La FECHA DE EMISION DEL COMPROBANTE DE RETENCION [%s] es anterior a la FECHA DE "
                    + "EMISION DEL COMPROBANTE DE VENTA [%s]", sFecha,
                    Constantes.FORMATO_FECHA.format(fechaEmisionComprobante));
        }
    }

    /**
     * Applies only to credit and debit notes. The modified voucher type must be present and be a
     * known sequence code. Establishment, emission point, sequence and authorization are each only
     * required to be non-empty, with a separate error for each one missing.
     */
    private void validarDocumentoModificado(UnidadInformacion compra, String tipoComprobanteVenta,
            AyudanteMensajes mensajes) {
        if(Constantes.COMPROBANTE_NOTA_CREDITO.equals(tipoComprobanteVenta) ||
                Constantes.COMPROBANTE_NOTA_DEBITO.equals(tipoComprobanteVenta)) {
            // Valida codigo del documento modificado si la compra es Nota de Credito o Nota de Debito
            String valor = compra.getValorIndividual("docModificado");
            if(StringUtil.isNullOrEmpty(valor)) {
                mensajes.error("Debe especificar el TIPO DE COMPROBANTE MODIFICADO POR LA NOTA DE DEBITO O CREDITO.");
            } else if(!catalogo.existeSecuencialComprobante(valor)) {
                mensajes.error("El TIPO DE COMPROBANTE MODIFICADO POR LA NOTA DE DEBITO O CREDITO reportado [%s] "
                        + "no es correcto.", valor);
            }

            valor = compra.getValorIndividual("estabModificado");
            if(StringUtil.isNullOrEmpty(valor)) {
                mensajes.error("Debe especificar el CODIGO DEL ESTABLECIMIENTO correspondiente al documento modificado.");
            }

            valor = compra.getValorIndividual("ptoEmiModificado");
            if(StringUtil.isNullOrEmpty(valor)) {
                mensajes.error("Debe especificar el CODIGO DEL PUNTO DE EMISION correspondiente al documento modificado.");
            }

            valor = compra.getValorIndividual("secModificado");
            if(StringUtil.isNullOrEmpty(valor)) {
                mensajes.error("Debe especificar el NUMERO SECUENCIAL correspondiente al documento modificado.");
            }
            valor = compra.getValorIndividual("autModificado");
            if(StringUtil.isNullOrEmpty(valor)) {
                mensajes.error("Debe especificar el NUMERO DE AUTORIZACION correspondiente al documento modificado.");
            }
        }
    }

    /**
     * Si el periodo es desde 2013/01 y el total es 1000 o mas, debe existir al menos una forma de pago
     * (salvo para notas de credito o debito). En los demas casos, reportar formas de pago solo genera
     * advertencias.
     *
     * @param sumaMontos    suma de bases imponibles, ICE, IVA
     * @param formasPago    listado de formas de pago
     * @param mensajes      mensajes de error
     * @param tipoComprobante   codigo tipo de comprobante
     */
    private void validarFormasPago(BigDecimal sumaMontos, List<UnidadInformacion> formasPago,
            AyudanteMensajes mensajes, String tipoComprobante) {
        // The limit is inclusive: exactly 1000.00 falls through to the required branches, while
        // 999.99 only warns when forms were sent. A null list is treated the same as an empty one.
        if(fechaInicioPeriodo.before(Constantes.FECHA_2013_01_01.getTime()) ||
                sumaMontos.compareTo(Constantes.MIL) < 0) {
            // Si el periodo es anterior a 2013/01
            // o si es menos a USD. 1,000.00

            // Solo debe ser advertencia si ha sido utilizado
            if(formasPago != null && !formasPago.isEmpty()) {
                mensajes.advertenciaLista("formasDePago", "Se han reportado FORMAS DE PAGO a pesar que el "
                        + "PERIODO reportado [%s/%s] es anterior a 2013/01 y/o la SUMA DE BASES IMPONIBLES [%s] es menor "
                        + "a 1000.", sAnio, sMes, Constantes.FORMATO_DECIMAL.format(sumaMontos));
            }
        } else if(Constantes.COMPROBANTE_NOTA_CREDITO.equals(tipoComprobante) ||
                Constantes.COMPROBANTE_NOTA_DEBITO.equals(tipoComprobante)) {
            // CODIGO = 04 Y 05 (Comprobantes son Nota de Credito o Nota de Debito)
            if(formasPago != null && !formasPago.isEmpty()) {
                mensajes.advertenciaLista("formasDePago", "Se han reportado FORMAS DE PAGO a pesar que no es "
                        + "necesario cuando el COMPROBANTE es NOTA DE CREDITO (04) o NOTA DE DEBITO (05).");
            }
        } else if(formasPago == null || formasPago.isEmpty()) {
            mensajes.error("No ha reportado las FORMAS DE PAGO utilizadas, aun cuando la suma de "
                    + "las BASES IMPONIBLES y los MONTOS de IVA e ICE exceden los USD. 1000.00.");
        } else {
            // Each reported form is checked on its own, so two invalid codes give two errors;
            // duplicates are not detected.
            for(UnidadInformacion formaPago : formasPago) {
                String valor = formaPago.getValorIndividual("formaPago");
                if(!catalogo.existeFormaPago(valor)) {
                    mensajes.error("La FORMA DE PAGO reportada [%s] no es un valor permitido.", valor);
                }
            }
        }
    }

    /**
     * Before 2013/01 any reimbursement data is an error. From then on it is allowed only for
     * COMPROBANTE_VENTA_EMITIDO_REEMBOLSO: other voucher types with reimbursements are errors, and
     * that type without them is an error too. Only when the type matches and the list is non-empty
     * does ValidacionReembolsos check the entries against sumaBases, the issue date and the
     * voucher number.
     */
    private void validarReembolsos(String tipoComprobanteVenta, BigDecimal sumaBases,
            List<UnidadInformacion> reembolsos, Date fechaEmisionComprobante, AyudanteMensajes mensajes,
            String compVenta) {
        if(fechaInicioPeriodo.before(Constantes.FECHA_2013_01_01.getTime())) {
            if(reembolsos != null && !reembolsos.isEmpty()) {
                mensajes.error("Ha reportado informacion de REEMBOLSOS para el PERIODO [%s/%s]. Esta informacion debe "
                        + "reportarse a partir del PERIODO [2013/01].", sAnio, sMes);
            }
        } else if(!Constantes.COMPROBANTE_VENTA_EMITIDO_REEMBOLSO.equals(tipoComprobanteVenta)) {
            if(reembolsos != null && !reembolsos.isEmpty()) {
                mensajes.error("Ha reportado informacion de REEMBOLSOS para un COMPROBANTE de tipo [%s]. El "
                        + "COMPROBANTE debe ser de TIPO [COMPROBANTE DE VENTA EMITIDO POR REEMBOLSO - 41] para "
                        + "reportar esta informacion.", tipoComprobanteVenta);
            }
        } else if(reembolsos == null || reembolsos.isEmpty()) {
                mensajes.error("No ha reportado los REEMBOLSOS efectuados, a pesar que el "
                        + "comprobante informado es COMPROBANTE DE VENTA EMITIDO POR REEMBOLSO.");
        } else {
            validacionReembolso.validarReembolsos(reembolsos, sumaBases, mensajes, fechaEmisionComprobante,
                                                  compVenta);
        }
    }

    /**
     * Errors and list warnings are reported separately and independently, each under a header
     * built from the support code, supplier, voucher type, establishment, emission point and
     * sequence. Adding errors can raise ExcepcionErroresExcedidos, which validar rethrows. For
     * warnings, a WARN header tagged AdvCompras is added first and then the helper's accumulated
     * warnings are appended to the context's list, so the header comes before its details.
     */
    private void procesarMensajes(AyudanteMensajes mensajes, ContextoErrores ctxErrores, String codigoSustento,
                                  String idProveedor, String tipoComprobante, String establecimiento,
                                  String puntoEmision, String secuencial) throws ExcepcionErroresExcedidos {
        if(mensajes.hayErrores()) {
            ctxErrores.addErrorDetalleAnexoValidacion(mensajes.getContenedorMensajes(),
                    String.format(
                    "%n--> EL DETALLE DE COMPRA CON SUSTENTO TRIBUTARIO [%s], AL PROVEEDOR [%s], "
                    + "CON COMPROBANTE TIPO [%s], ESTABLECIMIENTO [%s], PUNTO EMISION [%s], "
                    + "NUM. COMPROBANTE DE VENTA [%s] PRESENTA LOS SIGUIENTES ERRORES:",
                    codigoSustento, idProveedor, tipoComprobante, establecimiento,
                    puntoEmision, secuencial));
        }

        if(mensajes.hayAdvertenciasLista()) {
            ctxErrores.addAdvertenciaLista(new WarningValidacion(
                    String.format(
                    "%n--> EL DETALLE DE COMPRA CON SUSTENTO TRIBUTARIO [%s], AL PROVEEDOR [%s], "
                    + "CON COMPROBANTE TIPO [%s], ESTABLECIMIENTO [%s], PUNTO EMISION [%s], "
                    + "NUM. COMPROBANTE DE VENTA [%s] PRESENTA LAS SIGUIENTES ADVERTENCIAS:",
                    codigoSustento, idProveedor, tipoComprobante, establecimiento,
                    puntoEmision, secuencial),
                    ErrorValidacion.Severidad.WARN, "AdvCompras"));

            ctxErrores.getListaWarningsAcumulados().addAll(mensajes.getContenedorMensajes().getListaWarningsAcumulados());
        }
    }

}
