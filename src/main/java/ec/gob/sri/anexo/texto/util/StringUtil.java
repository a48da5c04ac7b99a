/*
 * Null-safe emptiness test; a string of only whitespace counts as non-empty.
 */
package ec.gob.sri.anexo.texto.util;

public final class StringUtil {

    private StringUtil() {
    }

    public static boolean isNullOrEmpty(String valor) {
        return valor == null || valor.isEmpty();
    }
}
