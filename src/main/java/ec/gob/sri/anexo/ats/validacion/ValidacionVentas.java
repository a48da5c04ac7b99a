package ec.gob.sri.anexo.ats.validacion;

import ec.gob.sri.anexo.ats.persistencia.api.analisis.UnidadInformacion;
import ec.gob.sri.anexo.ats.persistencia.catalogo.UtilCatalogos;
import ec.gob.sri.anexo.ats.validacion.excepciones.ValidacionATSRuntimeException;
import ec.gob.sri.anexo.ats.validacion.util.AyudanteMensajes;
import ec.gob.sri.anexo.ats.validacion.util.Constantes;
import ec.gob.sri.anexo.ats.validacion.util.RangosNumericos;
import ec.gob.sri.anexo.ats.validacion.util.UtilFechas;
import ec.gob.sri.anexo.catalogo.modelo.ItemComprobantesValidacion;
import ec.gob.sri.anexo.catalogo.modelo.ItemSecuencialComprobanteValidacion;
import ec.gob.sri.anexo.catalogo.modelo.SecuencialesTransacciones;
import ec.gob.sri.anexo.exceptions.ExcepcionErroresExcedidos;
import ec.gob.sri.anexo.validacion.modelo.ContextoErrores;
import ec.gob.sri.anexo.validacion.modelo.ErrorValidacion;
import ec.gob.sri.anexo.validacion.modelo.WarningValidacion;
import ec.gob.sri.anexo.validacion.reglas.ValidacionesGlobales;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class ValidacionVentas
{

    private static final Logger logger = Logger.getLogger(ValidacionVentas.class);

    private final Date fechaInicioSiguientePeriodo;
    private final int anio;
    private final int mes;
    private final long secuencialAnexo;
    private BigDecimal sumatoriaVentas = BigDecimal.ZERO;
    private final String totalVentas;

    /* Tipos de comprobante cuyos valores suman a la sumatoria de ventas
     */
    private static final List<String> tiposComprobanteSuman = new ArrayList<String>();
    static
    {
        tiposComprobanteSuman.add("18");
        tiposComprobanteSuman.add("05");
        tiposComprobanteSuman.add("48");
        tiposComprobanteSuman.add("49");
        tiposComprobanteSuman.add("50");
        tiposComprobanteSuman.add("52");
        tiposComprobanteSuman.add("44");
    }

    /* Tipos de comprobante cuyos valores restan de la sumatoria de ventas
    */
    private static final List<String> tiposComprobanteRestan = new ArrayList<String>();
    static
    {
        tiposComprobanteRestan.add("04");
        tiposComprobanteRestan.add("47");
        tiposComprobanteRestan.add("51");
    }
    private BigDecimal totalVentasBigDec = BigDecimal.ZERO;

    public ValidacionVentas(int anio, int mes, long secuencialAnexo, String totalVentas)
    {
        this.anio = anio;
        this.mes = mes;
        this.secuencialAnexo = secuencialAnexo;
        this.totalVentas = totalVentas == null ? null : totalVentas.trim();

        //Coloco la fecha de la siguientes periodo
        Calendar calendario = UtilFechas.obtenerCalendario(anio, mes);
        calendario.add(Calendar.MONTH, 1);
        fechaInicioSiguientePeriodo = calendario.getTime();

        if(this.totalVentas != null && !this.totalVentas.isEmpty())
        {
            totalVentasBigDec = new BigDecimal(this.totalVentas);
        }
    }

    /**
     * Acumula en la sumatoria de ventas las bases del detalle segun su tipo de comprobante: los tipos que suman se agregan
     * y los tipos que restan se descuentan. Si la unidad de venta es nula, compara la sumatoria acumulada con el TOTAL DE VENTAS
     * y emite una advertencia o un error si difieren.
     * @param unidadVenta UI de Ventas, o null para comparar la sumatoria con el total de ventas
     * @param resumenErr acumulador de los mensajes de error y advertencia
     * @throws ExcepcionErroresExcedidos
     *             Si se excede el numero de errores permitidos
     */
    private void sumarVentasPorTipoComprob(UnidadInformacion unidadVenta, AyudanteMensajes resumenErr)
        throws ExcepcionErroresExcedidos
    {

        // Valida si se empieza a validar por detalles de ventas
        if(unidadVenta != null)
        {

            // Captura el tipo de comprobante
            String tipoComprobante = (String) unidadVenta.getDatosIndividuales().get("tipoComprobante");

            if(tipoComprobante != null)
            {

                // Verifica si es un tipo de comprobante que se suma
                if(tiposComprobanteSuman.contains(tipoComprobante))
                {

                    // Suma base no grava iva
                    sumatoriaVentas = sumatoriaVentas.add(new BigDecimal(((String) unidadVenta.getDatosIndividuales().get("baseNoGraIva"))
                        .trim()));

                    // Suma base imponible
                    sumatoriaVentas = sumatoriaVentas.add(new BigDecimal(((String) unidadVenta.getDatosIndividuales().get("baseImponible"))
                        .trim()));

                    // Suma base grava iva
                    sumatoriaVentas = sumatoriaVentas.add(new BigDecimal(((String) unidadVenta.getDatosIndividuales().get("baseImpGrav"))
                        .trim()));
                }
                // Verifica si es un tipo de comprobante que se resta
                else if(tiposComprobanteRestan.contains(tipoComprobante))
                {

                    // Resta base no grava iva
                    sumatoriaVentas = sumatoriaVentas.subtract(new BigDecimal(((String) unidadVenta.getDatosIndividuales()
                        .get("baseNoGraIva")).trim()));

                    // Resta base imponible
                    sumatoriaVentas = sumatoriaVentas.subtract(new BigDecimal(((String) unidadVenta.getDatosIndividuales().get(
                        "baseImponible")).trim()));

                    // Resta base grava iva
                    sumatoriaVentas = sumatoriaVentas.subtract(new BigDecimal(((String) unidadVenta.getDatosIndividuales().get(
                        "baseImpGrav")).trim()));
                }
            }
        }
        // Mensaje si el valor Total de ventes es diferente a la sumatoria.
        else if(sumatoriaVentas.compareTo(totalVentasBigDec) != 0)
        {

            // Si la diferencia esta dentro del rango tolerado se emite una advertencia
            if(RangosNumericos.valorEnRango(sumatoriaVentas, totalVentasBigDec, Constantes.UNO))
            {
                resumenErr.advertenciaLista(
                    "totalVentas",
                    "El valor de TOTAL DE VENTAS [%s] no es igual a la sumatoria de las VENTAS [%s]",
                    Constantes.FORMATO_DECIMAL.format(totalVentasBigDec),
                    Constantes.FORMATO_DECIMAL.format(sumatoriaVentas));
            }
            else
            {
                resumenErr.error(
                    "El valor de TOTAL DE VENTAS [%s] es diferente a la sumatoria de las VENTAS [%s]",
                    Constantes.FORMATO_DECIMAL.format(totalVentasBigDec),
                    Constantes.FORMATO_DECIMAL.format(sumatoriaVentas));
            }
        }
    }

    public void validarVentas(ContextoErrores ctxErrores, List<UnidadInformacion> detallesVentas)
        throws ExcepcionErroresExcedidos
    {

        try
        {
            AyudanteMensajes resumenErr = new AyudanteMensajes();

            if(detallesVentas != null && !detallesVentas.isEmpty())
            {
                for(UnidadInformacion unidadVenta : detallesVentas)
                {
                    //Se valida tipo ID Cliente y el tipo de comprobante
                    validarTipoComprobante(unidadVenta, resumenErr);
                    //Se valida los porcentajes de IVA
                    validarPorcentajes(unidadVenta, resumenErr);
                    // Se verifica que el anio sea mayor = 2013 para las suma de ventas
                    if(anio >= 2013)
                    // Se va a sumar las ventas por tipo de compobante
                    {
                        sumarVentasPorTipoComprob(unidadVenta, resumenErr);
                    }

                    if(resumenErr.hayAdvertenciasLista())
                    {
                        ctxErrores.addAdvertenciaLista(new WarningValidacion(String.format(
                            "--> EL DETALLE DE VENTA CON TIPO ID CLIENTE [%s], IDENTIFICACI\u00f3N [%s] Y TIPO COMPROBANTE [%s] PRESENTA LAS" +
                                " SIGUIENTES ADVERTENCIAS:", unidadVenta.getDatosIndividuales().get("tpIdCliente"), unidadVenta
                                .getDatosIndividuales().get("idCliente"),
                                unidadVenta.getDatosIndividuales().get("tipoComprobante")), ErrorValidacion.Severidad.WARN, "AdvVentas"));

                        ctxErrores.getListaWarningsAcumulados().addAll(
                            resumenErr.getContenedorMensajes().getListaWarningsAcumulados());

                        //Si hay errores se conservan para reportarlos a continuacion
                        resumenErr = resumenErr.hayErrores() ? resumenErr : new AyudanteMensajes();
                    }
                    if(resumenErr.hayErrores())
                    {
                        ctxErrores
                            .addErrorDetalleAnexoValidacion(
                                resumenErr.getContenedorMensajes(),
                                (String.format("--> EL DETALLE DE VENTA CON TIPO ID CLIENTE [%s], IDENTIFICACI\u00f3N [%s] Y TIPO COMPROBANTE [%s] PRESENTA LOS SIGUIENTES ERRORES:",
                                    unidadVenta.getDatosIndividuales().get("tpIdCliente"), unidadVenta.getDatosIndividuales().get("idCliente"), unidadVenta.getDatosIndividuales().get("tipoComprobante"))));

                        resumenErr = new AyudanteMensajes();
                    }
                }
            }
            // Sin detalles de ventas se compara la sumatoria acumulada con el total de ventas
            else if(detallesVentas == null)
            {
                //Para el caso que sea periodo >= anio 2013 debe sumar las ventas
                if(anio >= 2013)
                // Se va a sumar las ventas por tipo de compobante
                {
                    sumarVentasPorTipoComprob(null, resumenErr);

                    //Se redefine el warning según el mensaje advertencia
                    if(resumenErr.hayAdvertenciasLista())
                    {
                        ctxErrores.addAdvertenciaLista(new WarningValidacion((String.format("--> LOS DETALLES DE LAS VENTAS, PRESENTA LAS SIGUIENTES ADVERTENCIAS:")), ErrorValidacion.Severidad.WARN, "AdvVentasAdvSumatorias"));

                        ctxErrores.getListaWarningsAcumulados().addAll(
                            resumenErr.getContenedorMensajes().getListaWarningsAcumulados());

                        //Si hay errores se conservan para reportarlos a continuacion
                        resumenErr = resumenErr.hayErrores() ? resumenErr : new AyudanteMensajes();
                    }

                    //Redefinir el error según mensaje de error solo el mensaje de error de sumatoria.
                     if(resumenErr.hayErrores())
                    {
                         ctxErrores.addErrorDetalleAnexoValidacion(resumenErr.getContenedorMensajes(), (String.format("%n--> LOS DETALLES DE LAS VENTAS, PRESENTAN LOS SIGUIENTES ERRORES:")));
                    }
                    resumenErr = null;
                }
            }
        }
        catch(ExcepcionErroresExcedidos ex)
        {
            logger.error("validarVentas() --> Errores excedidos del anexo::" + secuencialAnexo, ex);
            throw ex;
        }
        catch(Exception ex)
        {
            logger.error("validarVentas() --> Error al validar los detalles de Ventas del anexo::" + secuencialAnexo, ex);
            throw new ValidacionATSRuntimeException("Error al validar los detalles de Ventas del Anexo:" + secuencialAnexo + ", Mensage Error:" + ex.getMessage(), ex);
        }
    }

    private void validarPorcentajes(UnidadInformacion unidadVenta, AyudanteMensajes resumenErr)
        throws ExcepcionErroresExcedidos
    {
        BigDecimal montoIvaBD;
        BigDecimal baseImpGravBD;
        BigDecimal productoBD;
        BigDecimal porcentajeIVA = UtilCatalogos.crearInstancia().obtenerPorcentajeIVA(anio, mes);

        if(porcentajeIVA == null)
        {
            resumenErr.error("Para el PERIODO [%d/%d] no existe un PORCENTAJE DE IVA.", mes, anio);
        }
        else
        {
            String baseImpGrav = ((String) unidadVenta.getDatosIndividuales().get("baseImpGrav"));
            String montoIva = ((String) unidadVenta.getDatosIndividuales().get("montoIva"));
            montoIvaBD = new BigDecimal(montoIva);
            baseImpGravBD = new BigDecimal(baseImpGrav);

            productoBD = baseImpGravBD.multiply(porcentajeIVA).setScale(2, RoundingMode.HALF_EVEN);
            if(productoBD.compareTo(montoIvaBD) != 0)
            {
                if(RangosNumericos.valorEnRango(montoIvaBD, productoBD, Constantes.CINCO))
                {
                    resumenErr.advertenciaLista(
                        "montoIva",
                        "El MONTO DE IVA [%s] es diferente al producto de la multiplicacion entre la BASE IMPONIBLE GRAVADA [%s] y el PORCENTAJE IVA [%s] del PERIODO [%d/%d].",
                        montoIva, baseImpGrav, Constantes.FORMATO_DECIMAL.format(porcentajeIVA), mes, anio);
                }
                else
                {
                    resumenErr.error(
                        "El MONTO DE IVA reportado [%s] no corresponde al producto de la multiplicaci\u00f3n entre la BASE IMPONIBLE GRAVADA [%s] y el PORCENTAJE IVA [%s] para el PERIODO [%d/%d]",
                        montoIva, baseImpGrav, Constantes.FORMATO_DECIMAL.format(porcentajeIVA), mes, anio);
                }
            }
        }
    }

    private boolean validarTipoIdCliente(UnidadInformacion unidadVenta, AyudanteMensajes resumenErr)
    {
        // obtener tpIdCliente del detalle de venta
        String tpIdCliente = ((String) unidadVenta.getDatosIndividuales().get("tpIdCliente"));
        boolean respuesta = false;
        // Trae El tipo de identificación válidas del cliente
        SecuencialesTransacciones infoTransaccion = UtilCatalogos.crearInstancia().obtenerInfoTransaccion(tpIdCliente, Constantes.TX_VENTAS);
        if(infoTransaccion == null)
        {
            resumenErr.error(
                "El TIPO DE IDENTIFICACION DEL CLIENTE en Ventas [%s] no es v\u00e1lido, no corresponde a los definidos en las tablas.",
                tpIdCliente);
        }
        else
        {
            String idCliente = ((String) unidadVenta.getDatosIndividuales().get("idCliente"));

            if(!ValidacionesGlobales.validaIdentificacion(infoTransaccion.getCodigoIdentificacion().charAt(0), idCliente))
            {
                resumenErr.error("El ID CLIENTE [%s] no es v\u00e1lido para el TIPO [%s].", idCliente, infoTransaccion
                    .getCodigoIdentificacion());
            }
            else
            {
                respuesta = true;
            }
        }

        return respuesta;
    }

    private void validarTipoComprobante(UnidadInformacion unidadVenta, AyudanteMensajes resumenErr)
        throws ExcepcionErroresExcedidos
    {
        // el tipo de comprobante solo se valida si el tipo ID cliente es valido
        if(validarTipoIdCliente(unidadVenta, resumenErr))
        {
            String tipoComprobante = ((String) unidadVenta.getDatosIndividuales().get("tipoComprobante"));
            String tpIdCliente = ((String) unidadVenta.getDatosIndividuales().get("tpIdCliente"));
            // Trae la información del tipo de comprobante para el tipo de identificacion del cliente
            ItemSecuencialComprobanteValidacion itemSCV = UtilCatalogos.crearInstancia().obtenerTipoComprobante(tpIdCliente, tipoComprobante, Constantes.TX_VENTAS);

            if(itemSCV == null)
            {
                resumenErr.error("El CODIGO TIPO DE COMPROBANTE en Ventas [%s] no es v\u00e1lido.", tipoComprobante);
            }
            else
            {
                // Trae la información para Comprobantes
                ItemComprobantesValidacion itemCV = UtilCatalogos.crearInstancia().obtenerComprobante(tipoComprobante);

                if((itemCV.getFechaValidez() != null) && !itemCV.getFechaValidez().before(fechaInicioSiguientePeriodo))
                {
                    resumenErr
                        .error(
                            "El PERIODO informado para el CODIGO TIPO DE COMPROBANTE en Ventas [%s] no corresponde a la FECHA DE VIGENCIA [%s].",
                            tipoComprobante, Constantes.FORMATO_FECHA.format(itemCV.getFechaValidez()));
                }
            }
        }
    }

}
