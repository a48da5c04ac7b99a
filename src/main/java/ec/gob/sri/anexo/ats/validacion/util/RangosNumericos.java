package ec.gob.sri.anexo.ats.validacion.util;

import java.math.BigDecimal;

public final class RangosNumericos {

    private RangosNumericos() {
    }

    /**
     * Crea un arreglo que representa un rango de valores a partir de un valor de referencia y un margen de error.
     *
     * @param valorCentro Valor de referencia para calcular el rango.
     * @param margenError Margen de diferencia (positivo o negativo) desde el valor de referencia.
     * @return Valor array de 2 componentes. La componente[0] almacena el resultado de restar el {@code margenError} desde el {@code valorCentro}.
     * La componente[1] almacena el valor de {@code valorCentro} + {@code margenError}.
     */
    public static BigDecimal[] crearRango(BigDecimal valorCentro, BigDecimal margenError) {
        BigDecimal[] rango = new BigDecimal[2];
        rango[0] = valorCentro.subtract(margenError);
        rango[1] = valorCentro.add(margenError);

        return rango;
    }

    /**
     * Verifica si un valor está contenido dentro de un rango de valores. El rango evaluado es CERRADO en ambos extremos.
     *
     * @param valor Valor que se va a verificar si está dentro de un rango.
     * @param rango Un arreglo que contiene dos valores para crear un rango. El valor en la componente[0] debe ser menor que el valor en la componente[1].
     * @return Devuelve {@code true} si el valor está contenido dentro del rango especificado del {@code rango}. Utiliza la regla matemática []. Ej. [0, 5] el número
     * 5 se incluye en la validación. Caso contrario devuelve {@code false}.
     */
    public static boolean valorEnRango(BigDecimal valor, BigDecimal[] rango) {
        return valorEnRango(valor, rango[0], rango[1], true);
    }

    /**
     * Verifica si un valor está contenido dentro de un rango de valores a partir de un valor de referencia. El rango evaluado es CERRADO en ambos extremos.
     *
     * @param valor       Valor que se va a verificar si está dentro del rango.
     * @param valorCentro Valor de referencia para calcular el rango, representa (valorCentro - [margenError])
     * @param margenError Margen de diferencia (positivo o negativo) desde el valor de referencia, representa (valorCentro + [margenError])
     * @return Devuelve {@code true} si el valor está contenido dentro del rango especificado del {@code valorCentro} y el {@code margenError}. Utiliza la regla matemática [].
     * Ej. [0, 5] el número 5 se incluye en la validación. Caso contrario devuelve {@code false}.
     */
    public static boolean valorEnRango(BigDecimal valor, BigDecimal valorCentro, BigDecimal margenError) {
        return valorEnRango(valor, crearRango(valorCentro, margenError));
    }

    /**
     * Verifica si un valor está contenido dentro de un rango de valores. El rango evaluado es ABIERTO en ambos extremos.
     *
     * @param valor Valor que se va a verificar si está contenido dentro del rango.
     * @param rango Un arreglo que contiene dos valores para crear un rango. El valor en la componente [0] debe ser menor que el valor en la componente [1].
     * @return Devuelve {@code true} si el valor está contenido dentro del rango especificado del {@code rango}. Utiliza la regla matemática (). Ej. (0, 5) el número
     * 5 y 0 no se incluyen en la validación. Caso contrario devuelve {@code false}.
     */
    public static boolean valorEnRangoNoLimites(BigDecimal valor, BigDecimal[] rango) {
        return valorEnRango(valor, rango[0], rango[1], false);
    }

    /**
     * Verifica si un valor está contenido dentro de un rango de valores a partir de un valor de referencia. El rango evaluado es ABIERTO en ambos extremos.
     *
     * @param valor       Valor que se va a verificar si está dentro del rango.
     * @param valorCentro Valor de referencia para calcular el rango, representa (valorCentro - margenError)
     * @param margenError Margen de diferencia (positivo o negativo) desde el valor de referencia, representa (valorCentro + margenError)
     * @return Devuelve {@code true} si el valor está contenido dentro del rango especificado del {@code valorCentro} y el {@code margenError}. Utiliza la regla matemática ().
     * Ej. (0, 5) el número 5 y 0 no se incluyen en la validación. Caso contrario devuelve {@code false}.
     */
    public static boolean valorEnRangoNoLimites(BigDecimal valor, BigDecimal valorCentro, BigDecimal margenError) {
        return valorEnRangoNoLimites(valor, crearRango(valorCentro, margenError));
    }

    public static boolean valorEnRango(BigDecimal valor, BigDecimal limiteInferior, BigDecimal limiteSuperior, boolean incluirLimites) {
        return incluirLimites
                ? valor.compareTo(limiteInferior) >= 0 && valor.compareTo(limiteSuperior) <= 0
                : valor.compareTo(limiteInferior) > 0 && valor.compareTo(limiteSuperior) < 0;
    }
}
