/*
 * Fetches a stored annex's bytes by id. Each call borrows a connection from the DataSource, runs
 * one parameterized query, and closes the connection, statement and result set on return.
 */
package ec.gob.sri.anexo.persistencia.dao.jdbc.impl;

import ec.gob.sri.anexo.persistencia.dao.jdbc.service.IPersistenciaJdbcDao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

public class PersistenciaJdbcDao implements IPersistenciaJdbcDao {

    private final DataSource dataSource;

    public PersistenciaJdbcDao(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public byte[] consultarArchivoAnexoPorId(long secuencialAnexo) throws SQLException {
        try (Connection conexion = dataSource.getConnection();
             PreparedStatement consulta = conexion.prepareStatement("SELECT ARCHIVO FROM ANEXO_ARCHIVO WHERE ID = ?")) {
            consulta.setLong(1, secuencialAnexo);
            try (ResultSet fila = consulta.executeQuery()) {
                // Only the first matching row is read. With no row the result is null, and
                // getBytes also returns null for a SQL NULL column.
                return fila.next() ? fila.getBytes(1) : null;
            }
        }
    }
}
