/*
 * Builds the duplicate-report text for cancelled-voucher records, identified by voucher type,
 * establishment, emission point, start and end sequence numbers, and authorization. Only
 * whole-record duplicates are reported; the internal-duplicate methods always return null. The
 * class is a stateless bean bound under a fixed local JNDI name.
 */
package ec.gob.sri.anexo.ats.validacion.duplicados.contenido;

import ec.gob.sri.anexo.ats.persistencia.api.analisis.UnidadInformacion;
import ec.gob.sri.anexo.ats.validacion.duplicados.ProveedorMensajes;

import javax.ejb.Stateless;

import org.jboss.ejb3.annotation.LocalBinding;

@Stateless
@LocalBinding(jndiBinding = "ProveedorMensajesComprobantesAnulados/local")
public class ProveedorMensajesComprobantesAnulados implements ProveedorMensajes {

  @Override
  public String obtenerMensajeDuplicado(final UnidadInformacion uinfo, final int cantidadDuplicados) {
    // Arguments fill the placeholders in order; secuencialInicio and secuencialFin fill the
    // Inicial and Final slots of the range.
    return String.format(
        "* Para el registro de COMPROBANTES ANULADOS de TIPO [%s], para el ESTABLECIMIENTO [%s] y PUNTO DE EMISION [%s], con SECUENCIALES [Inicial: %s, Final: %s] y AUTORIZACION [%s] existen otros [%d] registros REPETIDOS.",
        uinfo.getValorIndividual("tipoComprobante"),
        uinfo.getValorIndividual("establecimiento"),
        uinfo.getValorIndividual("puntoEmision"),
        uinfo.getValorIndividual("secuencialInicio"),
        uinfo.getValorIndividual("secuencialFin"),
        uinfo.getValorIndividual("autorizacion"),
        cantidadDuplicados);
  }

  @Override
  public String obtenerMensajeDuplicadoInterno(
      final UnidadInformacion uinfo, final int cantidadInternos, final String campo) {
    // Cancelled-voucher records have no sub-lists checked for repeats, so there is never an
    // internal message.
    return null;
  }

  @Override
  public String obtenerEncabezado() {
    // The leading %n separates this header from the preceding report text.
    return String.format("%nSE HAN DETECTADO REGISTROS DUPLICADOS DE COMPROBANTES ANULADOS.");
  }

  @Override
  public String obtenerEncabezadoInterno(final UnidadInformacion uinfo) {
    // Always null, matching the lack of internal-duplicate messages above.
    return null;
  }
}
