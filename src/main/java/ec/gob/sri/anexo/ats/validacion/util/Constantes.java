/*
 * Holds shared validation constants: transaction and voucher codes, regex patterns, BigDecimal
 * amounts, reference calendars and reusable parsing/formatting objects. The static block builds
 * the calendars and formatters once, when the class loads.
 */
package ec.gob.sri.anexo.ats.validacion.util;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class Constantes {

    public static final Calendar FECHA_2013_01_01;
    public static final Calendar FECHA_CAMBIO_NUM_SENAE_2012_09_30;

    public static final String MARCA_PORCENTAJE_AIR_LIBRE = "S";

    public static final String SI = "SI";
    public static final String NO = "NO";
    public static final String NA = "NA";

    public static final String REGEX_NUMEROS = "\\d+";
    /**
     * Allows up to 12 integer digits and an optional dot with up to 2 decimals. For example,
     * "1234.5" matches but "1.234" does not.
     */
    public static final String REGEX_MONTO_12_2 = "\\d{0,12}(?:\\.\\d{0,2}){0,1}";

    public static final String PAGO_EXTERIOR = "02";
    public static final String EXPORTACION_CON_REFRENDO = "01";
    public static final String COMPRA_CON_PASAPORTE = "03";

    public static final String COMPROBANTE_NOTA_CREDITO = "04";
    public static final String COMPROBANTE_NOTA_DEBITO = "05";
    public static final String COMPROBANTE_VENTA_EMITIDO_REEMBOLSO = "41";

    public static final String AIR_DIVIDENDOS_P_NAT_RESIDENTES = "345";
    public static final String AIR_DIVIDENDOS_SOC_PARAISO_FISCAL = "346";

    public static final String TX_COMPRAS = "1";
    public static final String TX_VENTAS = "2";
    public static final String TX_EXPORTACIONES = "4";
    public static final String TX_RECAP = "5";
    public static final String TX_RENDIMIENTOS_FINANCIEROS = "6";
    public static final String TX_FIDEICOMISOS = "7";

    public static final String TXID_EXPORTACION_TODAS = "09";

    public static final String RET_PREFIJO_RENDIMIENTOS = "323";
    public static final String RET_REND_DEPOSITO_CTA_AHO = "323B2";
    public static final String RET_REND_DEPOSITO_CTA_EXE = "323C";

    /**
     * Each value keeps the scale of its string. CIEN has scale 2, so equals against new
     * BigDecimal("100") is false, while compareTo returns 0.
     */
    public static final BigDecimal CERO_TREINTA = new BigDecimal("0.30");
    public static final BigDecimal CERO_SETENTA = new BigDecimal("0.70");
    public static final BigDecimal UNO = new BigDecimal("1.0");
    public static final BigDecimal CINCO = new BigDecimal("5");
    public static final BigDecimal CIEN = new BigDecimal("100.00");
    public static final BigDecimal MIL = new BigDecimal("1000.00");

    public static final SimpleDateFormat FORMATO_FECHA;
    public static final DecimalFormat FORMATO_DECIMAL;

    public static final String MD5 = "MD5";

    static {
        FORMATO_FECHA = new SimpleDateFormat();
        FORMATO_FECHA.applyPattern("dd/MM/yyyy");
        // Strict parsing rejects impossible dates such as "31/02/2013" instead of rolling them
        // over.
        FORMATO_FECHA.setLenient(false);

        FECHA_2013_01_01 = GregorianCalendar.getInstance();
        // clear() zeroes every field, including milliseconds, so the calendar holds exactly the
        // set instant. Calendar months are zero-based, so 0 is the first month.
        FECHA_2013_01_01.clear();
        FECHA_2013_01_01.set(2013, 0, 1, 0, 0, 0);

        FECHA_CAMBIO_NUM_SENAE_2012_09_30 = GregorianCalendar.getInstance();
        FECHA_CAMBIO_NUM_SENAE_2012_09_30.clear();
        // Month 8 is the ninth month because months are zero-based. Time is set to the last second
        // of the day.
        FECHA_CAMBIO_NUM_SENAE_2012_09_30.set(2012, 8, 30, 23, 59, 59);

        // Separador de decimales -> PUNTO (.)
        // Separador de miles -> COMA (,)
        DecimalFormatSymbols simbolosDecimales = new DecimalFormatSymbols();
        simbolosDecimales.setDecimalSeparator('.');
        simbolosDecimales.setGroupingSeparator(',');

        // Always shows two decimals and at least one integer digit with a dot separator. For
        // example, 0.5 formats as "0.50".
        FORMATO_DECIMAL = new DecimalFormat("0.00", simbolosDecimales);
    }
}
