/*
 * Detects repeated records in an ATS annex during one validation run: each section of the annex is
 * read in blocks, each record is reduced to a hex digest of its key fields, and a digest already
 * seen marks a duplicate. validar creates a fresh duplicate map and digest set and hands them,
 * with the error context, to the ProcesadorDuplicados. It then gets the annex stream, from the ZIP
 * stored in the database when the origin is CORE or from the constructor otherwise, and runs the
 * eight sections in a fixed order, each ending with a procesarDuplicados call for its type. Inner
 * lists of a record are also checked for repeats, and what they find is attached to the record's
 * entry. A shared Portador flag stops reading in every later section once more than 1000 entries
 * are recorded, terminarValidacion releases the processor, analyzer, stream, ZIP and temporary
 * file, and the run ends with ExcepcionErroresExcedidos when the error context holds errors.
 */
package ec.gob.sri.anexo.ats.validacion;

import ec.gob.sri.anexo.ats.persistencia.api.analisis.AnalizadorATS;
import ec.gob.sri.anexo.ats.persistencia.api.analisis.UnidadInformacion;
import ec.gob.sri.anexo.ats.persistencia.api.excepciones.AnalisisDetallesRuntimeException;
import ec.gob.sri.anexo.ats.validacion.duplicados.ProcesadorDuplicados;
import ec.gob.sri.anexo.ats.validacion.duplicados.impl.ProcesadorDuplicadosImpl;
import ec.gob.sri.anexo.ats.validacion.excepciones.ValidacionATSRuntimeException;
import ec.gob.sri.anexo.ats.validacion.util.ArgumentosValidacion;
import ec.gob.sri.anexo.ats.validacion.util.Constantes;
import ec.gob.sri.anexo.ats.validacion.util.InformacionDuplicado;
import ec.gob.sri.anexo.ats.validacion.util.OrigenValidacion;
import ec.gob.sri.anexo.ats.validacion.util.Portador;
import ec.gob.sri.anexo.ats.validacion.util.TipoDetalleATS;
import ec.gob.sri.anexo.exceptions.ExcepcionErroresExcedidos;
import ec.gob.sri.anexo.persistencia.dao.jdbc.impl.PersistenciaJdbcDao;
import ec.gob.sri.anexo.persistencia.dao.jdbc.service.IPersistenciaJdbcDao;
import ec.gob.sri.anexo.validacion.service.IValidacion;
import ec.gob.sri.anexo.xml.parser.FileUploadUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipFile;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.jboss.ejb3.annotation.LocalBinding;

/**
 * Clase para la validación de registros duplicados del anexo ATS enviado por el contribuyente
 */
@Stateless
@LocalBinding(jndiBinding = "ValidacionDuplicadosAts/local")
public class ValidacionDuplicadosAts implements IValidacion {
	private static final Logger logger = Logger.getLogger(ValidacionDuplicadosAts.class);
	
	/**
	 * Names of the inner lists read through getListaDatos for each section type; the same arrays
	 * go to procesarDuplicados, and sections without inner lists pass null instead.
	 */
	private static final String[] listasDatosCompras = {"air", "reembolsos"};
	private static final String[] listasDatosRecaps = {"air"};
	private static final String[] listasDatosFideicomisos = {"fValor"};
	private static final String[] listasDatosRendimientos = {"retenciones"};
	
	@EJB ( mappedName = "ProcesadorDuplicados/local" )
	private ProcesadorDuplicados procesadorDuplicados;
	
	/**
	 * The no-arg constructor keeps CORE, so validar loads the annex from the database rather than
	 * using a supplied stream.
	 */
	private OrigenValidacion origen = OrigenValidacion.CORE;
	
	/**
	 * Per-run resources, set by prepararStreamAnexo or the constructor and closed or deleted by
	 * terminarValidacion.
	 */
	private File archivoTemp = null;
	private ZipFile anexoZip = null;
	private InputStream streamAnexo = null;
	private AnalizadorATS analizador;
	/**
	 * Maps a record digest to its duplicate info; it holds records seen more than once and records
	 * whose inner lists have repeats, in insertion order.
	 */
	private Map<String, InformacionDuplicado<UnidadInformacion>> duplicados;
	/**
	 * Every digest seen in the current run, both record and inner-entry digests; record digests
	 * are added only while duplicados holds fewer than 1000 entries.
	 */
	private Set<String> universoHashes;
	
	@Resource( mappedName = "java:/RigDS" )
	private DataSource ds;
	
	public ValidacionDuplicadosAts() {
		
	}
	
	/**
	 * The given stream is analysed directly unless origen is CORE, in which case validar replaces
	 * it with the database copy; only DIMM makes this constructor build and initialise the
	 * processor itself.
	 */
	public ValidacionDuplicadosAts(InputStream streamAnexo, OrigenValidacion origen) {
		this.streamAnexo = streamAnexo;
		this.origen = origen;
		if(origen == OrigenValidacion.DIMM) {
			ProcesadorDuplicadosImpl iProcesadorDuplicados = new ProcesadorDuplicadosImpl();
			iProcesadorDuplicados.inicializarModoIndependiente();
			procesadorDuplicados = iProcesadorDuplicados;
		}
	}
	
	/**
	 * <br/>Método que ejecuta la validación de duplicados del anexo ATS
	 * @param args argumentos de validación con el código del anexo y el contexto de errores
	 */
	@Override
	public void validar(Object... args) throws ExcepcionErroresExcedidos{
		ArgumentosValidacion vArgs = new ArgumentosValidacion(args);
		
		logger.info(String.format("validar() --> Empezando VALIDACION DE DUPLICADOS del anexo [%d]", vArgs.getCodigoAnexo()));
		// New collections on each call are required because terminarValidacion sets both fields to
		// null at the end of the previous run.
		duplicados = new LinkedHashMap<>();
		universoHashes = new HashSet<>();
		// The processor receives these same map and set instances, so entries added by
		// validarDetalles are the ones procesarDuplicados works on.
		procesadorDuplicados.configurar(vArgs.getContextoErrores(), duplicados, universoHashes);
		
		try {
			if(origen == OrigenValidacion.CORE) {
				prepararStreamAnexo(vArgs.getCodigoAnexo());
			}
			// Built inside the try so that a failure while fetching, unzipping or opening the
			// annex is wrapped with the annex code.
			analizador = new AnalizadorATS(streamAnexo);
		} catch (Exception e) {
			// Resources are released here because the finally block below only covers the analysis
			// step.
			terminarValidacion();
			String mensaje = String.format("Error inesperado al preparar la validacion de duplicados del Anexo ATS [%d]", vArgs.getCodigoAnexo());
			logger.error("validar()--> " + mensaje, e);
			throw new ValidacionATSRuntimeException(mensaje, e);
		}
		
		// One holder is shared by all sections: once a section sets it to false, every later
		// section skips reading but still calls procesarDuplicados.
		Portador<Boolean> seguirAnalizando = new Portador<>(true);
		
		try {
			// The header is analysed and the content verified before any section is read.
			analizador.analizarCabecera();
			analizador.verificarContenido();
			
			analizarCompras(seguirAnalizando);
			analizarVentas(seguirAnalizando);
			analizarVentasEstablecimiento(seguirAnalizando);
			analizarExportaciones(seguirAnalizando);
			analizarRecaps(seguirAnalizando);
			analizarFideicomisos(seguirAnalizando);
			analizarAnulados(seguirAnalizando);
			analizarRendimientos(seguirAnalizando);
			
		} catch (ExcepcionErroresExcedidos ex){
			logger.error("Duplicados:: validar() --> ExcepcionErroresExcedidos::  Errores excedidos en duplicados del anexo::"+vArgs.getCodigoAnexo(), ex);
			throw ex;
		} catch (Exception e) {
			logger.error(String.format("validar() --> Error inesperado al ejecutar el analisis y validacion de duplicados del Anexo ATS [%d]",
										vArgs.getCodigoAnexo()), e);
			throw new ValidacionATSRuntimeException(String.format("Error inesperado al ejecutar el analisis y validacion de duplicados del Anexo ATS [%d]",
							vArgs.getCodigoAnexo()), e);
		} finally {
			terminarValidacion();
		}
		
		// Errors written to the context, which the processor received in configurar, end the run
		// with this exception only after resources are released; an error-free context returns
		// normally.
		if(vArgs.getContextoErrores().isHasErrors()) {
			throw new ExcepcionErroresExcedidos("[Errores de duplicados]");
		}
	}
	
	/**
	 * Reads compras block by block, passing 1000 to the analyzer, until the details run out or the
	 * flag turns false, then lets the processor handle the compras entries.
	 */
	private void analizarCompras(Portador<Boolean> seguirAnalizando) throws AnalisisDetallesRuntimeException, ExcepcionErroresExcedidos {
		if(seguirAnalizando.valor && analizador.isTieneCompras()) {
			while ( seguirAnalizando.valor && analizador.isTieneMasDetalles() ) {
				validarDetalles(analizador.analizarCompras(1000), TipoDetalleATS.COMPRAS, listasDatosCompras);
				// Example: if a block leaves 1001 entries in duplicados, 1001 <= 1000 is false, so
				// the loop ends, verificarContenido is skipped and later sections read nothing; a
				// single block can push the count past 1001 because the check runs only between
				// blocks.
				seguirAnalizando.valor = duplicados.size() <= 1000;
			}
			
			// verificarContenido runs again only when reading ended because the details ran out,
			// not when it was cut short.
			if ( seguirAnalizando.valor ){
				analizador.verificarContenido();
			}
		}
		
		// Called even when the section is absent or reading was skipped.
		procesadorDuplicados.procesarDuplicados(TipoDetalleATS.COMPRAS, listasDatosCompras);
	}
	
	private void analizarVentas(Portador<Boolean> seguirAnalizando) throws AnalisisDetallesRuntimeException, ExcepcionErroresExcedidos {
		if(seguirAnalizando.valor && analizador.isTieneVentas()) {
			while ( seguirAnalizando.valor && analizador.isTieneMasDetalles() ) {
				// Ventas records carry no inner lists, so null disables the inner check.
				validarDetalles(analizador.analizarVentas(1000), TipoDetalleATS.VENTAS, null);
				seguirAnalizando.valor = duplicados.size() <= 1000;
			}
			
			if ( seguirAnalizando.valor ){
				analizador.verificarContenido();
			}
		}
		
		procesadorDuplicados.procesarDuplicados(TipoDetalleATS.VENTAS, null);
	}
	
	private void analizarVentasEstablecimiento(Portador<Boolean> seguirAnalizando) throws AnalisisDetallesRuntimeException, ExcepcionErroresExcedidos {
		if(seguirAnalizando.valor && analizador.isTieneVentasEstablecimiento()) {
			while ( seguirAnalizando.valor && analizador.isTieneMasDetalles() ) {
				validarDetalles(analizador.analizarVentasEstablecimiento(1000), TipoDetalleATS.VENTAS_ESTABLECIMIENTO, null);
				seguirAnalizando.valor = duplicados.size() <= 1000;
			}
			
			if ( seguirAnalizando.valor ){
				analizador.verificarContenido();
			}
		}
		
		procesadorDuplicados.procesarDuplicados(TipoDetalleATS.VENTAS_ESTABLECIMIENTO, null);
	}
	
	private void analizarExportaciones(Portador<Boolean> seguirAnalizando) throws AnalisisDetallesRuntimeException, ExcepcionErroresExcedidos {
		if(seguirAnalizando.valor && analizador.isTieneExportaciones()) {
			while ( seguirAnalizando.valor && analizador.isTieneMasDetalles() ) {
				validarDetalles(analizador.analizarExportaciones(1000), TipoDetalleATS.EXPORTACIONES, null);
				seguirAnalizando.valor = duplicados.size() <= 1000;
			}
			
			if ( seguirAnalizando.valor ){
				analizador.verificarContenido();
			}
		}
		
		procesadorDuplicados.procesarDuplicados(TipoDetalleATS.EXPORTACIONES, null);
	}
	
	private void analizarRecaps(Portador<Boolean> seguirAnalizando) throws AnalisisDetallesRuntimeException, ExcepcionErroresExcedidos {
		if(seguirAnalizando.valor && analizador.isTieneRecap()) {
			while ( seguirAnalizando.valor && analizador.isTieneMasDetalles() ) {
				// Recaps check only their "air" inner list.
				validarDetalles(analizador.analizarRecaps(1000), TipoDetalleATS.RECAPS, listasDatosRecaps);
				seguirAnalizando.valor = duplicados.size() <= 1000;
			}
			
			if ( seguirAnalizando.valor ){
				analizador.verificarContenido();
			}
		}
		
		procesadorDuplicados.procesarDuplicados(TipoDetalleATS.RECAPS, listasDatosRecaps);
	}
	
	private void analizarFideicomisos(Portador<Boolean> seguirAnalizando) throws AnalisisDetallesRuntimeException, ExcepcionErroresExcedidos {
		if(seguirAnalizando.valor && analizador.isTieneFideicomisos()) {
			while ( seguirAnalizando.valor && analizador.isTieneMasDetalles() ) {
				// Fideicomisos check their "fValor" inner list.
				validarDetalles(analizador.analizarFideicomisos(1000), TipoDetalleATS.FIDEICOMISOS, listasDatosFideicomisos);
				seguirAnalizando.valor = duplicados.size() <= 1000;
			}
			
			if ( seguirAnalizando.valor ){
				analizador.verificarContenido();
			}
		}
		
		procesadorDuplicados.procesarDuplicados(TipoDetalleATS.FIDEICOMISOS, listasDatosFideicomisos);
	}
	
	private void analizarAnulados(Portador<Boolean> seguirAnalizando) throws AnalisisDetallesRuntimeException, ExcepcionErroresExcedidos {
		if(seguirAnalizando.valor && analizador.isTieneAnulados()) {
			while ( seguirAnalizando.valor && analizador.isTieneMasDetalles() ) {
				validarDetalles(analizador.analizarAnulados(1000), TipoDetalleATS.ANULADOS, null);
				seguirAnalizando.valor = duplicados.size() <= 1000;
			}
			
			if ( seguirAnalizando.valor ){
				analizador.verificarContenido();
			}
		}
		
		procesadorDuplicados.procesarDuplicados(TipoDetalleATS.ANULADOS, null);
	}
	
	private void analizarRendimientos(Portador<Boolean> seguirAnalizando) throws AnalisisDetallesRuntimeException, ExcepcionErroresExcedidos {
		if(seguirAnalizando.valor && analizador.isTieneRendimientos()) {
			while ( seguirAnalizando.valor && analizador.isTieneMasDetalles() ) {
				// Rendimientos check their "retenciones" inner list.
				validarDetalles(analizador.analizarRendimientos(1000), TipoDetalleATS.RENDIMIENTOS_FINANCIEROS, listasDatosRendimientos);
				seguirAnalizando.valor = duplicados.size() <= 1000;
			}
			
			if ( seguirAnalizando.valor ){
				analizador.verificarContenido();
			}
		}
		
		procesadorDuplicados.procesarDuplicados(TipoDetalleATS.RENDIMIENTOS_FINANCIEROS, listasDatosRendimientos);
	}
	
	/**
	 * Classifies each record of a block by its digest: a repeat updates or creates its entry in
	 * duplicados and skips its inner lists, while a first occurrence is recorded and then has its
	 * inner lists checked.
	 */
	private void validarDetalles(List<UnidadInformacion> detalles, TipoDetalleATS tipoDetalle, String[] listasDatos) throws ExcepcionErroresExcedidos {
		InformacionDuplicado<UnidadInformacion> infoDuplicado;
		String hash;
		
		for(UnidadInformacion detalle : detalles) {
			Map<String, List<InformacionDuplicado<UnidadInformacion>>> listasConDuplicados = new HashMap<>();
			
			hash = obtenerHashUnidadInformacion(detalle, tipoDetalle, null, null);
			
			boolean hashDuplicado = universoHashes.contains(hash);
			
			// Example: three identical compras give digest H; the first only adds H to
			// universoHashes, the second creates the entry holding the second record and
			// increments it, the third increments the same entry again.
			if(hashDuplicado) {
				infoDuplicado = obtenerInformacionDuplicado(hash, detalle);
				infoDuplicado.incrementarCuenta();
				// un detalle duplicado no se revisa en sus listas internas
				continue;
			} else {
				// Once duplicados holds 1000 entries, new record digests are no longer stored, so
				// later copies of those records are not recognised as repeats.
				if(duplicados.size() < 1000) {
					universoHashes.add(hash);
				}
			}
			
			// Types called with null have no inner lists to check.
			if(listasDatos == null) {
				continue;
			}
			
			for(String listaDatos : listasDatos) {
				List<UnidadInformacion> detallesInternos = detalle.getListaDatos(listaDatos);
				
				List<InformacionDuplicado<UnidadInformacion>> duplicadosInternos = validarDetallesInternos(detallesInternos, hash, tipoDetalle, listaDatos);
				
				if(duplicadosInternos != null && !duplicadosInternos.isEmpty()) {
					listasConDuplicados.put(listaDatos, duplicadosInternos);
				}
			}
			
			// An entry is created even for a record seen only once, so duplicados also holds
			// records whose only repeats are inner ones.
			if(!listasConDuplicados.isEmpty()) {
				infoDuplicado = obtenerInformacionDuplicado(hash, detalle);
				infoDuplicado.setDuplicadosInternos(listasConDuplicados);
			}
		}
	}
	
	/**
	 * Returns the existing entry for the digest or stores a new one built from the given record;
	 * the count is not changed here, and the stored record is the occurrence in hand, never the
	 * first one seen.
	 */
	private InformacionDuplicado<UnidadInformacion> obtenerInformacionDuplicado(String hash, UnidadInformacion detalle) {
		InformacionDuplicado<UnidadInformacion> infoDuplicado = duplicados.get(hash);
		
		if(infoDuplicado == null) {
			infoDuplicado = new InformacionDuplicado<>(detalle);
			duplicados.put(hash, infoDuplicado);
		}
		
		return infoDuplicado;
	}
	
	/**
	 * Finds repeats inside one record's inner list and returns one entry per repeated digest; null
	 * is returned for an absent or empty list, which the caller treats like no repeats.
	 */
	private List<InformacionDuplicado<UnidadInformacion>> validarDetallesInternos(List<UnidadInformacion> detalles,
			String hashPadre, TipoDetalleATS tipoDetalle, String listaDatos) {
		InformacionDuplicado<UnidadInformacion> infoDuplicado;
		String hash;
		
		if(detalles == null || detalles.isEmpty()) {
			return null;
		}
		
		Map<String, InformacionDuplicado<UnidadInformacion>> duplicadosInternos = new HashMap<>();
		
		for(UnidadInformacion detalle : detalles) {
			// The inner digest is built over the parent digest plus the inner fields, so the same
			// inner values under two different records give different digests.
			hash = obtenerHashUnidadInformacion(detalle, tipoDetalle, hashPadre, listaDatos);
			
			if(universoHashes.contains(hash)) {
				infoDuplicado = duplicadosInternos.get(hash);
				
				// Example: air codes 312, 312, 332 give one entry; the second 312 creates it and
				// increments it here and again below, 332 is only recorded.
				if(infoDuplicado == null) {
					infoDuplicado = new InformacionDuplicado<>(detalle);
					infoDuplicado.incrementarCuenta();
					duplicadosInternos.put(hash, infoDuplicado);
				}
				
				infoDuplicado.incrementarCuenta();
			} else {
				// Unlike record digests, inner digests are stored with no limit on the number of
				// entries.
				universoHashes.add(hash);
			}
		}
		
		// May be empty when no repeats were found; the caller checks for that.
		return new ArrayList<>(duplicadosInternos.values());
	}
	
	/**
	 * Builds the key text for a record by joining the fields that identify it for its type, or the
	 * parent digest plus inner fields when hashPadre is given, and returns the hex digest of that
	 * text, or null when the digest algorithm is unavailable.
	 */
	private String obtenerHashUnidadInformacion(UnidadInformacion detalle, TipoDetalleATS tipoDetalle, String hashPadre, String listaDatos) {
		StringBuffer sbDatos = new StringBuffer();
		
		switch (tipoDetalle) {
		case COMPRAS:
			if(hashPadre == null) {
				// The Object cast selects StringBuffer.append(Object), so a missing value is
				// written as "null"; fields are joined with no separator.
				sbDatos.append((Object) detalle.getValorIndividual("codSustento"))
						.append((Object) detalle.getValorIndividual("tpIdProv"))
						.append((Object) detalle.getValorIndividual("idProv"))
						.append((Object) detalle.getValorIndividual("tipoComprobante"))
						.append((Object) detalle.getValorIndividual("establecimiento"))
						.append((Object) detalle.getValorIndividual("puntoEmision"))
						.append((Object) detalle.getValorIndividual("secuencial"))
						.append((Object) detalle.getValorIndividual("autorizacion"))
						.append((Object) detalle.getValorIndividual("docModificado"))
						.append((Object) detalle.getValorIndividual("estabModificado"))
						.append((Object) detalle.getValorIndividual("ptoEmiModificado"))
						.append((Object) detalle.getValorIndividual("secModificado"))
						.append((Object) detalle.getValorIndividual("autModificado"));
			} else {
				// Inner entries are keyed by the list name: air repeats are defined by codRetAir
				// alone, reembolsos by the full receipt identification.
				if(listaDatos.equals("air")) {
					sbDatos.append(hashPadre).append((Object) detalle.getValorIndividual("codRetAir"));
				}
				else if(listaDatos.equals("reembolsos")) {
					sbDatos.append(hashPadre).append((Object) detalle.getValorIndividual("tipoComprobanteReemb"))
							.append((Object) detalle.getValorIndividual("establecimientoReemb"))
							.append((Object) detalle.getValorIndividual("puntoEmisionReemb"))
							.append((Object) detalle.getValorIndividual("secuencialReemb"))
							.append((Object) detalle.getValorIndividual("fechaEmisionReemb"))
							.append((Object) detalle.getValorIndividual("autorizacionReemb"));
				}
			}
			break;
		case VENTAS:
			sbDatos.append((Object) detalle.getValorIndividual("tpIdCliente"))
					.append((Object) detalle.getValorIndividual("idCliente"))
					.append((Object) detalle.getValorIndividual("tipoComprobante"));
			break;
		case VENTAS_ESTABLECIMIENTO:
			sbDatos.append((Object) detalle.getValorIndividual("codEstab"));
			break;
		case EXPORTACIONES:
			sbDatos.append((Object) detalle.getValorIndividual("exportacionDe"))
					.append((Object) detalle.getValorIndividual("tipoComprobante"))
					.append((Object) detalle.getValorIndividual("fechaEmbarque"))
					.append((Object) detalle.getValorIndividual("fue"))
					.append((Object) detalle.getValorIndividual("establecimiento"))
					.append((Object) detalle.getValorIndividual("puntoEmision"))
					.append((Object) detalle.getValorIndividual("secuencial"))
					.append((Object) detalle.getValorIndividual("autorizacion"));
			break;
		case RECAPS:
			if(hashPadre == null) {
				sbDatos.append((Object) detalle.getValorIndividual("establecimientoRecap"))
						.append((Object) detalle.getValorIndividual("identificacionRecap"))
						.append((Object) detalle.getValorIndividual("tipoComprobante"))
						.append((Object) detalle.getValorIndividual("numeroRecap"))
						.append((Object) detalle.getValorIndividual("tarjetaCredito"))
						.append((Object) detalle.getValorIndividual("establecimiento"))
						.append((Object) detalle.getValorIndividual("puntoEmision"))
						.append((Object) detalle.getValorIndividual("secuencial"))
						.append((Object) detalle.getValorIndividual("autorizacion"));
			} else {
				if(listaDatos.equals("air")) {
					sbDatos.append(hashPadre).append((Object) detalle.getValorIndividual("codRetAir"));
				}
			}
			break;
		case FIDEICOMISOS:
			if(hashPadre == null) {
				sbDatos.append((Object) detalle.getValorIndividual("tipoBeneficiario"))
						.append((Object) detalle.getValorIndividual("idBeneficiario"))
						.append((Object) detalle.getValorIndividual("rucFideicomiso"));
			} else {
				if(listaDatos.equals("fValor")) {
					sbDatos.append(hashPadre).append((Object) detalle.getValorIndividual("tipoFideicomiso"));
				}
			}
			break;
		case ANULADOS:
			sbDatos.append((Object) detalle.getValorIndividual("tipoComprobante"))
					.append((Object) detalle.getValorIndividual("establecimiento"))
					.append((Object) detalle.getValorIndividual("puntoEmision"))
					.append((Object) detalle.getValorIndividual("secuencialInicio"))
					.append((Object) detalle.getValorIndividual("secuencialFin"))
					.append((Object) detalle.getValorIndividual("autorizacion"));
			break;
		case RENDIMIENTOS_FINANCIEROS:
			if(hashPadre == null) {
				sbDatos.append((Object) detalle.getValorIndividual("retenido"))
						.append((Object) detalle.getValorIndividual("idRetenido"));
			} else {
				if(listaDatos.equals("retenciones")) {
					sbDatos.append(hashPadre).append((Object) detalle.getValorIndividual("estabRetencion"))
							.append((Object) detalle.getValorIndividual("ptoEmiRetencion"))
							.append((Object) detalle.getValorIndividual("secRetencion"))
							.append((Object) detalle.getValorIndividual("autRetencion"));
				}
			}
			break;
		default:
			break;
		}

		// Stays null if the algorithm named by Constantes.MD5 cannot be obtained.
		String hash = null;
		try {
			// getBytes() uses the platform default charset.
			byte[] datos = sbDatos.toString().getBytes();
			MessageDigest md5 = MessageDigest.getInstance(Constantes.MD5);
			md5.update(datos, 0, datos.length);
			// Signum 1 keeps the value non-negative; toString(16) drops leading zero digits, so
			// the hex string can be shorter than two characters per digest byte.
			hash = new BigInteger(1, md5.digest()).toString(16);
		} catch (NoSuchAlgorithmException e) {
			logger.error("Imposible obtener el digest MD5.", e);
		}
		return hash;
	}
	
	
	/**
	 * Loads the stored annex bytes by id through the JDBC DAO on the injected DataSource, writes
	 * them to a temporary ZIP file and opens the single file inside it as streamAnexo; the file
	 * and ZIP stay open for terminarValidacion to release.
	 */
	private void prepararStreamAnexo(long secuencialAnexo){
		if(logger.isDebugEnabled()){
			logger.info(String.format("prepararStreamAnexo() --> Obteniendo archivo con informacion para el anexo [%d].", secuencialAnexo));
		}
		
		FileUploadUtil utilitarioZip = null;
		
		try {
			IPersistenciaJdbcDao ipjdao = new PersistenciaJdbcDao(ds); 
			byte[] bytesFile = ipjdao.consultarArchivoAnexoPorId(secuencialAnexo);
			utilitarioZip = new FileUploadUtil();
			archivoTemp = utilitarioZip.crearArchivoZipTemporalNoBuffer(bytesFile);
			// When no temporary file is produced, streamAnexo keeps its previous value.
			if(archivoTemp != null) {
				anexoZip = new ZipFile(archivoTemp);
				streamAnexo = utilitarioZip.obtenerArchivoUnicoDeZip(anexoZip);
			}
		} catch (IOException e) {
			logger.error("IOException -->", e);
			throw new ValidacionATSRuntimeException("prepararStreamAnexo() --> Error al leer el archivo del anexo: ",e );
		} catch(Exception e){
			logger.error("Exception -->", e);
			throw new ValidacionATSRuntimeException("prepararStreamAnexo() --> Error inesperado al acceder al archivo del anexo: ",e );
		}
	}

	/**
	 * Ends a run: finishes the processor, empties and drops the shared collections, then finishes
	 * the analyzer and closes the stream and ZIP before deleting the temporary file.
	 */
	private void terminarValidacion() {
		procesadorDuplicados.terminarProcesamiento();
		duplicados.clear();
		universoHashes.clear();
		duplicados = null;
		universoHashes = null;
		
		// Each release step has its own try, so a failure is only logged and does not stop the
		// remaining steps.
		try {
			if(analizador != null) {
				analizador.terminarAnalisis();
			}
		} catch (Exception ex) {
			logger.error("terminarValidacion() --> Error al terminar el analisis:", ex);
		}

		try {
			if(streamAnexo != null){
				streamAnexo.close();
			}
		} catch (Exception ex) {
			logger.error("terminarValidacion() --> Error al cerrar el objeto streamAnexo: ", ex);
		}
		
		try {
			if(anexoZip != null){
				anexoZip.close();
			}
		} catch (Exception ex) {
			logger.error("terminarValidacion() --> Error al cerrar el objeto anexoZip: ", ex);
		}
		
		try {
			if(archivoTemp != null){
				archivoTemp.delete();
			}
		} catch (Exception ex) {
			logger.error("terminarValidacion() --> Error al eliminar el archivo: ", ex);
		}
	}
}
