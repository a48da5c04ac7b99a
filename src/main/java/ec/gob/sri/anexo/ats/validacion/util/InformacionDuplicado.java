package ec.gob.sri.anexo.ats.validacion.util;

import java.util.List;
import java.util.Map;

/**
 * Guarda información acerca de las ocurrencias e instancias de un registro considerado como repetido.
 * <p>La información puede comprender: <br>
 * - Número de ocurrencias adicionales de un registro repetido. <br>
 * - Objeto que representa al registro duplicado detectado. <br>
 * - Datos duplicados internamente en listas agregadas a un registro. <br>
 * </p>
 *
 * @param <T> Tipo de dato para almacenar la información del registro duplicado.
 */
public class InformacionDuplicado<T> {

    /**
     * Información del registro duplicado para la validación.
     */
    private final T contenido;
    /**
     * Número de instancias repetidas encontradas.
     */
    private int cuenta;
    /**
     * Mapa de datos duplicados internos, inicialmente null. El key indica el nombre de la lista de datos.
     */
    private Map<String, List<InformacionDuplicado<T>>> duplicadosInternos = null;

    /**
     * Crea un nuevo objeto para almacenar información de datos duplicados.
     *
     * @param contenido El objeto que contiene los datos de un registro.
     */
    public InformacionDuplicado(T contenido) {
        this.contenido = contenido;
        this.cuenta = 0;
    }

    /**
     * Información del registro duplicado para la validación.
     *
     * @return Objeto con la información del registro.
     */
    public T getContenido() {
        return contenido;
    }

    /**
     * Número de instancias repetidas encontradas.
     *
     * @return Valor entero mayor o igual a 0. El número 0 indica que no existen objetos duplicados. Ej. El número 1 indica que existe un duplicado.
     */
    public int getCuenta() {
        return cuenta;
    }

    /**
     * Incrementa el número de contadores de instancias repetidas.
     */
    public void incrementarCuenta() {
        this.cuenta++;
    }

    /**
     * Mapa de datos duplicados internos. El key indica el nombre de la lista de datos.
     *
     * @return Devuelve NULL si la propiedad no ha sido asignada. Caso contrario devuelve un MAPA con los duplicados de las listas que componen el objeto.
     */
    public Map<String, List<InformacionDuplicado<T>>> getDuplicadosInternos() {
        return this.duplicadosInternos;
    }

    /**
     * Obtiene la lista de duplicados internos del nombre de lista especificado. Devuelve null si la propiedad no ha sido asignada
     * o si no existe una lista con ese nombre.
     */
    public List<InformacionDuplicado<T>> obtenerListaDuplicadosInternos(String nombreLista) {
        return this.duplicadosInternos == null ? null : this.duplicadosInternos.get(nombreLista);
    }

    /**
     * Asigna el mapa de datos duplicados internos. El key indica el nombre de la lista/propiedad.
     *
     * @param duplicadosInternos Mapa con el detalle de duplicados por nombre de lista.
     */
    public void setDuplicadosInternos(Map<String, List<InformacionDuplicado<T>>> duplicadosInternos) {
        this.duplicadosInternos = duplicadosInternos;
    }
}
