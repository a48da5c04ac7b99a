/*
 * Checks an identification number against rules chosen by its one-letter type, rejecting null
 * first. validaRuc picks a rule by the third digit. Below 6 it reuses validaCedula on the first
 * ten digits, 6 and 9 use digitoModulo11 with one of the coefficient arrays, and any other digit
 * fails.
 */
package ec.gob.sri.anexo.validacion.reglas;

import ec.gob.sri.anexo.ats.validacion.util.Constantes;

/**
 * Validaciones de numeros de identificacion segun su tipo: R (RUC), C (cedula), F (consumidor
 * final); cualquier otro tipo, como P (pasaporte), solo requiere un valor.
 */
public final class ValidacionesGlobales {

    private static final String CONSUMIDOR_FINAL = "9999999999999";
    private static final int[] COEFICIENTES_CEDULA = {2, 1, 2, 1, 2, 1, 2, 1, 2};
    private static final int[] COEFICIENTES_PUBLICO = {3, 2, 7, 6, 5, 4, 3, 2};
    private static final int[] COEFICIENTES_PRIVADO = {4, 3, 2, 7, 6, 5, 4, 3, 2};

    private ValidacionesGlobales() {
    }

    public static boolean validaIdentificacion(char tipo, String identificacion) {
        if (identificacion == null) {
            return false;
        }
        switch (tipo) {
            case 'R':
                return validaRuc(identificacion);
            case 'C':
                return validaCedula(identificacion);
            case 'F':
                return CONSUMIDOR_FINAL.equals(identificacion);
            default:
                return !identificacion.isEmpty();
        }
    }

    public static boolean validaRuc(String ruc) {
        if (ruc == null || ruc.length() != 13 || !ruc.matches(Constantes.REGEX_NUMEROS)) {
            return false;
        }
        int tercerDigito = ruc.charAt(2) - '0';
        if (tercerDigito < 6) {
            return validaCedula(ruc.substring(0, 10)) && !ruc.endsWith("000");
        }
        if (tercerDigito == 6) {
            // With COEFICIENTES_PUBLICO the check digit sits at index 8 and is computed from the
            // first eight digits. The last four digits must not all be zero.
            return digitoModulo11(ruc, COEFICIENTES_PUBLICO) == ruc.charAt(8) - '0' && !ruc.endsWith("0000");
        }
        if (tercerDigito == 9) {
            return digitoModulo11(ruc, COEFICIENTES_PRIVADO) == ruc.charAt(9) - '0' && !ruc.endsWith("000");
        }
        return false;
    }

    private static boolean validaCedula(String cedula) {
        if (cedula.length() != 10 || !cedula.matches(Constantes.REGEX_NUMEROS)) {
            return false;
        }
        int provincia = Integer.parseInt(cedula.substring(0, 2));
        // && binds tighter than ||, so prefixes 01 to 24 and 30 pass, and a third digit of 6 or
        // more is rejected.
        if (provincia < 1 || provincia > 24 && provincia != 30 || cedula.charAt(2) - '0' >= 6) {
            return false;
        }
        int suma = 0;
        for (int i = 0; i < COEFICIENTES_CEDULA.length; i++) {
            int producto = (cedula.charAt(i) - '0') * COEFICIENTES_CEDULA[i];
            // Example: a digit 7 at an even index gives 14, which counts as 5.
            suma += producto > 9 ? producto - 9 : producto;
        }
        // Example: a sum of 23 needs check digit 7, and a sum of 30 needs 0 because of the outer
        // modulo.
        return (10 - suma % 10) % 10 == cedula.charAt(9) - '0';
    }

    /** Digito verificador modulo 11 sobre los primeros digitos; -1 cuando resulta 10, que no es valido. */
    private static int digitoModulo11(String numero, int[] coeficientes) {
        int suma = 0;
        for (int i = 0; i < coeficientes.length; i++) {
            suma += (numero.charAt(i) - '0') * coeficientes[i];
        }
        // A remainder of 0 yields 0 through the outer modulo. A remainder of 1 yields 10, which is
        // mapped to -1; no digit equals -1, so the number fails.
        int digito = (11 - suma % 11) % 11;
        return digito == 10 ? -1 : digito;
    }
}
