/*
 * Builds the duplicate-report text for trust records, identified by the trust's RUC and the
 * beneficiary's type and identification. Inside a record, only the "fValor" sub-list has a repeat
 * message, keyed by trust type. The class is a stateless bean bound under a fixed local JNDI name.
 */
package ec.gob.sri.anexo.ats.validacion.duplicados.contenido;

import ec.gob.sri.anexo.ats.persistencia.api.analisis.UnidadInformacion;
import ec.gob.sri.anexo.ats.validacion.duplicados.ProveedorMensajes;

import javax.ejb.Stateless;

import org.jboss.ejb3.annotation.LocalBinding;

@Stateless
@LocalBinding(jndiBinding = "ProveedorMensajesFideicomisos/local")
public class ProveedorMensajesFideicomisos implements ProveedorMensajes {

  @Override
  public String obtenerMensajeDuplicado(final UnidadInformacion uinfo, final int cantidadDuplicados) {
    // Placeholders are filled in order: rucFideicomiso, then tipoBeneficiario and idBeneficiario,
    // then the count of other records.
    return String.format(
        "* Para el FIDEICOMISO [%s] asociado al BENEFICIARIO [Tipo: %s, %s] existen otros [%d] registros REPETIDOS.",
        uinfo.getValorIndividual("rucFideicomiso"),
        uinfo.getValorIndividual("tipoBeneficiario"),
        uinfo.getValorIndividual("idBeneficiario"),
        cantidadDuplicados);
  }

  @Override
  public String obtenerMensajeDuplicadoInterno(
      final UnidadInformacion uinfo, final int cantidadInternos, final String campo) {
    // Subtracts one from the total occurrences: a value reported twice prints "REPETIDO [1]
    // veces".
    if (campo.equals("fValor")) {
      return String.format(
          "* ** El VALOR DEL FIDEICOMISO asociado al TIPO DE FIDEICOMISO [%s] se ha reportado REPETIDO [%d] veces.",
          uinfo.getValorIndividual("tipoFideicomiso"),
          cantidadInternos - 1);
    }
    // Any field other than "fValor" returns null, so callers must handle that case.
    return null;
  }

  @Override
  public String obtenerEncabezado() {
    // The leading %n separates this header from earlier sections.
    return String.format("%nSE HAN DETECTADO REGISTROS DUPLICADOS DE FIDEICOMISOS.");
  }

  @Override
  public String obtenerEncabezadoInterno(final UnidadInformacion uinfo) {
    // Repeats the identifying fields of obtenerMensajeDuplicado without a count, to introduce
    // internal-duplicate lines.
    return String.format(
        "* Para el FIDEICOMISO [%s] asociado al BENEFICIARIO [Tipo: %s, %s]:",
        uinfo.getValorIndividual("rucFideicomiso"),
        uinfo.getValorIndividual("tipoBeneficiario"),
        uinfo.getValorIndividual("idBeneficiario"));
  }
}
