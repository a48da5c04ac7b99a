/*
 * Builds the duplicate-report text for RECAP records. Each is identified by establishment type and
 * id, voucher type, RECAP number, credit card, and withholding voucher number with authorization.
 * Inside a record, only "air" income-tax withholdings get a repeat message. The class is a
 * stateless bean bound under a fixed local JNDI name.
 */
package ec.gob.sri.anexo.ats.validacion.duplicados.contenido;

import ec.gob.sri.anexo.ats.persistencia.api.analisis.UnidadInformacion;
import ec.gob.sri.anexo.ats.validacion.duplicados.ProveedorMensajes;

import javax.ejb.Stateless;

import org.jboss.ejb3.annotation.LocalBinding;

@Stateless
@LocalBinding(jndiBinding = "ProveedorMensajesRecaps/local")
public class ProveedorMensajesRecaps implements ProveedorMensajes {

  @Override
  public String obtenerMensajeDuplicado(final UnidadInformacion uinfo, final int cantidadDuplicados) {
    // The template holds ten placeholders: nine identifying values and then the count, matching
    // the arguments below one for one.
    // establecimientoRecap fills the "Tipo" slot and identificacionRecap the value after it, while
    // establecimiento, puntoEmision and secuencial form the withholding voucher number.
    return String.format(
        "* Para el RECAP del ESTABLECIMIENTO [Tipo: %s, %s], con COMPROBANTE de TIPO [%s] y NUMERO RECAP [%s] para la TARJETA DE CREDITO [%s], y COMPROBANTE DE RETENCION [%s-%s-%s, Autorizacion: %s] existen otros [%d] registros REPETIDOS.",
        uinfo.getValorIndividual("establecimientoRecap"),
        uinfo.getValorIndividual("identificacionRecap"),
        uinfo.getValorIndividual("tipoComprobante"),
        uinfo.getValorIndividual("numeroRecap"),
        uinfo.getValorIndividual("tarjetaCredito"),
        uinfo.getValorIndividual("establecimiento"),
        uinfo.getValorIndividual("puntoEmision"),
        uinfo.getValorIndividual("secuencial"),
        uinfo.getValorIndividual("autorizacion"),
        cantidadDuplicados);
  }

  @Override
  public String obtenerMensajeDuplicadoInterno(
      final UnidadInformacion uinfo, final int cantidadInternos, final String campo) {
    // Same wording as the purchase withholding message; the one subtracted turns total occurrences
    // into extra repeats, so 4 occurrences print 3.
    if (campo.equals("air")) {
      return String.format(
          "* ** La RETENCION DE IMPUESTO A LA RENTA con CONCEPTO DE RETENCION [%s] se ha reportado REPETIDA [%d] veces.",
          uinfo.getValorIndividual("codRetAir"), cantidadInternos - 1);
    }
    // Any field other than "air" has no message, so the result is null.
    return null;
  }

  @Override
  public String obtenerEncabezado() {
    // The leading %n starts the RECAP section on a new line.
    return String.format("%nSE HAN DETECTADO REGISTROS DUPLICADOS DE RECAPS.");
  }

  @Override
  public String obtenerEncabezadoInterno(final UnidadInformacion uinfo) {
    // Uses the same nine identifying values as the duplicate message, in the same order, ending
    // with a colon to introduce the lines that follow.
    return String.format(
        "* Para el RECAP del ESTABLECIMIENTO [Tipo: %s, %s], con COMPROBANTE de TIPO [%s] y NUMERO RECAP [%s] para la TARJETA DE CREDITO [%s], y COMPROBANTE DE RETENCION [%s-%s-%s, Autorizacion: %s]:",
        uinfo.getValorIndividual("establecimientoRecap"),
        uinfo.getValorIndividual("identificacionRecap"),
        uinfo.getValorIndividual("tipoComprobante"),
        uinfo.getValorIndividual("numeroRecap"),
        uinfo.getValorIndividual("tarjetaCredito"),
        uinfo.getValorIndividual("establecimiento"),
        uinfo.getValorIndividual("puntoEmision"),
        uinfo.getValorIndividual("secuencial"),
        uinfo.getValorIndividual("autorizacion"));
  }
}
