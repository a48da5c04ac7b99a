package ec.gob.sri.anexo.ats.persistencia.api.analisis;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Un registro del anexo (o la cabecera, o un elemento de una lista): sus valores, con el texto de
 * cada elemento bajo su nombre, y sus listas de registros internos.
 */
public class UnidadInformacion {

    final Map<String, Object> datosIndividuales = new LinkedHashMap<>();
    final Map<String, List<UnidadInformacion>> listasDatos = new HashMap<>();

    /**
     * @return el texto del elemento, o null si el registro no lo tiene
     */
    @SuppressWarnings("unchecked")
    public <T> T getValorIndividual(String nombre) {
        return (T) datosIndividuales.get(nombre);
    }

    public Map<String, Object> getDatosIndividuales() {
        return datosIndividuales;
    }

    /**
     * @return los elementos de la lista, o null si el registro no tiene esa lista
     */
    public List<UnidadInformacion> getListaDatos(String nombre) {
        return listasDatos.get(nombre);
    }
}
