/*
 * Collects validation messages into one ErrorDetalleAnexoValidacion container with three lists:
 * errors, warnings, and accumulated warnings. The hay* methods report whether a list is non-empty.
 * The container is handed on whole, for example to ContextoErrores by ProcesadorDuplicadosImpl.
 */
package ec.gob.sri.anexo.ats.validacion.util;

import ec.gob.sri.anexo.validacion.modelo.ErrorDetalleAnexoValidacion;
import ec.gob.sri.anexo.validacion.modelo.ErrorValidacion;
import ec.gob.sri.anexo.validacion.modelo.WarningValidacion;

import java.util.List;

public class AyudanteMensajes {
    private final ErrorDetalleAnexoValidacion contenedorMensajes;

    public AyudanteMensajes() {
        this.contenedorMensajes = new ErrorDetalleAnexoValidacion();
    }

    public boolean hayErrores() {
        return !this.contenedorMensajes.getListaErrores().isEmpty();
    }

    /**
     * formato is treated as a format pattern, so error("Falta %s", "x") stores "Falta x".
     * Pre-built text passed without args is still parsed for % sequences.
     */
    public void error(String formato, Object... args) {
        this.contenedorMensajes.getListaErrores().add(new ErrorValidacion(String.format(formato, args), ErrorValidacion.Severidad.ERROR));
    }

    public void errores(List<ErrorValidacion> errores) {
        this.contenedorMensajes.getListaErrores().addAll(errores);
    }

    public boolean hayAdvertencias() {
        return !this.contenedorMensajes.getListaWarnings().isEmpty();
    }

    public boolean hayAdvertenciasLista() {
        return !this.contenedorMensajes.getListaWarningsAcumulados().isEmpty();
    }

    public void advertencia(String etiqueta, String formato, Object... args) {
        this.contenedorMensajes.getListaWarnings().add(new WarningValidacion(String.format(formato, args), ErrorValidacion.Severidad.WARN, etiqueta));
    }

    /**
     * Same as advertencia but appends to the accumulated-warnings list, which hayAdvertenciasLista
     * checks.
     */
    public void advertenciaLista(String etiqueta, String formato, Object... args) {
        this.contenedorMensajes.getListaWarningsAcumulados().add(new WarningValidacion(String.format(formato, args), ErrorValidacion.Severidad.WARN, etiqueta));
    }

    public ErrorDetalleAnexoValidacion getContenedorMensajes() {
        return contenedorMensajes;
    }
}
