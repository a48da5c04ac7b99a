/*
 * Mutable holder whose public field lets a callee return a value.
 */
package ec.gob.sri.anexo.ats.validacion.util;

public class Portador<T> {
    public T valor;

    public Portador(T valor) {
        this.valor = valor;
    }
}
