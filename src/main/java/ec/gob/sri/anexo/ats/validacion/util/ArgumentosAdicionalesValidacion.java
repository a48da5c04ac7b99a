/*
 * Wraps the validation arguments positionally: the annex file comes from index 5 and the database
 * connection from index 6. Fewer than seven arguments or wrong types fail in the constructor.
 */
package ec.gob.sri.anexo.ats.validacion.util;

import java.io.File;
import java.sql.Connection;

public class ArgumentosAdicionalesValidacion {
    private final Object[] args;

    private final File archivoAnexo;
    private final Connection conexion;

    public ArgumentosAdicionalesValidacion(Object... args) {
        this.archivoAnexo = (File) args[5];
        this.conexion = (Connection) args[6];
        this.args = args;
    }

    public File getArchivoAnexo() {
        return archivoAnexo;
    }

    public Connection getConexion() {
        return conexion;
    }
}
