/*
 * Builds the duplicate-report text for financial-yield records, identified by the withheld party's
 * type and identification number. Inside a record, only the "retenciones" sub-list gets a repeat
 * message, which names the withholding voucher's establishment, emission point, sequence number
 * and authorization. The class is a stateless bean bound under a fixed local JNDI name.
 */
package ec.gob.sri.anexo.ats.validacion.duplicados.contenido;

import ec.gob.sri.anexo.ats.persistencia.api.analisis.UnidadInformacion;
import ec.gob.sri.anexo.ats.validacion.duplicados.ProveedorMensajes;

import javax.ejb.Stateless;

import org.jboss.ejb3.annotation.LocalBinding;

@Stateless
@LocalBinding(jndiBinding = "ProveedorMensajesRendimientos/local")
public class ProveedorMensajesRendimientos implements ProveedorMensajes {

  @Override
  public String obtenerMensajeDuplicado(final UnidadInformacion uinfo, final int cantidadDuplicados) {
    // The template has three placeholders: retenido, idRetenido, then the count of other records.
    return String.format(
        "* Para el RENDIMIENTO FINANCIERO para el RETENIDO de TIPO [%s] y NUMERO DE IDENTIFICACION [%s] existen otros [%d] registros REPETIDOS.",
        uinfo.getValorIndividual("retenido"),
        uinfo.getValorIndividual("idRetenido"),
        cantidadDuplicados);
  }

  @Override
  public String obtenerMensajeDuplicadoInterno(
      final UnidadInformacion uinfo, final int cantidadInternos, final String campo) {
    // Matched by exact, case-sensitive equals; a null campo would throw NullPointerException here.
    if (campo.equals("retenciones")) {

      // Subtracts one from the occurrence count: a withholding detail listed 2 times prints
      // "REPETIDO [1] veces".
      return String.format(
          "* ** El DETALLE DE RETENCION cuyo ESTABLECIMIENTO DE RETENCION [%s], PUNTO DE EMISION [%s], SECUENCIAL [%s] y AUTORIZACION [%s] se ha reportado REPETIDO [%d] veces.",
          uinfo.getValorIndividual("estabRetencion"),
          uinfo.getValorIndividual("ptoEmiRetencion"),
          uinfo.getValorIndividual("secRetencion"),
          uinfo.getValorIndividual("autRetencion"),
          cantidadInternos - 1);
    }
    // Fields other than "retenciones" produce null.
    return null;
  }

  @Override
  public String obtenerEncabezado() {
    // The leading %n separates the financial-yields section from earlier output.
    return String.format("%nSE HAN DETECTADO REGISTROS DUPLICADOS DE RENDIMIENTOS FINANCIEROS.");
  }

  @Override
  public String obtenerEncabezadoInterno(final UnidadInformacion uinfo) {
    // Shows only the two identifying fields of the duplicate message, ending with a colon, to head
    // the internal-duplicate lines.
    return String.format(
        "* Para el RENDIMIENTO FINANCIERO para el RETENIDO de TIPO [%s] y NUMERO DE IDENTIFICACION [%s]:",
        uinfo.getValorIndividual("retenido"), uinfo.getValorIndividual("idRetenido"));
  }
}
