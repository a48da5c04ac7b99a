package ec.gob.sri.anexo.catalogo.api.enums;

/**
 * Origen de la conexion desde la que se cargan los catalogos.
 */
public enum FuenteEnum {
    DIMM,     // Conexion entregada por la aplicacion de escritorio
    SERVIDOR  // Conexion obtenida del DataSource del servidor
}
