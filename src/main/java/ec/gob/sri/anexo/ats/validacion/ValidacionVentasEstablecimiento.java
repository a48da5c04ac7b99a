/*
 * Checks the per-establishment sales details of an annex against the declared establishment count
 * and total sales. The caller passes non-empty lists of detail units one or more times, and each
 * call adds to a running count and sum held in this instance. A final call with a null list
 * compares those totals to numEstabRuc and totalVentas. That call reports errors and warnings into
 * the shared ContextoErrores. An empty list does nothing, so the null call must come last, after
 * every detail list has been passed in.
 */
package ec.gob.sri.anexo.ats.validacion;

import ec.gob.sri.anexo.ats.persistencia.api.analisis.UnidadInformacion;
import ec.gob.sri.anexo.ats.validacion.excepciones.ValidacionATSRuntimeException;
import ec.gob.sri.anexo.ats.validacion.util.AyudanteMensajes;
import ec.gob.sri.anexo.ats.validacion.util.Constantes;
import ec.gob.sri.anexo.ats.validacion.util.RangosNumericos;
import ec.gob.sri.anexo.exceptions.ExcepcionErroresExcedidos;
import ec.gob.sri.anexo.validacion.modelo.ContextoErrores;
import ec.gob.sri.anexo.validacion.modelo.ErrorValidacion;
import ec.gob.sri.anexo.validacion.modelo.WarningValidacion;

import java.math.BigDecimal;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Holds mutable running totals, so one instance serves exactly one annex and must not be shared
 * between annexes or threads.
 */
public class ValidacionVentasEstablecimiento {

	private static final Logger logger = Logger.getLogger(ValidacionVentasEstablecimiento.class);
	/**
	 * Declared number of establishments as raw text; it is parsed with Integer.parseInt only
	 * during the final null-list check, so a non-numeric value fails there, not here.
	 */
	private final String numEstabRuc;
	private final String totalVentas;
	/**
	 * Running sum of every "ventasEstab" value seen so far; nothing in this class resets it.
	 */
	private BigDecimal sumatoriaVentasEstab = BigDecimal.ZERO;
	/**
	 * Parsed form of totalVentas; stays zero when the text is null or empty.
	 */
	private BigDecimal totalVentasBigDec = BigDecimal.ZERO;
	/**
	 * Count of detail units seen so far; each unit counts as one establishment.
	 */
	private int sumatoriaNumEst;
	/**
	 * Annex sequence number, used only in log and exception messages.
	 */
	private final long secuencialAnexo;

	

	/**
	 * A totalVentas that is not a valid decimal after trimming makes this constructor throw
	 * NumberFormatException from the BigDecimal parse.
	 */
	public ValidacionVentasEstablecimiento(String numEstabRuc, String totalVentas, long secuencialAnexo) {
		super();
		this.numEstabRuc = numEstabRuc;
		this.totalVentas=totalVentas==null?null:totalVentas.trim();
		this.secuencialAnexo = secuencialAnexo;
		
		// Blank or null input leaves totalVentasBigDec at zero, so the final check treats a
		// missing total the same as a declared zero.
		if (this.totalVentas != null && ! this.totalVentas.isEmpty())
			totalVentasBigDec = new BigDecimal(this.totalVentas);
	}

	/**
	 * Dual-purpose entry point: a non-empty list only accumulates, a null list runs the final
	 * comparison, and an empty list returns at once. Only ExcepcionErroresExcedidos escapes as a
	 * checked exception.
	 */
	public void validarVentasEstablecimientos(ContextoErrores ctxErrores,
			List<UnidadInformacion> detallesVentasEstab) throws ExcepcionErroresExcedidos {
		
		// Only null triggers validation; an empty list falls through to the return without
		// touching the totals.
		if (null == detallesVentasEstab	|| detallesVentasEstab.isEmpty()) {
			// Con lista nula se validan los totales acumulados contra los datos del anexo
			if (detallesVentasEstab == null) {
				// Any failure other than exceeding the error limit, such as a non-numeric
				// numEstabRuc, is wrapped below in ValidacionATSRuntimeException.
				try {
					AyudanteMensajes resumenErr = new AyudanteMensajes();
					
					// Se acumularon detalles de ventas establecimiento
					if (sumatoriaNumEst > 0) {
						// ERROR si numEstabRuc esta vacio o es 0
						if (numEstabRuc == null || numEstabRuc.trim().isEmpty()
								|| Integer.parseInt(numEstabRuc.trim()) == 0) {
							// Example of the count check: declared "3", with earlier calls passing
							// lists of 2 and 1 units, gives sumatoriaNumEst 3, so no error is
							// raised; a declared "4" would report 4 versus 3.
							resumenErr.error("Debe ingresar un valor de NUMERO DE ESTABLECIMIENTOS diferente de 0.");
						} else {
							// ERROR si numEstabRuc es diferente a cantidad total de detalles de ventas estab
							if (sumatoriaNumEst != Integer.parseInt(numEstabRuc.trim()))
								resumenErr.error(
										"El valor de NUMERO DE ESTABLECIMIENTOS [%s] es diferente al NUMERO TOTAL DE VENTAS DE ESTABLECIMIENTO [%d]",
										numEstabRuc, sumatoriaNumEst);
						}
						// ERROR/ADVERTENCIA si totalVentas es diferente a sumatoria de ventas estab
						if (sumatoriaVentasEstab.compareTo(totalVentasBigDec) != 0){
							// Unequal totals become only a warning when valorEnRango accepts them
							// with Constantes.UNO as the bound; otherwise the mismatch is an
							// error.
							if (RangosNumericos.valorEnRango(sumatoriaVentasEstab, totalVentasBigDec, Constantes.UNO)){
								resumenErr.advertenciaLista("totalVentas",
										"El valor de TOTAL DE VENTAS [%s] no es igual a la sumatoria de las VENTAS DE ESTABLECIMIENTO [%s]",
										Constantes.FORMATO_DECIMAL.format(totalVentasBigDec),
										Constantes.FORMATO_DECIMAL.format(sumatoriaVentasEstab));											
							}
							else{
								resumenErr.error(
										"El valor de TOTAL DE VENTAS [%s] es diferente a la sumatoria de las VENTAS DE ESTABLECIMIENTO [%s]",
										Constantes.FORMATO_DECIMAL.format(totalVentasBigDec),
										Constantes.FORMATO_DECIMAL.format(sumatoriaVentasEstab));
							}
						}
					} else if(sumatoriaNumEst == 0) {
						// ERROR si no hay detalles y se ingreso numEstabRuc o totalVentas
						if (numEstabRuc != null && !numEstabRuc.trim().isEmpty()
								&& Integer.parseInt(numEstabRuc.trim()) != 0) {
							// With no detail units, any non-zero declared count or total is itself
							// an error.
							resumenErr.error("No debe ingresar valor de NUMERO DE ESTABLECIMIENTOS.");
						}
						// compareTo is used instead of equals so that "0.00" and "0" both count as
						// zero.
						if(totalVentasBigDec.compareTo(BigDecimal.ZERO) != 0){
							resumenErr.error("No debe ingresar el VALOR TOTAL DE VENTAS.");
						}
					}
					
					// Warnings go to the context's separate warnings list under their own header
					// line, not into the error report.
					if (resumenErr.hayAdvertenciasLista()) {
						ctxErrores.addAdvertenciaLista(new WarningValidacion(
								"--> LOS DETALLES DE LAS VENTAS DE ESTABLECIMIENTO, PRESENTA LAS SIGUIENTES ADVERTENCIAS:",
								ErrorValidacion.Severidad.WARN, "AdvVentasEstab"));
						// Copies the helper's accumulated warnings into the shared context after
						// the header entry, keeping them grouped under it.
						ctxErrores.getListaWarningsAcumulados().addAll(resumenErr.getContenedorMensajes().getListaWarningsAcumulados());
						
						//resetea el resumen de errores, porque no se deben adicionar las advertencias en el reporte de errores.
						resumenErr=resumenErr.hayErrores()?resumenErr: new AyudanteMensajes();
					}	
					
					// Errors are added to the context as one block under a header; this call is
					// where ExcepcionErroresExcedidos can arise when the error limit is passed.
					if (resumenErr.hayErrores())											
							ctxErrores.addErrorDetalleAnexoValidacion(resumenErr.getContenedorMensajes(),
									String.format(
											"%n--> LOS DETALLES DE LAS VENTAS DE ESTABLECIMIENTO, PRESENTAN LOS SIGUIENTES ERRORES:"));

					resumenErr = null;
				} catch (ExcepcionErroresExcedidos ex) {
					// Rethrown unchanged so callers can stop processing when the error limit is
					// reached.
					logger.error("validarVentasEstablecimientos() --> Errores excedidos del anexo::"
							+ secuencialAnexo, ex);
					throw ex;
				} catch (Exception ex) {
					logger.error("validarVentasEstablecimientos() --> Error al validar los detalles de Ventas Establecimiento del anexo::"
							+ secuencialAnexo, ex);
					// Unexpected failures, such as NumberFormatException from parsing numEstabRuc,
					// become an unchecked exception that carries the annex number and the original
					// message.
					throw new ValidacionATSRuntimeException(
							"Error al validar los detalles de Ventas Establecimiento del Anexo:" + secuencialAnexo
									+ ", Mensage Error:" + ex.getMessage(),
							ex);
				}
			}//cierre validaciones
			return;
		}
		
		// Calcula Sumatoria de Ventas Establecimiento
		for (UnidadInformacion unidadVentEstab : detallesVentasEstab) {
			// This loop runs outside the try block, so a missing or non-numeric "ventasEstab"
			// value propagates as a raw runtime exception. Example: values "100.00" and " 50.5 "
			// add 2 to the count and 150.50 to the sum.
			sumatoriaNumEst++;
			sumatoriaVentasEstab = sumatoriaVentasEstab.add(
					new BigDecimal(((String) unidadVentEstab.getDatosIndividuales().get("ventasEstab")).trim()));
		}

	}
}
