package ec.gob.sri.anexo.persistencia.dao.service;

import javax.ejb.Local;

/**
 * Persistencia del anexo en el servidor; la validacion no invoca ninguno de sus metodos.
 */
@Local
public interface IPersistenciaDao {
}
