package ec.gob.sri.anexo.xml.parser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.zip.ZipFile;

/**
 * Manejo del anexo subido al servidor, comprimido en zip.
 */
public class FileUploadUtil {

    /**
     * Escribe los bytes del zip en un archivo temporal nuevo; quien lo recibe debe eliminarlo.
     *
     * @return el archivo, o null si no hay bytes
     */
    public File crearArchivoZipTemporalNoBuffer(byte[] bytesZip) throws IOException {
        if (bytesZip == null) {
            return null;
        }
        File archivo = File.createTempFile("anexo", ".zip");
        Files.write(archivo.toPath(), bytesZip);
        return archivo;
    }

    /**
     * Abre la unica entrada del zip: el XML del anexo.
     */
    public InputStream obtenerArchivoUnicoDeZip(ZipFile zip) throws IOException {
        return zip.getInputStream(zip.entries().nextElement());
    }
}
