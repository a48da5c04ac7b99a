/*
 * Checks each record in a batch of voided-document details. The document type must exist in the
 * catalogs, and the starting sequence number must not exceed the ending one. A record's errors are
 * gathered in one AyudanteMensajes and added to the shared ContextoErrores under a heading that
 * names its type and range. ValidacionAnexoAts builds one instance for the section and calls
 * validar once per batch.
 */
package ec.gob.sri.anexo.ats.validacion;

import ec.gob.sri.anexo.ats.persistencia.api.analisis.UnidadInformacion;
import ec.gob.sri.anexo.ats.persistencia.catalogo.UtilCatalogos;
import ec.gob.sri.anexo.ats.validacion.excepciones.ValidacionATSRuntimeException;
import ec.gob.sri.anexo.ats.validacion.util.AyudanteMensajes;
import ec.gob.sri.anexo.exceptions.ExcepcionErroresExcedidos;
import ec.gob.sri.anexo.validacion.modelo.ContextoErrores;

import java.math.BigDecimal;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Clase que realiza la validacion de la informacion recibida en los detalles de
 * registros de comprobantes anulados.
 *
 */
public class ValidacionAnulados {

    private static final Logger logger = Logger.getLogger(ValidacionAnulados.class);

    /**
     * Lookups go to the instance from UtilCatalogos.crearInstancia, the same factory
     * ValidacionAnexoAts uses to load catalogs before this class is built.
     */
    private final UtilCatalogos catalogos = UtilCatalogos.crearInstancia();
    /**
     * Used only in log and exception messages.
     */
    private final long secuencialAnexo;

    public ValidacionAnulados(long secuencialAnexo) {
        this.secuencialAnexo = secuencialAnexo;
    }

    /**
     * Metodo principal para la validacion de los datos en los detalles de
     * comprobantes anulados.
     *
     * @param ctxErrores
     * @param compAnulados
     *
     * @throws ExcepcionErroresExcedidos
     */
    public void validar(ContextoErrores ctxErrores, List<UnidadInformacion> compAnulados) throws ExcepcionErroresExcedidos {
        // A null list or any unexpected error stops the whole batch and is wrapped in
        // ValidacionATSRuntimeException, while ExcepcionErroresExcedidos passes through unchanged.
        try {
            for (UnidadInformacion anulado : compAnulados) {
                AyudanteMensajes mensajes = new AyudanteMensajes();

                String tipoComprobante = anulado.getValorIndividual("tipoComprobante");

                if (!catalogos.existeSecuencialComprobante(tipoComprobante)) {
                    mensajes.error("El TIPO DE COMPROBANTE ANULADO reportado [%s] no corresponde a un tipo autorizado.", tipoComprobante);
                }

                String secuencialInicio = anulado.getValorIndividual("secuencialInicio");
                String secuencialFin = anulado.getValorIndividual("secuencialFin");
                // Compared as numbers, not text: start "120" and end "99" give 120 > 99, an error,
                // although "120" sorts before "99" as a string. Equal values pass, and a
                // non-numeric value throws and ends the batch through the generic catch.
                if (new BigDecimal(secuencialInicio).compareTo(new BigDecimal(secuencialFin)) > 0) {
                    mensajes.error("El NUMERO SECUENCIAL INICIAL [%s] de los comprobantes de TIPO [%s] es posterior al NUMERO SECUENCIAL FINAL [%s].", secuencialInicio, tipoComprobante, secuencialFin);
                }

                // Only records with at least one error are reported, and %S prints the type and
                // both numbers in upper case.
                if (mensajes.hayErrores()) {
                    ctxErrores.addErrorDetalleAnexoValidacion(mensajes.getContenedorMensajes(), String.format("%n--> EL DETALLE DE COMPROBANTES ANULADOS DE TIPO [%S], CON SECUENCIAL INICIAL [%S] Y SECUENCIAL FINAL [%S] PRESENTA LOS SIGUIENTES ERRORES:", tipoComprobante, secuencialInicio, secuencialFin));
                }
            }
        } catch (ExcepcionErroresExcedidos e) {
            logger.error(String.format("validar() --> Errores excedidos al validar los detalles de COMPROBANTES ANULADOS del anexo [%d]", secuencialAnexo), e);
            throw e;
        } catch (Exception e) {
            logger.error(String.format("validar() --> Error al validar los detalles de COMPROBANTES ANULADOS del anexo [%d]", secuencialAnexo), e);
            throw new ValidacionATSRuntimeException(String.format("Error al validar los detalles de COMPROBANTES ANULADOS del anexo [%d]. Error: %s", secuencialAnexo, e.getMessage()), e);
        }
    }

}
