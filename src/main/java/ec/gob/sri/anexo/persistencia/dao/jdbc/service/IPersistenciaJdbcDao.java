package ec.gob.sri.anexo.persistencia.dao.jdbc.service;

import java.sql.SQLException;

/**
 * Acceso JDBC a los anexos subidos al servidor.
 */
public interface IPersistenciaJdbcDao {

    /**
     * @return los bytes del anexo comprimido en zip, o null si no existe un anexo con ese id
     */
    byte[] consultarArchivoAnexoPorId(long secuencialAnexo) throws SQLException;
}
