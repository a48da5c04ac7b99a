/*
 * Small static checks shared by the validations: strict SI/NO parsing and a half-open date-range
 * test that may have no upper bound.
 */
package ec.gob.sri.anexo.ats.validacion.util;

import java.util.Date;

/**
 * Clase con métodos utilitarios válidos para distintas validaciones.
 */
public final class ValidacionesComunes {
    
    private ValidacionesComunes() {
    }
    
    /**
     * Método para convertir una cadena SI o NO a un boolean correspondiente.
     * @param valor el valor a evaluar
     * @return si valor es SI, retorna true; si valor es NO, retorna false
     * @throws java.lang.IllegalArgumentException si el valor no es SI ni NO (sin importar el case)
     */
    public static boolean validarSiNo(final String valor) throws IllegalArgumentException {
        
        // Case-insensitive, so "si" and "Si" pass. Surrounding spaces are not trimmed, so " SI"
        // throws. A null value fails both tests and throws, and the message then shows 'null'.
        if (Constantes.SI.equalsIgnoreCase(valor)) {
            return true;
        } else if (Constantes.NO.equalsIgnoreCase(valor)) {
            return false;
        } else {
            throw new IllegalArgumentException("El valor recibido es '" + valor + 
                    "' pero debe ser 'SI' o 'NO'.");
        }
    }
    
    /**
     * Método para verificar si un valor de tipo java.util.Date está dentro de un rango.
     * @param fecha el valor a evaluar
     * @param fechaInicioPeriodo es la fecha que implica el inicio del rango. La fecha indicada está incluida en el rango
     * @param fechaInicioSiguientePeriodo es la fecha de inicio del siguiente rango, por lo que no debe estar incluida aquí
     * @return true si se encuentra entre ambas fechas, sin incluir a fechaInicioSiguientePeriodo; false en otro caso
     */
    public static boolean fechaEnPeriodo(final Date fecha, final Date fechaInicioPeriodo,
            final Date fechaInicioSiguientePeriodo) {
        
        // A null end date means an open-ended period, so only the lower bound is checked.
        if (fechaInicioSiguientePeriodo == null) {
            return !fecha.before(fechaInicioPeriodo);
        }
        // The range is half-open: a date equal to fechaInicioPeriodo returns true, and one equal
        // to fechaInicioSiguientePeriodo returns false. With 01/03 and 01/04, 31/03 23:59 is
        // inside. A null fecha or fechaInicioPeriodo throws NullPointerException from before().
        return fecha.before(fechaInicioSiguientePeriodo) && !fecha.before(fechaInicioPeriodo);
    }
}
