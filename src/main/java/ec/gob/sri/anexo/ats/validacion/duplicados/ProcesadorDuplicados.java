/*
 * Local EJB contract for finding duplicate ATS records. An implementation is configured with an
 * error context, a map of duplicate information keyed by string, and a set of field names. It then
 * receives each detail object with its key strings, and is told when processing ends.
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
      final ContextoErrores ce,
      final Map<String, InformacionDuplicado<UnidadInformacion>> duplicados,
      final Set<String> campos);

  /**
   * Procesa un objeto, verificando si hay duplicados.
   */
  void procesarDuplicados(TipoDetalleATS objeto, final String[] keys)
      throws ExcepcionErroresExcedidos;

  /**
   * Marks the end of a processing run.
   */
  void terminarProcesamiento();
}
