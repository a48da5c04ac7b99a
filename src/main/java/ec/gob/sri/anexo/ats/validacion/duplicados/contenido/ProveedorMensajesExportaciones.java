/*
 * Builds the duplicate-report text for export records, identified by export kind, voucher type,
 * shipment date and sales voucher number with authorization. Only whole-record duplicates produce
 * text; both internal-duplicate methods return null. The class is a stateless bean bound under a
 * fixed local JNDI name.
 */
package ec.gob.sri.anexo.ats.validacion.duplicados.contenido;

import ec.gob.sri.anexo.ats.persistencia.api.analisis.UnidadInformacion;
import ec.gob.sri.anexo.ats.validacion.duplicados.ProveedorMensajes;

import javax.ejb.Stateless;

import org.jboss.ejb3.annotation.LocalBinding;

@Stateless
@LocalBinding(jndiBinding = "ProveedorMensajesExportaciones/local")
public class ProveedorMensajesExportaciones implements ProveedorMensajes {

  @Override
  public String obtenerMensajeDuplicado(final UnidadInformacion uinfo, final int cantidadDuplicados) {
    // The template holds eight placeholders, and the argument list below must keep the same order
    // and count.
    // fechaEmbarque fills the "del [%s]" slot, right after the voucher type.
    return String.format(
        "* Para la EXPORTACION de TIPO [%s], con COMPROBANTE de TIPO [%s] del [%s] y COMPROBANTE DE VENTA [%s-%s-%s, Autorizacion: %s], existen otros [%d] registros REPETIDOS.",
        uinfo.getValorIndividual("exportacionDe"),
        uinfo.getValorIndividual("tipoComprobante"),
        uinfo.getValorIndividual("fechaEmbarque"),
        uinfo.getValorIndividual("establecimiento"),
        uinfo.getValorIndividual("puntoEmision"),
        uinfo.getValorIndividual("secuencial"),
        uinfo.getValorIndividual("autorizacion"),
        cantidadDuplicados);
  }

  @Override
  public String obtenerMensajeDuplicadoInterno(
      final UnidadInformacion uinfo, final int cantidadInternos, final String campo) {
    // Always null, since no internal field of an export has a repeat message.
    return null;
  }

  @Override
  public String obtenerEncabezado() {
    // The leading %n puts a blank line before the exports section.
    return String.format("%nSE HAN DETECTADO REGISTROS DUPLICADOS DE EXPORTACIONES.");
  }

  @Override
  public String obtenerEncabezadoInterno(final UnidadInformacion uinfo) {
    // Always null, consistent with having no internal messages.
    return null;
  }
}
