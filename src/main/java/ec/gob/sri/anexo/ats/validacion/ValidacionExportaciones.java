/*
 * Checks each exportation detail of an annex against catalogs and the reported year and month,
 * collecting one set of messages per detail and handing it to a shared error context. The
 * constructor fixes the period window once; validar then walks the list, runs the refrendo field
 * checks only for the refrendo exportation type, then the date and FUE checks, and flushes each
 * detail's messages before the next. Whether the period falls after the numbering change date
 * decides the correlativo length, verificador and FUE rules. Exceeding the error limit stops the
 * walk by exception; any other failure is wrapped in a runtime exception.
 */
package ec.gob.sri.anexo.ats.validacion;

import ec.gob.sri.anexo.ats.persistencia.api.analisis.UnidadInformacion;
import ec.gob.sri.anexo.ats.persistencia.catalogo.UtilCatalogos;
import ec.gob.sri.anexo.ats.validacion.excepciones.ValidacionATSRuntimeException;
import ec.gob.sri.anexo.ats.validacion.util.AyudanteMensajes;
import ec.gob.sri.anexo.ats.validacion.util.Constantes;
import ec.gob.sri.anexo.ats.validacion.util.UtilFechas;
import ec.gob.sri.anexo.ats.validacion.util.ValidacionesComunes;
import ec.gob.sri.anexo.catalogo.modelo.ItemRegimenAduaneroValidacion;
import ec.gob.sri.anexo.exceptions.ExcepcionErroresExcedidos;
import ec.gob.sri.anexo.texto.util.StringUtil;
import ec.gob.sri.anexo.validacion.modelo.ContextoErrores;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Holds the period and catalog state for one annex; validar may be called with any list of details
 * for that same period.
 */
public class ValidacionExportaciones {

	private static final Logger logger = Logger.getLogger(ValidacionExportaciones.class);

	/**
	 * Catalog lookups for exportation types, voucher types, customs districts and regimes, shared
	 * by every check.
	 */
	private final UtilCatalogos catalogos = UtilCatalogos.crearInstancia();
	/**
	 * Used only to identify the annex in log and exception messages.
	 */
	private final long secuencialAnexo;
	/**
	 * Year and month kept as text because they are formatted into messages and parsed back for the
	 * regime period rules.
	 */
	private final String sAnio;
	private final String sMes;
	/**
	 * Start of the reported period; with fechaInicioSiguientePeriodo it bounds the transaction
	 * date window.
	 */
	private final Date fechaInicioPeriodo;
	private final Date fechaInicioSiguientePeriodo;

	public ValidacionExportaciones(long secuencialAnexo, int anioPeriodo, int mesPeriodo) {

		this.secuencialAnexo = secuencialAnexo;
		this.sAnio = String.valueOf(anioPeriodo);
		this.sMes = String.valueOf(mesPeriodo);

		// The same Calendar is read, moved one month forward and read again, so the second instant
		// is always exactly one month after the first.
		Calendar calendario = UtilFechas.obtenerCalendario(anioPeriodo, mesPeriodo);
		this.fechaInicioPeriodo = calendario.getTime();
		calendario.add(Calendar.MONTH, 1);
		this.fechaInicioSiguientePeriodo = calendario.getTime();
	}

	/**
	 * Each detail gets a fresh AyudanteMensajes so messages never carry over between details;
	 * procesarMensajes must run once per detail, including on the early continue path.
	 */
	public void validar(ContextoErrores ctxErrores, List<UnidadInformacion> exportaciones)
			throws ExcepcionErroresExcedidos {

		try {
			// Reassigned by validarCorrelativo for every refrendo detail before validarVerificador
			// reads it.
			int verificadorGenerado = -1;
			for (UnidadInformacion exportacion : exportaciones) {

				AyudanteMensajes mensajes = new AyudanteMensajes();

				String exportacionDe = exportacion.getValorIndividual("exportacionDe");
				if (!catalogos.existeTipoExportacion(exportacionDe))
					mensajes.error("El valor del campo EXPORTACION DE reportado [%s] no es valido", exportacionDe);

				String tipoComprobante = exportacion.getValorIndividual("tipoComprobante");
				if (!catalogos.existeComprobanteExportacion(tipoComprobante))
					mensajes.error("El TIPO DE COMPROBANTE DE EXPORTACION reportado [%s] no es valido",
							tipoComprobante);

				// Los periodos posteriores al cambio de numeracion de la SENAE usan la nueva numeracion
				boolean aplicaNuevaNumeracionSENAE = fechaInicioPeriodo
						.after(Constantes.FECHA_CAMBIO_NUM_SENAE_2012_09_30.getTime());

				// Only this exportation type enters the refrendo branch, so details of other types
				// skip the district, year, regime, correlativo, verificador and transport document
				// checks entirely.
				boolean exportacionConRefrendo = Constantes.EXPORTACION_CON_REFRENDO.equals(exportacionDe);

				if (exportacionConRefrendo) {
					String distritoAduanero = exportacion.getValorIndividual("distAduanero");
					validarDistritoAduanero(distritoAduanero, exportacionConRefrendo, mensajes);

					String anio = exportacion.getValorIndividual("anio");
					validarAnio(anio, exportacionConRefrendo, mensajes);

					String regimen = exportacion.getValorIndividual("regimen");
					validarRegimen(regimen, exportacionConRefrendo, aplicaNuevaNumeracionSENAE, mensajes);

					String correlativo = exportacion.getValorIndividual("correlativo");
					// The computed check digit (or -1 when none could be computed) is passed
					// straight on to validarVerificador, so these two calls must keep this order.
					verificadorGenerado = validarCorrelativo(correlativo, exportacionConRefrendo,
							aplicaNuevaNumeracionSENAE, regimen, distritoAduanero, anio, mensajes);

					String verificador = exportacion.getValorIndividual("verificador");
					validarVerificador(verificador, exportacionConRefrendo, verificadorGenerado,
							aplicaNuevaNumeracionSENAE, correlativo, mensajes);

					String docTransporte = exportacion.getValorIndividual("docTransp");
					validarDocumentoTransporte(docTransporte, exportacionConRefrendo, mensajes);

				}
				String fechaEmbarque = exportacion.getValorIndividual("fechaEmbarque");

				// An unparseable transaction date is treated as fatal for this detail only: the
				// message is recorded, flushed, and the emission date and FUE checks are skipped.
				try {
					validarFechaTransaccion(fechaEmbarque, mensajes);
				} catch (ParseException e) {
					logger.error("Error al procesar la FECHA DE LA TRANSACCION", e);
					mensajes.error("No fue posible procesar la FECHA DE LA TRANSACCION de la exportacion.");
					procesarMensajes(mensajes, ctxErrores, exportacionDe, tipoComprobante);

					continue;
				}

				// Unlike the transaction date, a parse failure here is recorded inside the called
				// method and validation continues.
				String fechaEmision = exportacion.getValorIndividual("fechaEmision");
				validarFechaEmisionComprobanteVenta(fechaEmision, mensajes);

				String fue = exportacion.getValorIndividual("fue");
				validarFue(fue, aplicaNuevaNumeracionSENAE, mensajes);

				procesarMensajes(mensajes, ctxErrores, exportacionDe, tipoComprobante);
			}
		} catch (ExcepcionErroresExcedidos e) {
			// Logged and rethrown unchanged so the caller still sees the error-limit signal rather
			// than a wrapped exception.
			logger.error(String.format("validar() --> Errores excedidos al validar los detalles de EXPORTACIONES "
					+ "del anexo [%d]", secuencialAnexo), e);
			throw e;
		} catch (Exception e) {
			logger.error(String.format("validar() --> Error al validar los detalles de EXPORTACIONES "
					+ "del anexo [%d]", secuencialAnexo), e);
			// Any other failure, such as an unexpected runtime error in a helper, ends the whole
			// validation wrapped with the annex number.
			throw new ValidacionATSRuntimeException(String.format("Error al validar los detalles de "
					+ "EXPORTACIONES del anexo [%d]. Error: %s", secuencialAnexo, e.getMessage()), e);
		}
	}

	/**
	 * The FUE rule flips with the numbering: after the change date the field must be absent,
	 * before it must be present; only null counts as absent, so an empty string is treated as
	 * reported.
	 */
	private void validarFue(String fue, boolean aplicaNuevaNumeracionSENAE, AyudanteMensajes mensajes) {

		if (aplicaNuevaNumeracionSENAE && fue != null) {
			mensajes.error("Para el PERIODO [%s/%s], NO DEBE reportar un NUMERO DE FUE [%s]", sAnio, sMes, fue);

		} else if (!aplicaNuevaNumeracionSENAE && fue == null) {
			mensajes.error("Para el PERIODO [%s/%s], DEBE reportar un NUMERO DE FUE", sAnio, sMes);
		}
	}

	/**
	 * The branches run in order, so the catalog lookup is reached only for a non-empty district.
	 */
	private void validarDistritoAduanero(String distritoAduanero, boolean exportacionConRefrendo,
			AyudanteMensajes mensajes) {

		if (!exportacionConRefrendo && distritoAduanero != null) {
			mensajes.error("Para una EXPORTACION SIN REFRENDO, no se debe reportar el DISTRITO ADUANERO");

		} else if (StringUtil.isNullOrEmpty(distritoAduanero)) {
			mensajes.error("No ha registrado el CODIGO DE DISTRITO ADUANERO " + "para una exportacion con refrendo.");
		} else if (!catalogos.existeDistritoAduanero(distritoAduanero))
			mensajes.error("El CODIGO DE DISTRITO ADUANERO reportado [%s] para la exportacion con refrendo no " + "es valido.", distritoAduanero);

	}

	/**
	 * The numeric pattern check runs before Integer.parseInt, so the parse is reached only for
	 * text matching Constantes.REGEX_NUMEROS; a year equal to the period year passes, only a later
	 * one is rejected.
	 */
	private void validarAnio(String anio, boolean exportacionConRefrendo, AyudanteMensajes mensajes) {

		if (!exportacionConRefrendo && anio != null) {
			mensajes.error("Para una EXPORTACION SIN REFRENDO, no se debe reportar el ANIO DE LA EXPORTACION");

		} else if (StringUtil.isNullOrEmpty(anio)) {
			mensajes.error("No ha registrado el ANIO para una exportacion con refrendo.");

		} else if (!anio.matches(Constantes.REGEX_NUMEROS)) {
			mensajes.error("El ANIO DE LA EXPORTACION con refrendo [%s] no es valido.", anio);

		} else if (Integer.parseInt(anio) > Integer.parseInt(sAnio)) {
			mensajes.error("El ANIO DE LA EXPORTACION con refrendo [%s] no debe ser mayor que el del PERIODO INFORMADO [%s/%s].",
					anio, sAnio, sMes);
		}
	}

	private void validarRegimen(String regimen, boolean exportacionConRefrendo, boolean aplicaNuevaNumeracionSENAE,
			AyudanteMensajes mensajes) {

		if (!exportacionConRefrendo && regimen != null) {
			mensajes.error("Para una EXPORTACION SIN REFRENDO, no se debe reportar el REGIMEN");

		} else if (StringUtil.isNullOrEmpty(regimen)) {
			mensajes.error("No ha registrado el CODIGO DE REGIMEN para una exportacion con refrendo.");

		} else {
			ItemRegimenAduaneroValidacion regAduanero = catalogos.obtenerRegimenAduanero(regimen);
			// Exactly one of these three flags is true for any period: for example 2012/09 sets
			// the first, 2011/12 the second, and 2012/10 or any 2013 period the third.
			boolean reporte2012HastaSeptiembre = "2012".equals(sAnio) && Integer.parseInt(sMes) <= 9;
			boolean reporteAnteriorA2012 = Integer.parseInt(sAnio) < 2012;
			boolean reporteDesdeOctubre2012 = "2012".equals(sAnio) && Integer.parseInt(sMes) >= 10 || Integer.parseInt(sAnio) > 2012;

			// Both older period cases look the code up with false, the later case with true, which
			// selects the catalog named in each message.
			if (reporte2012HastaSeptiembre) {
				if (!catalogos.existeRegimenAdu(regimen, false)) {
					mensajes.error("El CODIGO DE REGIMEN SICE reportado [%s] no existe en los catálogos del S.R.I. " +
							"para [%s/%s].", regimen, sAnio, sMes);
				}

			} else if (reporteAnteriorA2012) {
				if (!catalogos.existeRegimenAdu(regimen, false)) {
					mensajes.error("El CODIGO DE REGIMEN SICE reportado [%s] no existe en los catálogos del S.R.I. " +
							"para el anio [%s]", regimen, sAnio);
				}

			} else if (reporteDesdeOctubre2012) {

				// From October 2012 a regime whose type text contains IMPORTACION is rejected
				// before the existence check, so such a code gets only this message.
				if (regAduanero != null && regAduanero.getTipoRegimen() != null &&
						regAduanero.getTipoRegimen().indexOf("IMPORTACION") != -1) {

					mensajes.error("El TIPO DE REGIMEN reportado [%s] no es válido para EXPORTACIONES de ATS, " +
							"para [%s/%s]..", regAduanero.getTipoRegimen(), sAnio, sMes);

				} else if (!catalogos.existeRegimenAdu(regimen, true)) {
					mensajes.error("El CODIGO DE REGIMEN ECUAPASS reportado [%s] no existe en los catálogos del S.R.I. " +
							"para [%s/%s].", regimen, sAnio, sMes);
				}
			}
		}

	}

	/**
	 * Returns the computed check digit only for the old numbering with a 6-character correlativo;
	 * every other path returns -1 after recording any message.
	 */
	private int validarCorrelativo(String correlativo, boolean exportacionConRefrendo, boolean aplicaNuevaNumeracionSENAE,
			String regimen, String distritoAduanero, String anio, AyudanteMensajes mensajes) {

		if (!exportacionConRefrendo && correlativo != null) {
			mensajes.error("Para una EXPORTACION SIN REFRENDO, no se debe reportar el CORRELATIVO");
			return -1;

		} else if (StringUtil.isNullOrEmpty(correlativo)) {
			mensajes.error("No ha registrado el CODIGO CORRELATIVO para una exportacion con refrendo.");

		} else {
			// Under the new numbering only the 8-character length is checked and no digit is
			// computed, which is fine because validarVerificador skips its check in that case.
			if (aplicaNuevaNumeracionSENAE && correlativo.length() != 8) {
				mensajes.error("El CODIGO CORRELATIVO reportado [%s] no es correcto. " + "Debe tener 8 digitos de longitud.", correlativo);

			} else if (!aplicaNuevaNumeracionSENAE) {

				if (correlativo.length() != 6) {
					mensajes.error("El CODIGO CORRELATIVO reportado [%s] no es correcto. " + "Debe tener 6 digitos de longitud.", correlativo);
				} else {
					try {
						// The digit computation slices fixed positions from all four fields, so a
						// short or non-digit district, year or regime raises one of the caught
						// exceptions; for example year "10" fails at substring(2, 3) and becomes a
						// message instead of aborting the annex.
						return procesarAnteriorNumeracionSENAE(distritoAduanero, anio, regimen, correlativo);
					} catch (NullPointerException | NumberFormatException | IndexOutOfBoundsException e) {
						mensajes.error("No es posible calcular el VERIFICADOR con el DISTRITO ADUANERO [%s], el ANIO [%s], "
								+ "el REGIMEN [%s] y el CODIGO CORRELATIVO [%s] reportados.", distritoAduanero, anio, regimen, correlativo);
					}
				}
			}
		}

		return -1;
	}

	/**
	 * A -1 from validarCorrelativo means no digit was computed, so a verificador parsing to zero
	 * or more is reported as wrong alongside the correlativo error.
	 */
	private void validarVerificador(String verificador, boolean exportacionConRefrendo, int verificadorGenerado,
			boolean aplicaNuevaNumeracionSENAE, String correlativo, AyudanteMensajes mensajes) {

		if (!exportacionConRefrendo && verificador != null) {
			mensajes.error("Para una EXPORTACION SIN REFRENDO, no se debe reportar el VERIFICADOR");

		} else {
			// The new numbering has no verificador to compare, so nothing about it is checked, not
			// even presence.
			if (aplicaNuevaNumeracionSENAE) {
				return;
			}

			if (StringUtil.isNullOrEmpty(verificador)) {
				mensajes.error("No ha registrado el VERIFICADOR para una exportacion con refrendo.");

			} else if (!verificador.matches(Constantes.REGEX_NUMEROS) || verificadorGenerado != Integer.parseInt(verificador))
				mensajes.error("El CODIGO CORRELATIVO informado [%s] para una exportacion con refrendo " + "no es valido, o el VERIFICADOR reportado [%s] no es correcto.", correlativo, verificador);
		}

	}

	/**
	 * The transport document only needs to be non-empty; its content is not validated.
	 */
	private void validarDocumentoTransporte(String docTransporte, boolean exportacionConRefrendo, AyudanteMensajes mensajes) {

		if (!exportacionConRefrendo && docTransporte != null)
			mensajes.error("Para una EXPORTACION SIN REFRENDO, no se debe reportar el DOCUMENTO DE TRANSPORTE");
		else if (StringUtil.isNullOrEmpty(docTransporte))
			mensajes.error("No ha informado el DOCUMENTO DE TRANSPORTE " + "para una exportacion con refrendo.");

	}

	private void validarFechaTransaccion(String fechaTransaccion, AyudanteMensajes mensajes) throws ParseException {

		// A ParseException is deliberately not caught here; validar handles it and skips the
		// remaining checks for the detail.
		Date fecha = Constantes.FORMATO_FECHA.parse(fechaTransaccion);

		// The window is the period start and the next period start from the constructor; the bound
		// handling is left to ValidacionesComunes.fechaEnPeriodo.
		if (!ValidacionesComunes.fechaEnPeriodo(fecha, fechaInicioPeriodo, fechaInicioSiguientePeriodo)) {
			mensajes.error("La FECHA DE LA TRANSACCION para la exportacion [%s] debe pertenecer al " + "periodo informado [%s/%s]", fechaTransaccion, sAnio, sMes);
		}
	}

	private void validarFechaEmisionComprobanteVenta(String fechaEmision, AyudanteMensajes mensajes) {

		Date fecha;
		try {
			fecha = Constantes.FORMATO_FECHA.parse(fechaEmision);

			// Only an upper bound applies: any date before the next period start passes, so
			// earlier periods are accepted.
			if (!fecha.before(fechaInicioSiguientePeriodo)) {
				mensajes.error("La FECHA DE EMISION DEL COMPROBANTE DE VENTA para la exportacion [%s] " + "debe ser anterior o corresponder al periodo informado [%s/%s]",
						fechaEmision, sAnio, sMes);
			}

		} catch (ParseException e) {
			logger.error("Error al procesar la FECHA DE EMISION DEL COMPROBANTE DE VENTA", e);
			mensajes.error("No fue posible procesar la FECHA DE EMISION DEL COMPROBANTE DE VENTA para la " + "exportacion.");
		}

	}

	/**
	 * Adds a header naming the exportation type and voucher type only when the detail has errors;
	 * the error context may throw ExcepcionErroresExcedidos from here, which validar rethrows.
	 */
	private void procesarMensajes(AyudanteMensajes mensajes, ContextoErrores ctxErrores, String exportacionDe,
			String tipoComprobante) throws ExcepcionErroresExcedidos {

		if (mensajes.hayErrores())
			ctxErrores.addErrorDetalleAnexoValidacion(mensajes.getContenedorMensajes(),
					String.format("%n--> EL DETALLE DE EXPORTACIONES [%s] CON TIPO DE COMPROBANTE [%s] PRESENTA "
							+ "LOS SIGUIENTES ERRORES:", exportacionDe, tipoComprobante));
	}

	// Digito verificador del refrendo en la numeracion anterior de la SENAE (suma ponderada modulo 11)
	private int procesarAnteriorNumeracionSENAE(String distritoAduanero, String anio, String regimen,
			String correlativo) {

		// Worked example with district "028", year "2010", regime "40", correlativo "123456":
		// 0+6+32+5+0+28+0+9+6+12+20+30+42 = 190.
		int verificadorCalculado = 0;

		verificadorCalculado += Integer.parseInt(distritoAduanero.substring(0, 1)) * 2;
		verificadorCalculado += Integer.parseInt(distritoAduanero.substring(1, 2)) * 3;
		verificadorCalculado += Integer.parseInt(distritoAduanero.substring(2, 3)) * 4;
		// Only the last two digits of the year take part, at indexes 2 and 3, so the year must
		// have at least four characters.
		verificadorCalculado += Integer.parseInt(anio.substring(2, 3)) * 5;
		verificadorCalculado += Integer.parseInt(anio.substring(3, 4)) * 6;
		verificadorCalculado += Integer.parseInt(regimen.substring(0, 1)) * 7;
		verificadorCalculado += Integer.parseInt(regimen.substring(1, 2)) * 8;
		// Weight 9 applies to the first correlativo digit and the weights restart at 3 for the
		// rest.
		verificadorCalculado += Integer.parseInt(correlativo.substring(0, 1)) * 9;
		verificadorCalculado += Integer.parseInt(correlativo.substring(1, 2)) * 3;
		verificadorCalculado += Integer.parseInt(correlativo.substring(2, 3)) * 4;
		verificadorCalculado += Integer.parseInt(correlativo.substring(3, 4)) * 5;
		verificadorCalculado += Integer.parseInt(correlativo.substring(4, 5)) * 6;
		verificadorCalculado += Integer.parseInt(correlativo.substring(5, 6)) * 7;

		// Continuing the example, 190 % 11 = 3, so the expected verificador is 3.
		verificadorCalculado = verificadorCalculado % 11;
		// A remainder of 10 cannot be a single digit, so it is mapped to 1; the result is always
		// between 0 and 9.
		verificadorCalculado = (verificadorCalculado == 10 ? 1 : verificadorCalculado);
		return verificadorCalculado;

	}
}
