/*
 * Holds one detail's errors and warnings in separate mutable lists that callers fill through the
 * getters. The encabezado stays null until ContextoErrores files the block, and only listaErrores
 * counts toward that context's error limit.
 */
package ec.gob.sri.anexo.validacion.modelo;

import java.util.ArrayList;
import java.util.List;

/**
 * Bloque de mensajes de un detalle del anexo, que el contexto archiva bajo su encabezado.
 */
public class ErrorDetalleAnexoValidacion {

    private final List<ErrorValidacion> listaErrores = new ArrayList<>();
    private final List<WarningValidacion> listaWarnings = new ArrayList<>();
    private final List<WarningValidacion> listaWarningsAcumulados = new ArrayList<>();
    private String encabezado;

    public List<ErrorValidacion> getListaErrores() {
        return listaErrores;
    }

    public List<WarningValidacion> getListaWarnings() {
        return listaWarnings;
    }

    public List<WarningValidacion> getListaWarningsAcumulados() {
        return listaWarningsAcumulados;
    }

    public String getEncabezado() {
        return encabezado;
    }

    public void setEncabezado(String encabezado) {
        this.encabezado = encabezado;
    }
}
