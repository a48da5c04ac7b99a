/*
 * Wraps the positional validation arguments. Indexes 0, 1, 3 and 4 become typed fields, and every
 * position stays reachable through getArg.
 */
package ec.gob.sri.anexo.ats.validacion.util;

import ec.gob.sri.anexo.validacion.modelo.ContextoErrores;

public class ArgumentosValidacion {
    private final Long codigoAnexo;
    private final String ruta;
    private final ContextoErrores contextoErrores;
    private final Long codigoCabecera;

    protected final Object[] args;

    public ArgumentosValidacion(Object... args) {
        this.codigoAnexo = (Long) args[0];
        this.ruta = (String) args[1];
        this.contextoErrores = (ContextoErrores) args[3];
        this.codigoCabecera = (Long) args[4];
        this.args = args;
    }

    /**
     * An index at or past the end returns null, while a negative index throws. The cast is
     * unchecked, so a wrong T only fails where the caller uses the value.
     */
    public <T> T getArg(int index) {
        if (index >= this.args.length) {
            return null;
        }

        return (T) this.args[index];
    }

    public Long getCodigoAnexo() {
        return this.codigoAnexo;
    }

    public String getRuta() {
        return this.ruta;
    }

    public ContextoErrores getContextoErrores() {
        return this.contextoErrores;
    }

    public Long getCodigoCabecera() {
        return this.codigoCabecera;
    }
}
