package ec.gob.sri.anexo.ats.validacion;

import ec.gob.sri.anexo.ats.persistencia.api.analisis.UnidadInformacion;
import ec.gob.sri.anexo.ats.persistencia.catalogo.UtilCatalogos;
import ec.gob.sri.anexo.ats.validacion.util.Constantes;
import ec.gob.sri.anexo.ats.validacion.util.ValidacionesComunes;
import ec.gob.sri.anexo.validacion.modelo.ErrorDetalleAnexoValidacion;
import ec.gob.sri.anexo.validacion.modelo.ErrorValidacion;

/**
 * Valida la informacion de los PAGOS LOCALES O AL EXTERIOR.
 */
public class ValidacionPagoLocalExterior {

    /** Descripcion del campo PAIS AL QUE SE EFECTUA EL PAGO. */
    private final static String DC_PAIS_DESTINO_PAGO = "PAIS AL QUE SE EFECTUA EL PAGO";
    /** Descripcion del campo APLICA CONVENIO DOBLE TRIBUTACION EN EL PAGO. */
    private final static String DC_APLICA_DOBLE_TRIBUTACION = "APLICA CONVENIO DOBLE TRIBUTACION EN EL PAGO";
    /** Descripcion del campo PAGO AL EXTERIOR SUJETO A RETENCION EN APLICACION A LA NORMA LEGAL. */
    private final static String DC_PAGO_SUJETO_RETENCION = "PAGO AL EXTERIOR SUJETO A RETENCION EN APLICACION A LA NORMA LEGAL";
    /** Obtiene los datos de los catalogos */
    private final UtilCatalogos catalogos = UtilCatalogos.crearInstancia();

    /**
     * Realiza la validacion de una informacion de pago local o al exterior.
     *
     * @param unidad Unidades de informacion donde se encuentra registrado el pago.
     * @return Resultado de la validacion.
     */
    public ErrorDetalleAnexoValidacion validarPago(UnidadInformacion unidad) {
        ErrorDetalleAnexoValidacion mensajes = new ErrorDetalleAnexoValidacion();
        String pagoLocalExterior = unidad.getValorIndividual("pagoLocExt");
        if (pagoLocalExterior == null) {
            mensajes.getListaErrores().add(new ErrorValidacion("* No se ha reportado la informacion de PAGO LOCAL O EXTERIOR.", ErrorValidacion.Severidad.ERROR));
            return mensajes;
        }
        if (catalogos.existeTipoPago(pagoLocalExterior)) {
            if (Constantes.PAGO_EXTERIOR.equals(pagoLocalExterior)) {
                String valor = unidad.getValorIndividual("paisEfecPago");
                if (valor != null && !catalogos.existePais(valor))
                    mensajes.getListaErrores().add(new ErrorValidacion("* El PAIS DE DESTINO DEL PAGO especificado no consta en los registros del SRI.", ErrorValidacion.Severidad.ERROR));

                valor = unidad.getValorIndividual("aplicConvDobTrib");
                validarSiNo(valor, mensajes, DC_APLICA_DOBLE_TRIBUTACION);

                valor = unidad.getValorIndividual("pagExtSujRetNorLeg");
                validarSiNo(valor, mensajes, DC_PAGO_SUJETO_RETENCION);
            } else {
                String valor = unidad.getValorIndividual("paisEfecPago");
                validarNA(valor, mensajes, DC_PAIS_DESTINO_PAGO);

                valor = unidad.getValorIndividual("aplicConvDobTrib");
                validarNA(valor, mensajes, DC_APLICA_DOBLE_TRIBUTACION);

                valor = unidad.getValorIndividual("pagExtSujRetNorLeg");
                validarNA(valor, mensajes, DC_PAGO_SUJETO_RETENCION);
            }
        } else
            mensajes.getListaErrores().add(new ErrorValidacion("* El campo PAGO LOCAL O EXTERIOR contiene un valor que no es valido.", ErrorValidacion.Severidad.ERROR));
        return mensajes;
    }

    private void validarSiNo(String valor, ErrorDetalleAnexoValidacion mensajes, String nombreCampo) {
        if (valor == null)
            return;

        try {
            ValidacionesComunes.validarSiNo(valor);
        } catch (IllegalArgumentException e) {
            mensajes.getListaErrores().add(new ErrorValidacion(String.format("* El campo %s tiene un valor incorrecto. %s", nombreCampo, e.getMessage()), ErrorValidacion.Severidad.ERROR));
        }
    }

    private void validarNA(String valor, ErrorDetalleAnexoValidacion mensajes, String nombreCampo) {
        if (valor == null)
            return;

        if (!Constantes.NA.equals(valor))
            mensajes.getListaErrores().add(new ErrorValidacion(String.format("* El campo %s debe tener el valor 'NA' si el pago es 'PAGO LOCAL' (01).", nombreCampo), ErrorValidacion.Severidad.ERROR));
    }
}
