/*
 * Runs both validations the way the container deployment obtains them.
 * LlamadorValidacion.guardarAnexo stores an annex under an id, desplegar returns the beans by
 * name, and each bean reads the annex by that id from the database. The tests cover the messages
 * filed for a stored annex, the exception for an unknown id or an empty zip, and that no pooled
 * connection or temporary zip file is left behind.
 */
package ec.gob.sri.anexo.ats.validacion;

import static ec.gob.sri.anexo.ats.validacion.AnexoPrueba.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ec.gob.sri.anexo.ats.validacion.excepciones.ValidacionATSRuntimeException;
import ec.gob.sri.anexo.ats.validacion.llamador.LlamadorValidacion;
import ec.gob.sri.anexo.exceptions.ExcepcionErroresExcedidos;
import ec.gob.sri.anexo.validacion.modelo.ContextoErrores;
import ec.gob.sri.anexo.validacion.service.IValidacion;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipOutputStream;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcConnectionPool;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.Test;

/** The CORE origin, through the container part of the stand-in: the annex is read by its id. */
class OrigenCoreTest {

    @Test
    void elAnexoGuardadoSeValidaPorSuIdConSusDuplicados() throws Exception {
        // A pool over the URL of a fresh database, so getActiveConnections can count connections
        // left open at the end. This relies on nuevaBase returning a JdbcDataSource.
        JdbcConnectionPool base = JdbcConnectionPool.create(((JdbcDataSource) nuevaBase()).getURL(), "", "");
        File archivo = File.createTempFile("anexo", ".xml");
        // The first and third records are identical and form the duplicate pair. The second
        // differs only in its inverted range, which gives the message checked below.
        Files.writeString(archivo.toPath(), anexo("2024", "05", "", seccion("anulados", ANULADO,
                cambiar(ANULADO, "secuencialFin", "000000049"), ANULADO)));
        LlamadorValidacion.guardarAnexo(base, 7L, archivo);
        // The file can be deleted once it is stored, because the beans read the annex from the
        // database by id.
        archivo.delete();
        Map<String, Object> beans = LlamadorValidacion.desplegar(base);

        ContextoErrores contexto = new ContextoErrores(100);
        ((IValidacion) beans.get("ValidacionAnexoAts/local")).validar(7L, "anexo.zip", null, contexto, 7L);
        assertTrue(errores(contexto).contains("SECUENCIAL INICIAL [000000050] de los comprobantes de TIPO [01] es posterior"),
                errores(contexto));

        ContextoErrores duplicados = new ContextoErrores(100);
        IValidacion validacionDuplicados = (IValidacion) beans.get("ValidacionDuplicadosAts/local");
        // The duplicate run is expected to end in ExcepcionErroresExcedidos even with 100 messages
        // allowed, and its repeat message is still filed in the context.
        assertThrows(ExcepcionErroresExcedidos.class, () -> validacionDuplicados.validar(7L, "anexo.zip", null, duplicados, 7L));
        // "otros [1]": only the third record repeats the first, because the second has a different
        // final sequence.
        assertTrue(errores(duplicados).contains("COMPROBANTES ANULADOS de TIPO [01], para el ESTABLECIMIENTO [001] y PUNTO DE "
                + "EMISION [001], con SECUENCIALES [Inicial: 000000050, Final: 000000052] y AUTORIZACION [55] existen otros [1] "
                + "registros REPETIDOS."), errores(duplicados));
        // Every connection the beans took from the pool must have been returned.
        assertEquals(0, base.getActiveConnections(), "conexiones sin cerrar");
    }

    @Test
    void unIdSinAnexoTerminaEnExcepcion() throws Exception {
        // No annex was ever stored under id 99.
        IValidacion validacion = (IValidacion) LlamadorValidacion.desplegar(nuevaBase()).get("ValidacionAnexoAts/local");
        assertThrows(ValidacionATSRuntimeException.class,
                () -> validacion.validar(99L, "anexo.zip", null, new ContextoErrores(100), 99L));
    }

    @Test
    void unZipSinEntradasTerminaEnExcepcionSinDejarElArchivoTemporal() throws Exception {
        DataSource base = nuevaBase();
        ByteArrayOutputStream zipVacio = new ByteArrayOutputStream();
        // Closing a ZipOutputStream with no entries still writes a valid empty archive.
        new ZipOutputStream(zipVacio).close();
        try (Connection conexion = base.getConnection();
             PreparedStatement insercion = conexion.prepareStatement("INSERT INTO ANEXO_ARCHIVO (ID, ARCHIVO) VALUES (?, ?)")) {
            insercion.setLong(1, 8L);
            insercion.setBytes(2, zipVacio.toByteArray());
            insercion.executeUpdate();
        }
        Map<String, Object> beans = LlamadorValidacion.desplegar(base);
        for (String nombre : new String[] {"ValidacionAnexoAts/local", "ValidacionDuplicadosAts/local"}) {
            // The .zip names in the temp directory are recorded before each run.
            Set<String> antes = temporalesZip();
            assertThrows(ValidacionATSRuntimeException.class,
                    () -> ((IValidacion) beans.get(nombre)).validar(8L, "anexo.zip", null, new ContextoErrores(100), 8L));
            // After the run fails, the temp directory must hold the same .zip names as before,
            // which shows the temporary zip was removed.
            assertEquals(antes, temporalesZip(), nombre);
        }
    }

    private static Set<String> temporalesZip() {
        // The filter keeps only names ending in .zip; the names, not full paths, are compared.
        String[] nombres = new File(System.getProperty("java.io.tmpdir")).list((carpeta, nombre) -> nombre.endsWith(".zip"));
        return new HashSet<>(Arrays.asList(nombres));
    }
}
