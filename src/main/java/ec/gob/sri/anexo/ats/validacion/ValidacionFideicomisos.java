package ec.gob.sri.anexo.ats.validacion;

import ec.gob.sri.anexo.ats.persistencia.api.analisis.UnidadInformacion;
import ec.gob.sri.anexo.ats.persistencia.catalogo.UtilCatalogos;
import ec.gob.sri.anexo.ats.validacion.excepciones.ValidacionATSRuntimeException;
import ec.gob.sri.anexo.ats.validacion.util.AyudanteMensajes;
import ec.gob.sri.anexo.ats.validacion.util.Constantes;
import ec.gob.sri.anexo.ats.validacion.util.RangosNumericos;
import ec.gob.sri.anexo.ats.validacion.util.UtilFechas;
import ec.gob.sri.anexo.catalogo.modelo.RigDetalleCatalogo;
import ec.gob.sri.anexo.catalogo.modelo.SecuencialesTransacciones;
import ec.gob.sri.anexo.exceptions.ExcepcionErroresExcedidos;
import ec.gob.sri.anexo.validacion.modelo.ContextoErrores;
import ec.gob.sri.anexo.validacion.modelo.ErrorDetalleAnexoValidacion;
import ec.gob.sri.anexo.validacion.reglas.ValidacionesGlobales;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Valida los detalles de la informacion de fideicomisos del ATS.
 */
public class ValidacionFideicomisos {

    private final static Logger logger = Logger.getLogger(ValidacionFideicomisos.class);
    /** Obtiene los datos de los catalogos */
    private final UtilCatalogos catalogos = UtilCatalogos.crearInstancia();
    /** Valida una informacion de PAGO LOCAL O EXTERIOR */
    private final ValidacionPagoLocalExterior validacionPago;
    /** Identificador unico del anexo actual. */
    private final long secuencialAnexo;
    /** Fecha de inicio del periodo actual. */
    private final Date fechaInicioPeriodo;
    /** El anio del periodo del cual se registra el dato */
    private final int anioPeriodo;
    /** El mes del periodo del cual se registra el dato */
    private final int mesPeriodo;

    /**
     * Validacion de los detalles de fideicomisos/beneficiario.
     * @param secuencialAnexo El secuencial del anexo a validar.
     * @param anioPeriodo El anio del periodo del cual se registra el dato.
     * @param mesPeriodo El mes del periodo del cual se registra el dato.
     */
    public ValidacionFideicomisos(long secuencialAnexo, int anioPeriodo, int mesPeriodo) {
        this.secuencialAnexo = secuencialAnexo;
        this.validacionPago = new ValidacionPagoLocalExterior();
        this.anioPeriodo = anioPeriodo;
        this.mesPeriodo = mesPeriodo;
        Calendar calendario = UtilFechas.obtenerCalendario(anioPeriodo, mesPeriodo);
        this.fechaInicioPeriodo = calendario.getTime();
    }

    /**
     * Valida los detalles analizados de informacion de fideicomisos versus los registros del SRI.
     *
     * @param ctxErrores El contenedor de errores.
     * @param fideicomisos Los detalles de fideicomisos a validar.
     *
     * @throws ec.gob.sri.anexo.exceptions.ExcepcionErroresExcedidos Si la cantidad de errores sobrepasa
     * el limite permitido para el tipo de anexo actual.
     */
    public void validar(ContextoErrores ctxErrores, List<UnidadInformacion> fideicomisos) throws ExcepcionErroresExcedidos {
        try {
            String beneficiario = null;
            String rucFideicomiso = null;
            for (UnidadInformacion fideicomiso : fideicomisos) {
                AyudanteMensajes mensajes = new AyudanteMensajes();
                String tipoBeneficiario = fideicomiso.getValorIndividual("tipoBeneficiario");
                SecuencialesTransacciones infoTransaccion = catalogos.obtenerInfoTransaccion(tipoBeneficiario, Constantes.TX_FIDEICOMISOS);
                beneficiario = validarBeneficiario(infoTransaccion, tipoBeneficiario, fideicomiso, mensajes);

                rucFideicomiso = fideicomiso.getValorIndividual("rucFideicomiso");
                if (!ValidacionesGlobales.validaRuc(rucFideicomiso))
                    mensajes.error("El valor reportado como RUC DEL FIDEICOMISO [%s] no es valido.", rucFideicomiso);

                List<UnidadInformacion> valores = fideicomiso.getListaDatos("fValor");
                if (valores != null && !valores.isEmpty()) validarValoresFideicomiso(mensajes, valores, rucFideicomiso, beneficiario);

                if (!fechaInicioPeriodo.before(Constantes.FECHA_2013_01_01.getTime())) {
                    validarPagos(valores, rucFideicomiso, beneficiario, mensajes);
                }

                if (mensajes.hayErrores())
                    ctxErrores.addErrorDetalleAnexoValidacion(mensajes.getContenedorMensajes(),
                            String.format("%n--> EL DETALLE DE ADMINISTRADOR DE FONDOS Y FIDEICOMISOS CON IDENTIFICACION [%s] PARA EL BENEFICIARIO [%s] PRESENTA LOS SIGUIENTES ERRORES:", rucFideicomiso, beneficiario));
            }
        } catch (ExcepcionErroresExcedidos e) {
            logger.error(String.format("validar() --> Errores excedidos al validar los detalles de FIDEICOMISOS del anexo [%d]", secuencialAnexo), e);
            throw e;
        } catch (Exception e) {
            logger.error(String.format("validar() --> Error al validar los detalles de FIDEICOMISOS del anexo [%d]", secuencialAnexo), e);
            throw new ValidacionATSRuntimeException(String.format("Error al validar los detalles de FIDEICOMISOS del anexo [%d]. Error: %s", secuencialAnexo, e.getMessage()), e);
        }
    }

    private String validarBeneficiario(SecuencialesTransacciones infoTransaccion, String tipoBeneficiario, UnidadInformacion fideicomiso, AyudanteMensajes mensajes) {
        String beneficiario = null;
        if (infoTransaccion == null)
            mensajes.error("El TIPO DE BENEFICIARIO reportado [%s] no es valido.", tipoBeneficiario);
        else {
            beneficiario = fideicomiso.getValorIndividual("idBeneficiario");
            if (!ValidacionesGlobales.validaIdentificacion(infoTransaccion.getCodigoIdentificacion().charAt(0), beneficiario))
                mensajes.error("El valor reportado como NUMERO DE IDENTIFICACION DEL BENEFICIARIO [%s] no es valido.", beneficiario);
        }
        return beneficiario;
    }

    private void validarPagos(List<UnidadInformacion> detallesValor, String rucFideicomiso, String beneficiario, AyudanteMensajes mensajes) {
        if (detallesValor == null) {
            mensajes.error("No se ha reportado la informacion de PAGO LOCAL O AL EXTERIOR, a pesar que para el PERIODO [%d/%d] es requerida.", anioPeriodo, mesPeriodo);
        } else
            for (UnidadInformacion detalleValor : detallesValor) {
                ErrorDetalleAnexoValidacion mensajesPago = validacionPago.validarPago(detalleValor);
                if (!mensajesPago.getListaErrores().isEmpty()) {
                    mensajes.error("La informacion de PAGO LOCAL O AL EXTERIOR del detalle del FIDEICOMISO [%s] para el BENEFICIARIO [%s] tiene los siguientes problemas:", rucFideicomiso, beneficiario);
                    mensajes.errores(mensajesPago.getListaErrores());
                }
            }
    }

    private void validarValoresFideicomiso(AyudanteMensajes mensajes, List<UnidadInformacion> valores, String fideicomiso, String beneficiario) {
        String valor = null;
        String tipoFideicomiso = null;
        BigDecimal beneficioIndividual = BigDecimal.ZERO;
        BigDecimal beneficioTotal = BigDecimal.ZERO;
        Boolean porcentajeValido = false;
        for (UnidadInformacion valorFideicomiso : valores) {
            tipoFideicomiso = valorFideicomiso.getValorIndividual("tipoFideicomiso");
            RigDetalleCatalogo infoFideicomiso = catalogos.obtenerFideicomiso(tipoFideicomiso);
            if (infoFideicomiso == null)
                mensajes.error("El TIPO DE FIDEICOMISO especificado [%s] para el FIDEICOMISO [%s] y el BENEFICIARIO [%s] no tiene un valor valido.", tipoFideicomiso, fideicomiso, beneficiario);

            valor = valorFideicomiso.getValorIndividual("totalF");
            beneficioTotal = new BigDecimal(valor);

            valor = valorFideicomiso.getValorIndividual("individualF");
            beneficioIndividual = new BigDecimal(valor);
            //Validar que el beneficio individual no supere al de todos los beneficios
            if (beneficioIndividual.compareTo(beneficioTotal) > 0)
                mensajes.error("En el detalle del FIDEICOMISO [%s] de TIPO [%s] para el BENEFICIARIO [%s], el MONTO DEL BENEFICIO INDIVIDUAL [%s] supera al MONTO DEL BENEFICIO TOTAL [%s].",
                        fideicomiso, tipoFideicomiso, beneficiario, valor, Constantes.FORMATO_DECIMAL.format(beneficioTotal));

            //Obtener y validar el porcentaje de retencion
            valor = valorFideicomiso.getValorIndividual("porRetF");
            BigDecimal monto = new BigDecimal(valor);
            porcentajeValido = infoFideicomiso != null && monto.compareTo(infoFideicomiso.getValorNumerico()) == 0;
            if (!porcentajeValido)
                mensajes.error("El PORCENTAJE DE RETENCION DE RENTA reportado [%s] para el detalle del FIDEICOMISO [%s] de TIPO [%s] para el BENEFICIARIO [%s], no tiene un valor correcto.",
                        valor, fideicomiso, tipoFideicomiso, beneficiario);

            //Validar que el valor de retencion renta no sobrepase el monto total de los beneficios
            valor = valorFideicomiso.getValorIndividual("valorRetF");
            BigDecimal montoRetencionRenta = new BigDecimal(valor);
            if (montoRetencionRenta.compareTo(beneficioTotal) > 0)
                mensajes.error("En el detalle del FIDEICOMISO [%s] de TIPO [%s] para el BENEFICIARIO [%s], el MONTO DE RETENCION DE RENTA [%s] supera al MONTO DE BENEFICIO TOTAL [%s].",
                        fideicomiso, tipoFideicomiso, beneficiario, valor, Constantes.FORMATO_DECIMAL.format(beneficioTotal));

            //Validar que el valor de retencion renta no sobrepase al del beneficio individual
            if (montoRetencionRenta.compareTo(beneficioIndividual) > 0)
                mensajes.error("En el detalle del FIDEICOMISO [%s] de TIPO [%s] para el BENEFICIARIO [%s], elMONTO DE RETENCION DE RENTA [%s] supera al MONTO DEL BENEFICIO INDIVIDUAL [%s]",
                        fideicomiso, tipoFideicomiso, beneficiario, valor, Constantes.FORMATO_DECIMAL.format(beneficioIndividual));

            //Verificar que la retencion de renta corresponda al beneficio individual por el porcentaje del catalogo
            if (porcentajeValido) {
                monto = beneficioIndividual.multiply(infoFideicomiso.getValorNumerico().divide(Constantes.CIEN));
                if (!RangosNumericos.valorEnRango(monto, montoRetencionRenta, Constantes.CINCO))
                    mensajes.error("El MONTO DE RETENCION DE RENTA [%s] del detalle del FIDEICOMISO [%s] de TIPO [%s] para el BENEFICIARIO [%s], no es el esperado [%s]",
                            valor, fideicomiso, tipoFideicomiso, beneficiario, Constantes.FORMATO_DECIMAL.format(monto));
            }
        }
    }
}
