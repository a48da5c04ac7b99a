package ec.gob.sri.anexo.ats.persistencia.api.analisis;

import ec.gob.sri.anexo.ats.persistencia.api.excepciones.AnalisisDetallesRuntimeException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Lee el XML del anexo por partes, sin cargarlo entero: la cabecera, y luego cada seccion en lotes
 * de registros. La seccion actual es la que dejo la ultima llamada a verificarContenido().
 */
public class AnalizadorATS {

    private static final Set<String> SECCIONES = new HashSet<>(Arrays.asList("compras", "ventas",
            "ventasEstablecimiento", "exportaciones", "recap", "fideicomisos", "anulados", "rendFinancieros"));
    private static final Set<String> LISTAS = new HashSet<>(Arrays.asList("formasDePago", "air", "reembolsos",
            "fValor", "retenciones", "airRend"));

    private final XMLStreamReader lector;
    private final InputStream archivo;
    private String seccionActual;
    private boolean tieneMasDetalles;

    public AnalizadorATS(File anexo) {
        try {
            this.archivo = new FileInputStream(anexo);
        } catch (IOException e) {
            throw new AnalisisDetallesRuntimeException("No fue posible abrir el archivo del anexo.", e);
        }
        this.lector = crearLector(archivo);
    }

    public AnalizadorATS(InputStream anexo) {
        this.archivo = null;
        this.lector = crearLector(anexo);
    }

    private static XMLStreamReader crearLector(InputStream anexo) {
        try {
            return XMLInputFactory.newInstance().createXMLStreamReader(anexo);
        } catch (XMLStreamException e) {
            throw new AnalisisDetallesRuntimeException("No fue posible leer el XML del anexo.", e);
        }
    }

    /**
     * Lee los valores de la cabecera, hasta la primera seccion.
     */
    public UnidadInformacion analizarCabecera() {
        UnidadInformacion cabecera = new UnidadInformacion();
        try {
            siguienteEtiqueta(); // elemento raiz
            while (siguienteEtiqueta() == XMLStreamConstants.START_ELEMENT
                    && !SECCIONES.contains(lector.getLocalName())) {
                leerElemento(cabecera);
            }
        } catch (XMLStreamException e) {
            throw new AnalisisDetallesRuntimeException("Error al leer la cabecera del anexo.", e);
        }
        return cabecera;
    }

    /**
     * Pasa a la siguiente seccion del anexo, o al final, y la deja como seccion actual.
     */
    public void verificarContenido() {
        try {
            if (seccionActual != null) {
                while (tieneMasDetalles) {
                    leerDetalle();
                }
                siguienteEtiqueta();
            }
            if (lector.getEventType() == XMLStreamConstants.START_ELEMENT) {
                seccionActual = lector.getLocalName();
                tieneMasDetalles = siguienteEtiqueta() == XMLStreamConstants.START_ELEMENT;
            } else {
                seccionActual = null;
                tieneMasDetalles = false;
            }
        } catch (XMLStreamException e) {
            throw new AnalisisDetallesRuntimeException("Error al leer las secciones del anexo.", e);
        }
    }

    public boolean isTieneCompras() {
        return "compras".equals(seccionActual);
    }

    public boolean isTieneVentas() {
        return "ventas".equals(seccionActual);
    }

    public boolean isTieneVentasEstablecimiento() {
        return "ventasEstablecimiento".equals(seccionActual);
    }

    public boolean isTieneExportaciones() {
        return "exportaciones".equals(seccionActual);
    }

    public boolean isTieneRecap() {
        return "recap".equals(seccionActual);
    }

    public boolean isTieneFideicomisos() {
        return "fideicomisos".equals(seccionActual);
    }

    public boolean isTieneAnulados() {
        return "anulados".equals(seccionActual);
    }

    public boolean isTieneRendimientos() {
        return "rendFinancieros".equals(seccionActual);
    }

    /**
     * @return true si la seccion actual tiene registros que aun no se han leido
     */
    public boolean isTieneMasDetalles() {
        return tieneMasDetalles;
    }

    public List<UnidadInformacion> analizarCompras(int maximo) {
        return analizarDetalles(maximo);
    }

    public List<UnidadInformacion> analizarVentas(int maximo) {
        return analizarDetalles(maximo);
    }

    public List<UnidadInformacion> analizarVentasEstablecimiento(int maximo) {
        return analizarDetalles(maximo);
    }

    public List<UnidadInformacion> analizarExportaciones(int maximo) {
        return analizarDetalles(maximo);
    }

    public List<UnidadInformacion> analizarRecaps(int maximo) {
        return analizarDetalles(maximo);
    }

    public List<UnidadInformacion> analizarFideicomisos(int maximo) {
        return analizarDetalles(maximo);
    }

    public List<UnidadInformacion> analizarAnulados(int maximo) {
        return analizarDetalles(maximo);
    }

    public List<UnidadInformacion> analizarRendimientos(int maximo) {
        return analizarDetalles(maximo);
    }

    /**
     * Cierra el lector del anexo, y el archivo si el analizador lo abrio.
     */
    public void terminarAnalisis() {
        try {
            lector.close();
            if (archivo != null) {
                archivo.close();
            }
        } catch (XMLStreamException | IOException e) {
            throw new AnalisisDetallesRuntimeException("Error al cerrar el anexo.", e);
        }
    }

    /** Los siguientes registros de la seccion actual, a lo sumo maximo. */
    private List<UnidadInformacion> analizarDetalles(int maximo) {
        List<UnidadInformacion> detalles = new ArrayList<>();
        try {
            while (tieneMasDetalles && detalles.size() < maximo) {
                detalles.add(leerDetalle());
            }
        } catch (XMLStreamException e) {
            throw new AnalisisDetallesRuntimeException("Error al leer los detalles de " + seccionActual + ".", e);
        }
        return detalles;
    }

    /** Lee el registro en el que esta el lector y avanza al siguiente, o al cierre de la seccion. */
    private UnidadInformacion leerDetalle() throws XMLStreamException {
        UnidadInformacion detalle = new UnidadInformacion();
        leerElemento(detalle);
        tieneMasDetalles = siguienteEtiqueta() == XMLStreamConstants.START_ELEMENT;
        return detalle;
    }

    /**
     * Lee el elemento en el que esta el lector, hasta su cierre, y guarda su contenido en destino: el
     * texto de una hoja bajo su nombre, una lista con un registro por cada hijo, y los hijos de un
     * grupo que no es lista como valores del mismo destino.
     */
    private void leerElemento(UnidadInformacion destino) throws XMLStreamException {
        String nombre = lector.getLocalName();
        if (LISTAS.contains(nombre)) {
            List<UnidadInformacion> elementos = new ArrayList<>();
            while (siguienteEtiqueta() == XMLStreamConstants.START_ELEMENT) {
                UnidadInformacion elemento = new UnidadInformacion();
                leerElemento(elemento);
                elementos.add(elemento);
            }
            destino.listasDatos.put(nombre, elementos);
            return;
        }
        StringBuilder texto = new StringBuilder();
        boolean esGrupo = false;
        for (int evento = lector.next(); evento != XMLStreamConstants.END_ELEMENT; evento = lector.next()) {
            if (evento == XMLStreamConstants.START_ELEMENT) {
                esGrupo = true;
                leerElemento(destino);
            } else if (evento == XMLStreamConstants.CHARACTERS || evento == XMLStreamConstants.CDATA) {
                texto.append(lector.getText());
            }
        }
        if (!esGrupo) {
            destino.datosIndividuales.put(nombre, texto.toString());
        }
    }

    /** Avanza hasta la siguiente apertura o cierre de elemento, o al final del documento. */
    private int siguienteEtiqueta() throws XMLStreamException {
        int evento = lector.next();
        while (evento != XMLStreamConstants.START_ELEMENT && evento != XMLStreamConstants.END_ELEMENT
                && evento != XMLStreamConstants.END_DOCUMENT) {
            evento = lector.next();
        }
        return evento;
    }
}
