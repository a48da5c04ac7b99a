/*
 * Local EJB contract that gives the report text for one kind of ATS record when duplicates are
 * found, both duplicates of whole records and duplicates inside a record's sub-lists.
 */
package ec.gob.sri.anexo.ats.validacion.duplicados;

import ec.gob.sri.anexo.ats.persistencia.api.analisis.UnidadInformacion;

import javax.ejb.Local;

/** Obtiene los mensajes que se emitirán en caso de la deteccion de duplicados. */
@Local
public interface ProveedorMensajes {
  /**
   * cantidadDuplicados is printed as the count of other repeated records.
   */
  String obtenerMensajeDuplicado(final UnidadInformacion uinfo, final int cantidadDuplicados);

  String obtenerMensajeDuplicadoInterno(
      final UnidadInformacion uinfo, final int cantidadInternos, final String campo);

  String obtenerEncabezado();

  /**
   * Header that introduces the list of internal duplicates for one record.
   */
  String obtenerEncabezadoInterno(final UnidadInformacion uinfo);
}
