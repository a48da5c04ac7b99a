package ec.gob.sri.anexo.ats.validacion;

import static ec.gob.sri.anexo.ats.validacion.AnexoPrueba.*;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ec.gob.sri.anexo.ats.validacion.excepciones.ValidacionATSRuntimeException;
import ec.gob.sri.anexo.ats.validacion.llamador.LlamadorValidacion;
import ec.gob.sri.anexo.exceptions.ExcepcionErroresExcedidos;
import ec.gob.sri.anexo.validacion.modelo.ContextoErrores;
import ec.gob.sri.anexo.validacion.service.IValidacion;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;

/** The CORE origin, through the container part of the stand-in: the annex is read by its id. */
class OrigenCoreTest {

    @Test
    void elAnexoGuardadoSeValidaPorSuIdConSusDuplicados() throws Exception {
        DataSource base = nuevaBase();
        File archivo = File.createTempFile("anexo", ".xml");
        Files.writeString(archivo.toPath(), anexo("2024", "05", "", seccion("anulados", ANULADO,
                cambiar(ANULADO, "secuencialFin", "000000049"), ANULADO)));
        LlamadorValidacion.guardarAnexo(base, 7L, archivo);
        archivo.delete();
        Map<String, Object> beans = LlamadorValidacion.desplegar(base);

        ContextoErrores contexto = new ContextoErrores(100);
        ((IValidacion) beans.get("ValidacionAnexoAts/local")).validar(7L, "anexo.zip", null, contexto, 7L);
        assertTrue(errores(contexto).contains("SECUENCIAL INICIAL [000000050] de los comprobantes de TIPO [01] es posterior"),
                errores(contexto));

        ContextoErrores duplicados = new ContextoErrores(100);
        IValidacion validacionDuplicados = (IValidacion) beans.get("ValidacionDuplicadosAts/local");
        assertThrows(ExcepcionErroresExcedidos.class, () -> validacionDuplicados.validar(7L, "anexo.zip", null, duplicados, 7L));
        assertTrue(errores(duplicados).contains("COMPROBANTES ANULADOS de TIPO [01], para el ESTABLECIMIENTO [001] y PUNTO DE "
                + "EMISION [001], con SECUENCIALES [Inicial: 000000050, Final: 000000052] y AUTORIZACION [55] existen otros [1] "
                + "registros REPETIDOS."), errores(duplicados));
    }

    @Test
    void unIdSinAnexoTerminaEnExcepcion() throws Exception {
        IValidacion validacion = (IValidacion) LlamadorValidacion.desplegar(nuevaBase()).get("ValidacionAnexoAts/local");
        assertThrows(ValidacionATSRuntimeException.class,
                () -> validacion.validar(99L, "anexo.zip", null, new ContextoErrores(100), 99L));
    }
}
