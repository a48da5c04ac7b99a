package ec.gob.sri.anexo.validacion.modelo;

import ec.gob.sri.anexo.exceptions.ExcepcionErroresExcedidos;

import java.util.ArrayList;
import java.util.List;

/**
 * Lo que reporta una ejecucion de la validacion: los bloques de errores, cada uno bajo su
 * encabezado, y las advertencias acumuladas. Quien invoca la validacion lo crea con el maximo de
 * errores permitido.
 */
public class ContextoErrores {

    private final int maximoErrores;
    private int cantidadErrores;
    private final List<ErrorDetalleAnexoValidacion> listaErroresDetalle = new ArrayList<>();
    private final List<WarningValidacion> listaWarningsAcumulados = new ArrayList<>();

    public ContextoErrores(int maximoErrores) {
        this.maximoErrores = maximoErrores;
    }

    /**
     * Archiva el bloque bajo su encabezado.
     *
     * @throws ExcepcionErroresExcedidos cuando los errores archivados sobrepasan el maximo
     */
    public void addErrorDetalleAnexoValidacion(ErrorDetalleAnexoValidacion detalle, String encabezado)
            throws ExcepcionErroresExcedidos {
        detalle.setEncabezado(encabezado);
        listaErroresDetalle.add(detalle);
        cantidadErrores += detalle.getListaErrores().size();
        if (cantidadErrores > maximoErrores) {
            throw new ExcepcionErroresExcedidos(String.format(
                    "Se ha sobrepasado el limite de [%d] errores permitidos.", maximoErrores));
        }
    }

    /**
     * Agrega el encabezado de las advertencias de un detalle; las advertencias del detalle se
     * agregan luego a la misma lista.
     */
    public void addAdvertenciaLista(WarningValidacion encabezado) {
        listaWarningsAcumulados.add(encabezado);
    }

    public List<WarningValidacion> getListaWarningsAcumulados() {
        return listaWarningsAcumulados;
    }

    public List<ErrorDetalleAnexoValidacion> getListaErroresDetalle() {
        return listaErroresDetalle;
    }

    public boolean isHasErrors() {
        return !listaErroresDetalle.isEmpty();
    }
}
