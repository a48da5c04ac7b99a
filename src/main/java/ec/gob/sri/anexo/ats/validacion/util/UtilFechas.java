/*
 * Static date helpers that convert between Date, Calendar and fixed text patterns, and compute
 * month boundaries. Each formatting or field-extraction call builds its own SimpleDateFormat, so
 * no formatter state is shared between callers or threads. Text is parsed either by fixed
 * substrings of dd/MM/yyyy or by a lenient SimpleDateFormat. fechaFinMes chains several helpers:
 * it writes the first day of the next month as text, parses it with setFechaSimple, then steps
 * back to the previous day's last millisecond with getFechaInicioDia, which in turn uses
 * getFechaHoyEnCero.
 */
package ec.gob.sri.anexo.ats.validacion.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public final class UtilFechas {

    /**
     * Pattern para parsear las fechas.
     */
    private static final String FECHA = "dd/MM/yyyy";
    
    /**
     * Pattern para parsear las fechas con la estructura internacional.
     */
    private static final String FECHA_MMDDYYYY = "MM/dd/yyyy";
    
    /**
     * Pattern para obtener el año.
     */
    private static final String ANIO = "yyyy";
    
    /**
     * Pattern para obtener el mes.
     */
    private static final String MES = "MM";
    
    /**
     * Pattern para obtener el dia.
     */
    private static final String DIA = "dd";
    /**
	 * Pattern para getAsString
	 */
	private static final String AS_STRING = "ddMMyyyyHHmmss";
	
    /**
	 * Pattern para autorizacion
	 */
	private static final String AUTORIZACION_STRING = "MM/yyyy";

    /**
	 * Pattern para la hora
	 */
	private static final String HORA = "hh:mm:ss";


    
    
    private UtilFechas() {
    }
    
    /**
	 * Retorna un Calendario a partir de una java.util.Date.
	 * @param fecha java.util.date fecha a la que se le debe retornar como calendario
	 * @return java.util.Calendar 
	 */
	public static Calendar fechaComoCalendario(final Date fecha) {
		// The calendar uses the default time zone and locale, and setTime derives every field from
		// the given instant.
		final Calendar cal = GregorianCalendar.getInstance();
    	cal.clear();
    	cal.setTime(fecha);
    	return cal;
	}
	
	/**
	 * Obtiene el objeto Calendar fecha , teniendo como parametros el año y el mes.
	 * @param anio anio del cual se obtendra el Calendario.
	 * @param mes mes del cual se obtendra el Calendario.
	 * @return Calendar el calendario asignado.
	 */
	public static Calendar obtenerCalendario(final int anio, final int mes) {
        final Calendar cal = GregorianCalendar.getInstance();
        // clear() is needed because set() does not touch MILLISECOND, so without it the current
        // milliseconds would stay in the result.
        cal.clear();
        // mes is 1-based and Calendar months are 0-based: mes 3 becomes index 2, which is March,
        // giving 01/03/anio 00:00:00.000.
        cal.set(anio, mes - 1, 1, 0, 0, 0);
        return cal;
    }
	
	 /**
     * Obtiene la fecha extraida del objeto java.util.Date
     * @param fecha objeto java.util.Date a extraer la fecha.
     * @return fecha dd/MM/yyyy.
     */
    public static String getFecha(final Date fecha) {
        final SimpleDateFormat sdfFecha = new SimpleDateFormat(UtilFechas.FECHA);
        return sdfFecha.format(fecha);
    }
    
    /**
     * Obtiene la hora extraida del objeto java.util.Date
     * @param fecha objeto java.util.Date a extraer la fecha.
     * @return hora hh:mm:ss.
     */
    public static String getHora(final Date fecha) {
        // hh is the 12-hour field and the pattern has no AM/PM marker, so 15:05:09 formats as
        // "03:05:09".
        final SimpleDateFormat sdfHora = new SimpleDateFormat(UtilFechas.HORA);
        return sdfHora.format(fecha);
    }
    
    /**
     * Establece una fecha parseando el String a objeto java.util.Date.
     * @param fecha estructura String "dd/MM/yyyy" a convertir a objeto java.util.Date.
     * @return objeto java.util.Date
     */
    public static Date setFecha(final String fecha) throws NumberFormatException {
    	// Starts from the current instant, whose time fields are all zeroed below, and the calendar
    	// is lenient by default, so 31/04/2024 rolls over to 01/05/2024.
    	final Calendar cal = Calendar.getInstance();
		// Relies on exact dd/MM/yyyy positions: "07/03/2024" gives year 2024, month index 2 and
		// day 7. A string shorter than 10 characters throws StringIndexOutOfBoundsException, and
		// non-digit fields throw NumberFormatException.
		cal.set(Calendar.YEAR, Integer.parseInt(fecha.substring(6, 10)));
		cal.set(Calendar.MONTH, Integer.parseInt(fecha.substring(3, 5)) - 1);
		cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(fecha.substring(0, 2)));
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
    }
    
    /**
     * Establece una fecha parseando el String a objeto java.util.Date.
     * @param fecha estructura String "dd/MM/yyyy" a convertir a objeto java.util.Date.
     * @return objeto java.util.Date
     */
    public static Date setFechaSimple(final String fecha) throws ParseException {
    	// The parser is lenient by default, so out-of-range days roll over. It throws
    	// ParseException when the start of the text does not match the pattern.
    	final SimpleDateFormat sdfFecha = new SimpleDateFormat(UtilFechas.FECHA);
        return sdfFecha.parse(fecha);
    }
    
    /**
     * Obtiene la fecha extraida del objeto java.util.Date en formato MM/dd/yyyy
     * @param fecha objeto java.util.Date
     * @return fecha
     */
    public static String getFechaMMddYYYY(final Date fecha) {
        final SimpleDateFormat sdfFechaMMddYYYY = new SimpleDateFormat(UtilFechas.FECHA_MMDDYYYY);
        return sdfFechaMMddYYYY.format(fecha);
    }
    
    /**
     * Obtiene el anio.
     * @param fecha objeto java.util.Date
     * @return anio
     */
    public static int getAnio(final Date fecha) {
        final SimpleDateFormat sdfAnio = new SimpleDateFormat(UtilFechas.ANIO);
        // Formats to four digits and parses them back, so a date in 2024 yields 2024.
        return Integer.parseInt(sdfAnio.format(fecha));
    }
    
    /**
     * Obtiene el mes.
     * @param fecha objeto java.util.Date
     * @return mes
     */
    public static int getMes(final Date fecha) {
        final SimpleDateFormat sdfmes = new SimpleDateFormat(UtilFechas.MES);
        // "03" parses to 3, so months come back as 1 to 12, not as the 0-based Calendar.MONTH.
        return Integer.parseInt(sdfmes.format(fecha));
    }
    
    /**
     * Obtiene el dia del mes.
     * @param fecha objeto java.util.Date
     * @return dia del mes
     */
    public static int getDia(final Date fecha) {
        final SimpleDateFormat sdfdia = new SimpleDateFormat(UtilFechas.DIA);
        return Integer.parseInt(sdfdia.format(fecha));
    }
    
    /**
	 * Retorna un String Cadena ddMMyyyyHHmmss asignada al parametro fecha
	 * @param fecha del cual se obtendra la cadena
	 * @return ddMMyyyyHHmmss .
	 */
	public static String getFechaAsString(final Date fecha) {
		// HH is the 24-hour field: 7 March 2024 at 15:05:09 gives "07032024150509".
		final SimpleDateFormat sdfAsString = new SimpleDateFormat(UtilFechas.AS_STRING);
        
        return sdfAsString.format(fecha);
	}
	
	/**
	 * Retorna el ultimo dia del mes indicado con la hora al final del dia
	 * @param fecha mes y anio en formato MM/yyyy
	 * @return fechaFinMes dd/mm/aaaa 23:59:59.999
	 * @throws ParseException
	 */
	public static Date fechaFinMes(final String fecha) throws ParseException {
		final Date hoy = UtilFechas.getFechaInicioDia(new Date());
		String date = "";

		// The text before the last slash is the month, and only the exact string "12" rolls over
		// the year: "12/2023" becomes "01/01/2024".
		if (fecha.substring(0, fecha.lastIndexOf('/')).equals("12")) {
			date = "01/01/"
					+ (Integer.parseInt(fecha.substring(fecha.lastIndexOf('/') + 1,
							fecha.length())) + 1);
		} else {
			// The month is incremented without zero padding: "03/2023" becomes "01/4/2023", which
			// the lenient parser still accepts.
			date = ("01/" + (Integer.parseInt(fecha.substring(0,
					fecha.lastIndexOf('/'))) + 1))
					+ "/"
					+ fecha.substring(fecha.lastIndexOf('/') + 1, fecha.length());
		}

		// "01/04/2023" parses to 01/04/2023 00:00, and stepping back gives 31/03/2023
		// 23:59:59.999, the last instant of the requested month.
		return UtilFechas.getFechaInicioDia(UtilFechas.setFechaSimple(date));
	}
	
	/**
     * Obtiene la fecha extraida del objeto java.util.Date en formato MM/yyyy
     * @param fecha objeto java.util.Date
     * @return fecha en una cadena de formato MM/yyyy
     */
    public static String getFechaAutorizacion(final Date fecha) {
        // 7 March 2024 gives "03/2024", the same MM/yyyy shape that fechaFinMes reads.
        final SimpleDateFormat sdfAutorizacion = new SimpleDateFormat(UtilFechas.AUTORIZACION_STRING);
        return sdfAutorizacion.format(fecha);
    }
    
    /**
     * Obtiene el instante inmediatamente anterior al inicio del dia indicado.
     * @param fechaHoy fecha actual
     * @return dia anterior a las 23:59:59.999
     */
	
	   public static Date getFechaInicioDia(final Date fechaHoy) {

			final Calendar calFechaAntes = Calendar.getInstance();
			// The time is zeroed first so that the hour step lands exactly at 23:00 of the
			// previous day: 15/03 10:30 becomes 15/03 00:00, then 14/03 23:00, and finally 14/03
			// 23:59:59.999.
			calFechaAntes.setTime(UtilFechas.getFechaHoyEnCero(fechaHoy));
			// la hora -1 retrocede al dia anterior (calendario permisivo)
			calFechaAntes.set(Calendar.HOUR_OF_DAY, -1);
			// Minutes, seconds and milliseconds are set after the hour so that they complete the
			// previous day's final instant.
			calFechaAntes.set(Calendar.MINUTE, 59);
			calFechaAntes.set(Calendar.SECOND, 59);
			calFechaAntes.set(Calendar.MILLISECOND, 999);
			return calFechaAntes.getTime();
		}
	    
	    /**
	     * Set en cero 
	     * @param fechaHoy fecha actual
	     * @return la fecha indicada a las 00:00:00.000
	     */
	    public static Date getFechaHoyEnCero(final Date fechaHoy) {

			final Calendar fechaDeHoy = Calendar.getInstance();
			fechaDeHoy.setTime(fechaHoy);
			// HOUR_OF_DAY is the 24-hour field, so afternoon times are zeroed too. Milliseconds
			// are also cleared, so two instants on the same day give equal results.
			fechaDeHoy.set(Calendar.HOUR_OF_DAY, 0);
			fechaDeHoy.set(Calendar.MINUTE, 0);
			fechaDeHoy.set(Calendar.SECOND, 0);
			fechaDeHoy.set(Calendar.MILLISECOND, 0);
			return fechaDeHoy.getTime();
		}
    
}
