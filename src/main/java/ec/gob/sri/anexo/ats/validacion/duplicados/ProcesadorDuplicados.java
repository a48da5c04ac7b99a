/*
 * Local EJB contract for reporting duplicate ATS records. An implementation is configured with an
 * error context, a map of duplicate information keyed by hash, and the set of hashes seen so far.
 * It is then told, for each detail type, to report its duplicates together with the names of the
 * type's internal lists, and is told when processing ends.
 */
package ec.gob.sri.anexo.ats.validacion.duplicados;

import ec.gob.sri.anexo.ats.persistencia.api.analisis.UnidadInformacion;
import ec.gob.sri.anexo.ats.validacion.util.InformacionDuplicado;
import ec.gob.sri.anexo.ats.validacion.util.TipoDetalleATS;
import ec.gob.sri.anexo.exceptions.ExcepcionErroresExcedidos;
import ec.gob.sri.anexo.validacion.modelo.ContextoErrores;

import java.util.Map;
import java.util.Set;

import javax.ejb.Local;

@Local
public interface ProcesadorDuplicados {

  /**
   * The map and set passed here are the state that later procesarDuplicados calls work against.
   */
  void configurar(
      final ContextoErrores contextoErrores,
      final Map<String, InformacionDuplicado<UnidadInformacion>> duplicados,
      final Set<String> universoHashes);

  /**
   * Procesa los duplicados de un tipo de detalle, verificando sus listas internas.
   */
  void procesarDuplicados(TipoDetalleATS tipoDetalle, final String[] listasDatos)
      throws ExcepcionErroresExcedidos;

  /**
   * Marks the end of a processing run.
   */
  void terminarProcesamiento();
}
