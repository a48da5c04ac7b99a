/*
 * Builds the duplicate-report text for purchase records. Each record is identified by its tax
 * support code, supplier, and voucher type, number and authorization. Internal duplicates are
 * reported for two sub-lists, "air" income-tax withholdings and "reembolsos" reimbursements. The
 * class is a stateless bean bound under a fixed local JNDI name.
 */
package ec.gob.sri.anexo.ats.validacion.duplicados.contenido;

import ec.gob.sri.anexo.ats.persistencia.api.analisis.UnidadInformacion;
import ec.gob.sri.anexo.ats.validacion.duplicados.ProveedorMensajes;

import javax.ejb.Stateless;

import org.jboss.ejb3.annotation.LocalBinding;

/**
 * Stateless, with every message built only from its arguments, so any pooled instance gives the
 * same result.
 */
@Stateless
@LocalBinding(jndiBinding = "ProveedorMensajesCompras/local")
public class ProveedorMensajesCompras implements ProveedorMensajes {

  /**
   * Prints cantidadDuplicados unchanged; unlike the internal messages, it does not subtract one. A
   * missing value from getValorIndividual appears as the text "null".
   */
  @Override
  public String obtenerMensajeDuplicado(final UnidadInformacion uinfo, final int cantidadDuplicados) {
    return String.format(
        "* Para la COMPRA con SUSTENTO TRIBUTARIO [%s], al PROVEEDOR [%s], con COMPROBANTE [Tipo: %s, %s-%s-%s, Autorizacion: %s], existen otros [%d] registros REPETIDOS.",
        uinfo.getValorIndividual("codSustento"),
        uinfo.getValorIndividual("idProv"),
        uinfo.getValorIndividual("tipoComprobante"),
        uinfo.getValorIndividual("establecimiento"),
        uinfo.getValorIndividual("puntoEmision"),
        uinfo.getValorIndividual("secuencial"),
        uinfo.getValorIndividual("autorizacion"),
        cantidadDuplicados);
  }

  @Override
  public String obtenerMensajeDuplicadoInterno(
      final UnidadInformacion uinfo, final int cantidadInternos, final String campo) {
    // cantidadInternos counts every occurrence, so one is subtracted to report repeats: 3
    // occurrences of a withholding code print "REPETIDA [2] veces".
    if (campo.equals("air")) {
      return String.format(
          "* ** La RETENCION DE IMPUESTO A LA RENTA con CONCEPTO DE RETENCION [%s] se ha reportado REPETIDA [%d] veces.",
          uinfo.getValorIndividual("codRetAir"), cantidadInternos - 1);
    } else if (campo.equals("reembolsos")) {
      return String.format(
          "* ** El REEMBOLSO con COMPROBANTE [Tipo: %s, %s-%s-%s, Autorizacion: %s] y FECHA DE EMISION [%s] se ha reportado REPETIDO [%d] veces.",
          uinfo.getValorIndividual("tipoComprobanteReemb"),
          uinfo.getValorIndividual("establecimientoReemb"),
          uinfo.getValorIndividual("puntoEmisionReemb"),
          uinfo.getValorIndividual("secuencialReemb"),
          uinfo.getValorIndividual("autorizacionReemb"),
          uinfo.getValorIndividual("fechaEmisionReemb"),
          cantidadInternos - 1);
    }
    // Any other field name has no message, so callers must handle a null result.
    return null;
  }

  @Override
  public String obtenerEncabezado() {
    // %n puts a platform line break before the header, separating it from earlier report sections.
    return String.format("%nSE HAN DETECTADO REGISTROS DUPLICADOS DE COMPRAS.");
  }

  @Override
  public String obtenerEncabezadoInterno(final UnidadInformacion uinfo) {
    // Uses the same identifying fields as obtenerMensajeDuplicado but without a count, so
    // internal-duplicate lines can follow under it.
    return String.format(
        "* Para la COMPRA con SUSTENTO TRIBUTARIO [%s], al PROVEEDOR [%s], con COMPROBANTE [Tipo: %s, %s-%s-%s, Autorizacion: %s]:",
        uinfo.getValorIndividual("codSustento"),
        uinfo.getValorIndividual("idProv"),
        uinfo.getValorIndividual("tipoComprobante"),
        uinfo.getValorIndividual("establecimiento"),
        uinfo.getValorIndividual("puntoEmision"),
        uinfo.getValorIndividual("secuencial"),
        uinfo.getValorIndividual("autorizacion"));
  }
}
