/*
 * Validates the financial-yield detail records of an annex and files their messages in a
 * ContextoErrores. The constructor fixes the period year, month and start date.
 * validarRendFinancieros then walks each detail record and runs validarRetenido followed by
 * validarConceptoRetencion. Both write into a single AyudanteMensajes that collects the messages
 * for the current record. After each record, that helper's warnings and errors are copied into the
 * context under a header that names the retained party. The helper is then replaced so messages do
 * not carry over to the next record.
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
import ec.gob.sri.anexo.catalogo.modelo.ItemConceptosRetencionValidacion;
import ec.gob.sri.anexo.catalogo.modelo.SecuencialesTransacciones;
import ec.gob.sri.anexo.exceptions.ExcepcionErroresExcedidos;
import ec.gob.sri.anexo.validacion.modelo.ContextoErrores;
import ec.gob.sri.anexo.validacion.modelo.ErrorValidacion;
import ec.gob.sri.anexo.validacion.modelo.WarningValidacion;
import ec.gob.sri.anexo.validacion.reglas.ValidacionesGlobales;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class ValidacionRendFinancieros {

    private static final Logger logger = Logger.getLogger(ValidacionRendFinancieros.class);    

    /**
     * Date that UtilFechas.obtenerCalendario returns for anio and mes. The checks use it both as
     * the lower limit for retention voucher dates and as the date tested against a code's validity
     * window.
     */
    private final Date fechaInicioPeriodo;
    /**
     * Passed as text, together with mes, to the catalog lookup of retention codes.
     */
    private final int anio;
    private final int mes;
    /**
     * Used only to identify the annex in log messages and exception texts.
     */
    private final long secuencialAnexo;

    /**
     * Constructor de la clase.
     *
     * @param secuencialAnexo
     * @param mes
     * @param anio
     */
    public ValidacionRendFinancieros(int anio, int mes, long secuencialAnexo) {
        this.anio = anio;
        this.mes = mes;
        this.secuencialAnexo = secuencialAnexo;        
        Calendar calendario = UtilFechas.obtenerCalendario(anio, mes);
        fechaInicioPeriodo = calendario.getTime();
    }

    public void validarRendFinancieros(ContextoErrores ctxErrores, List<UnidadInformacion> detallesRendFinancieros) throws ExcepcionErroresExcedidos {
        AyudanteMensajes resumenErr;
        try {
            resumenErr = new AyudanteMensajes();

            // A null or empty list produces no messages and leaves the context untouched.
            if (detallesRendFinancieros != null) {
                if (!detallesRendFinancieros.isEmpty()) {
                    for (UnidadInformacion unidadRenFin : detallesRendFinancieros) {

                        // validar retenido
                        validarRetenido(unidadRenFin, resumenErr);

                        // Retenciones                       
                        validarConceptoRetencion(unidadRenFin, resumenErr);

                        // Warnings are flushed before errors so that the warning header and its
                        // items go into the context's accumulated warning list.
                        if (resumenErr.hayAdvertenciasLista()) {
                            ctxErrores.addAdvertenciaLista(
                                    new WarningValidacion(
                                            String.format("--> EL DETALLE DEL RENDIMIENTO FINANCIERO DEL SUJETO RETENIDO TIPO [%s] E IDENTIFICACIóN [%s] PRESENTA LAS SIGUIENTES ADVERTENCIAS:",
                                                    unidadRenFin.getDatosIndividuales().get("retenido"),
                                                    unidadRenFin.getDatosIndividuales().get("idRetenido")),
                                            ErrorValidacion.Severidad.WARN, "AdvRendimFinancieros"));

                            ctxErrores.getListaWarningsAcumulados().addAll(resumenErr.getContenedorMensajes().getListaWarningsAcumulados());
                            // The helper is kept when it also holds errors, so the error block
                            // below still sees them; otherwise it is replaced so the copied
                            // warnings are not repeated for the next record.
                            resumenErr = resumenErr.hayErrores() ? resumenErr : new AyudanteMensajes();
                        }

                        if (resumenErr.hayErrores()) {
                            ctxErrores.addErrorDetalleAnexoValidacion(
                                    resumenErr.getContenedorMensajes(),
                                    String.format("--> EL DETALLE DEL RENDIMIENTO FINANCIERO DEL SUJETO RETENIDO TIPO [%s] E IDENTIFICACIóN [%s] PRESENTA LOS SIGUIENTES ERRORES:",
                                            unidadRenFin.getDatosIndividuales().get("retenido"),
                                            unidadRenFin.getDatosIndividuales().get("idRetenido")));
                            // Starting a fresh helper keeps one record's errors from being
                            // reported again under the next record's header.
                            resumenErr = new AyudanteMensajes();
                        }

                    }

                }
            }

        } catch (ExcepcionErroresExcedidos ex) {
            logger.error("validarRendFinancieros() --> Errores excedidos del anexo::" + secuencialAnexo, ex);
            throw ex;
        } catch (Exception ex) {
            logger.error("validarRendFinancieros() --> Error al validar los detalles de Rendimientos Financieros del anexo::" + secuencialAnexo, ex);
            throw new ValidacionATSRuntimeException("Error al validar los detalles de Rendimientos Financieros del Anexo:" + secuencialAnexo + ", Mensage Error:" + ex.getMessage(), ex);
        }
        resumenErr = null;
    }

    /**
     * Validates each retention voucher of a record and each of its income-tax lines. Each voucher
     * is checked for its issue date. Each line is checked for its code, its deposit against the
     * base, and, when the code resolved to a valid catalog entry, its retained amount against base
     * times percentage.
     */
    private void validarConceptoRetencion(UnidadInformacion unidadRenFin, AyudanteMensajes resumenErr) throws ExcepcionErroresExcedidos, GetObjetoException, ParseException {

        // Código de retención en cada iteración
        String cod = null;

        List<UnidadInformacion> listaDetallesRete = unidadRenFin.getListaDatos("retenciones");

        // A record without a retenciones list is skipped without any message.
        if (listaDetallesRete != null) {
            for (UnidadInformacion detalleRetencion : listaDetallesRete) {

                String fecha = (String) detalleRetencion.getDatosIndividuales().get("fechaEmiRet");
                try {
                    Date dFecha = Constantes.FORMATO_FECHA.parse(fecha);
                    // before() is strict, so a voucher issued exactly on the period start date is
                    // accepted.
                    if (dFecha.before(fechaInicioPeriodo)) {
                        resumenErr.error("La FECHA DE EMISION DEL COMPROBANTE DE RETENCION [%s] debe ser mayor o igual al periodo que informa.", fecha);
                    }
                } catch (ParseException e) {
                    resumenErr.error("La FECHA DE EMISION DEL COMPROBANTE DE RETENCION [%s] no es correcta.", fecha);
                }

                List<UnidadInformacion> listaDetallesAirRend = detalleRetencion.getListaDatos("airRend");
                // A voucher without an airRend list is skipped like a record without retenciones.
                if (listaDetallesAirRend == null) {
                    continue;
                }
                cod = null;
                // Set to true only when the code passed every catalog check; it gates the amount
                // check that needs the catalog entry.
                boolean respuesta = false;
                for (UnidadInformacion detalleAirRend : listaDetallesAirRend) {
                    cod = (String) detalleAirRend.getDatosIndividuales().get("codRetAir");

                    ItemConceptosRetencionValidacion itemCR = null;
                    respuesta = false;

                    if (cod != null) {
                        // A code outside the 323 family gets this error but still goes through the
                        // catalog lookup below, so it can collect further errors.
                        if (!cod.startsWith(Constantes.RET_PREFIJO_RENDIMIENTOS)) {
                            resumenErr.error("El CONCEPTO DE RETENCION registrado [%s] no es válido. Especifique uno que corresponda a RENDIMIENTOS FINANCIEROS.", cod);
                        }
                    }

                    // These two codes get their own error and skip the catalog lookup, so their
                    // retention amount is never checked.
                    if (Constantes.RET_REND_DEPOSITO_CTA_AHO.equals(cod) || Constantes.RET_REND_DEPOSITO_CTA_EXE.equals(cod)) {
                        resumenErr.error("El código 323B2 y 323C no son sujetos de retención, solo se reportarán los depósitos y rendimientos en los campos Ahorro Personas Naturales y/o Cuentas Exentas.");
                    }else {
                       // The lookup uses the period month and year as text, so a code's
                       // availability depends on the reporting period.
                       itemCR = UtilCatalogos.crearInstancia().obtenerRetencion(cod, String.valueOf(mes), String.valueOf(anio));
                       if (itemCR == null) {
                           resumenErr.error("El CODIGO DE RETENCION [%s] es inválido.", cod);
                       } else {
                           // The validity window is tested against the period start date, not
                           // against the voucher's issue date.
                           if (!ValidacionesComunes.fechaEnPeriodo(fechaInicioPeriodo, itemCR.getFechaInicio(), itemCR.getFechaFin())) {
                               resumenErr.error("El CODIGO DE RETENCION [%s] no está vigente.", cod);
                           } else {
                               respuesta = true;
                           }
                       }
                    }

                    //Validar Total Depósitos >= Base Imponible de IR                       
                    String deposito = (String) detalleAirRend.getDatosIndividuales().get("deposito");
                    String baseImpAir = (String) detalleAirRend.getDatosIndividuales().get("baseImpAir");

                    BigDecimal bdbaseImpAir = new BigDecimal(baseImpAir);

                    // This deposit-versus-base check runs for every line, whatever the outcome of
                    // the code checks.
                    if (new BigDecimal(deposito).compareTo(bdbaseImpAir) < 0) {
                        resumenErr.error("El TOTAL DEPOSITO [%s] debe ser mayor o igual a la BASE IMPONIBLE RENTA [%s].", deposito, baseImpAir);
                    }

                    if (respuesta) {
                        //Validar Valor Retencion de Renta = Base IR * % de Retencion
                        String valRetAir = (String) detalleAirRend.getDatosIndividuales().get("valRetAir");
                        BigDecimal bdValRetAir = new BigDecimal(valRetAir);

                        //Identificar el valor a multiplicar (Porcetaje AIR)
                        double porcentajeAir = 0d;
                        // When the catalog marks the percentage as free ("S", any case), the
                        // reported porcentajeAir is used; otherwise the catalog percentage is
                        // used.
                        if (Constantes.MARCA_PORCENTAJE_AIR_LIBRE.equalsIgnoreCase(itemCR.getMarcaPorcentajeLibre())) {
                            porcentajeAir = Double.parseDouble((String) detalleAirRend.getDatosIndividuales().get("porcentajeAir"));
                        } else {
                            porcentajeAir = itemCR.getPorcentaje();
                        }

                        // The percentage goes through its double string form before becoming a
                        // BigDecimal. Example: 2 gives 0.02, and a base of 1000 yields 20.00,
                        // which a reported 20 matches because compareTo ignores scale.
                        BigDecimal bdProducto = bdbaseImpAir.multiply(new BigDecimal(porcentajeAir / 100.0d + ""));
                        if (bdValRetAir.compareTo(bdProducto) != 0) {                             
                            // warning si el monto calculado esta en rango. sino error.
                            if (RangosNumericos.valorEnRango(bdValRetAir, bdProducto, Constantes.CINCO)) {
                                resumenErr.advertenciaLista("valRetAir", 
                                        "Para el CODIGO DE RETENCION [%s], el MONTO DE RETENCION DE RENTA [%s] es diferente al producto de la multiplicacion entre la BASE IMPONIBLE RENTA [%s] y el PORCENTAJE DE RETENCION EN LA FUENTE [%s].",
                                        cod,
                                        valRetAir,
                                        baseImpAir,
                                        porcentajeAir);
                            } else {
                                resumenErr.error("Para el CODIGO DE RETENCION [%s], el MONTO DE RETENCION DE RENTA [%s] no corresponde al producto de la multiplicación entre la BASE IMPONIBLE RENTA [%s] y el PORCENTAJE DE RETENCION EN LA FUENTE [%s].", cod, valRetAir, baseImpAir, porcentajeAir);
                            }

                        }
                    }

                }

            }
        }

    }

    /**
     * Resolves the retained party's code in the catalog with transaction argument
     * TX_RENDIMIENTOS_FINANCIEROS. When the code is found, it validates the identification number
     * against the first character of the catalog's identification code. When the code is unknown,
     * only that error is recorded and the number is not checked.
     */
    private void validarRetenido(UnidadInformacion unidadRenFin, AyudanteMensajes resumenErr) throws ExcepcionErroresExcedidos {

        // Tag del campo y valor en cada iteración
        String campo, valor;

        // CODIGO DEL RETENIDO
        campo = "retenido";

        String codigoRetenido = (String) unidadRenFin.getDatosIndividuales().get(campo);

        SecuencialesTransacciones infoTransaccion = UtilCatalogos.crearInstancia().obtenerInfoTransaccion(codigoRetenido, Constantes.TX_RENDIMIENTOS_FINANCIEROS);
        if (infoTransaccion == null) {
            resumenErr.error("El CODIGO DEL RETENIDO [%s] en Rendimientos Financieros no es válido, no corresponde a los definidos en las tablas.", codigoRetenido);
        } else {
            // Número identificación del retenido
            campo = "idRetenido";
            valor = (String) unidadRenFin.getDatosIndividuales().get(campo);

            if (!ValidacionesGlobales.validaIdentificacion(
                    infoTransaccion.getCodigoIdentificacion().charAt(0), valor)) {
                resumenErr.error("El ID RETENIDO [%s] no es válido para el TIPO [%s].", valor, infoTransaccion.getCodigoIdentificacion());
            }

        }

    }

}
