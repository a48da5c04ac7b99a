/*
 * Validates one ATS annex by reading it section by section through a single AnalizadorATS and
 * handing batches of detail records to one validator per section, which report their findings into
 * the ContextoErrores taken from the call arguments. validar first decides where the annex comes
 * from. With extra arguments it loads catalogs from the supplied connection and reads the supplied
 * file; without them it loads catalogs from the server data source and unpacks the stored annex
 * from a temporary zip. The header's year and month then drive the VAT rate lookup and the period
 * rules, and the sections run in a fixed order against the same analyzer. The analyzer, stream,
 * zip and temp file are kept in instance fields so eliminarObjetosArchivo can release them whether
 * validation ends normally or fails.
 */
package ec.gob.sri.anexo.ats.validacion;

import ec.gob.sri.anexo.ats.persistencia.api.analisis.AnalizadorATS;
import ec.gob.sri.anexo.ats.persistencia.api.analisis.UnidadInformacion;
import ec.gob.sri.anexo.ats.persistencia.api.excepciones.AnalisisDetallesRuntimeException;
import ec.gob.sri.anexo.ats.persistencia.catalogo.UtilCatalogos;
import ec.gob.sri.anexo.ats.validacion.excepciones.ValidacionATSRuntimeException;
import ec.gob.sri.anexo.ats.validacion.util.ArgumentosAdicionalesValidacion;
import ec.gob.sri.anexo.ats.validacion.util.ArgumentosValidacion;
import ec.gob.sri.anexo.ats.validacion.util.AyudanteMensajes;
import ec.gob.sri.anexo.ats.validacion.util.OrigenValidacion;
import ec.gob.sri.anexo.catalogo.api.enums.FuenteEnum;
import ec.gob.sri.anexo.exceptions.ExcepcionErroresExcedidos;
import ec.gob.sri.anexo.persistencia.dao.jdbc.impl.PersistenciaJdbcDao;
import ec.gob.sri.anexo.persistencia.dao.jdbc.service.IPersistenciaJdbcDao;
import ec.gob.sri.anexo.persistencia.dao.service.IPersistenciaDao;
import ec.gob.sri.anexo.validacion.modelo.ErrorDetalleAnexoValidacion;
import ec.gob.sri.anexo.validacion.modelo.ErrorValidacion;
import ec.gob.sri.anexo.validacion.service.IValidacion;
import ec.gob.sri.anexo.xml.parser.FileUploadUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.zip.ZipFile;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.jboss.ejb3.annotation.LocalBinding;

@Stateless
@LocalBinding(jndiBinding = "ValidacionAnexoAts/local")
public class ValidacionAnexoAts implements IValidacion {

    private static final Logger logger = Logger.getLogger(ValidacionAnexoAts.class);

    /**
     * Stateful reader shared by every analizarX method. Each section drains its details with
     * isTieneMasDetalles before the next one starts, so the order of calls in validar is the order
     * in which sections are consumed.
     */
    private AnalizadorATS analizador;
    private InputStream anexoXMLInputStream;
    private File archivoTemp;

    private ZipFile anexoZip;

    /**
     * Copied from the analyzer before the sales section is consumed, so
     * analizarVentasEstablecimientos can still test it. It is set on each call before it is read.
     */
    private boolean tieneVentasAnexo = false;

    @EJB(mappedName = "PersistenciaDaoLocal")
    IPersistenciaDao persistenciaCoreDao;

    /**
     * Server data source used on the core path, both to load catalogs and to fetch the stored
     * annex bytes.
     */
    @Resource(mappedName = "java:/RigDS")
    private DataSource dataSource;

    /**
     * Reads args through ArgumentosValidacion and, when present, extra arguments through
     * ArgumentosAdicionalesValidacion. Findings accumulate in the arguments' ContextoErrores. Only
     * ExcepcionErroresExcedidos escapes as a checked exception; any other failure becomes
     * ValidacionATSRuntimeException.
     */
    @Override
    public void validar(Object... args) throws ExcepcionErroresExcedidos {
        // Starts as CORE and switches to DIMM only after every extra-argument step has succeeded.
        OrigenValidacion origen = OrigenValidacion.CORE;

        ErrorDetalleAnexoValidacion mensajesGenerales = new ErrorDetalleAnexoValidacion();
        ArgumentosValidacion vArgs = new ArgumentosValidacion(args);
        ArgumentosAdicionalesValidacion dimmArgs = null;

        // Extra arguments mean catalogs load from the caller's connection and the analyzer reads
        // the caller's file, so the server steps below are skipped.
        try {
            dimmArgs = new ArgumentosAdicionalesValidacion(args);

            UtilCatalogos.crearInstancia().inicializarCatalogos(dimmArgs.getConexion(), FuenteEnum.DIMM);
            analizador = new AnalizadorATS(dimmArgs.getArchivoAnexo());
            origen = OrigenValidacion.DIMM;
        } catch (IndexOutOfBoundsException e) {
            // An IndexOutOfBoundsException from any of the steps above is taken to mean that no
            // extra arguments were passed, so the call falls through to the core path instead of
            // failing.
            logger.info("validar() --> No se ha recibido parametros desde el CORE [archivo]. Es una validacion con origen: " + origen.toString());
        } catch (SQLException e) {
            logger.error("validar() --> Los datos de catalogos no se han inicializado correctamente, desde source:" + origen.toString(), e);
            throw new ValidacionATSRuntimeException("Los datos de catalogos no se han inicializado correctamente, desde source:" + origen.toString() + ", " + "Mensage Error:" + e.getMessage(), e);
        } catch (Exception e) {
            logger.error("Imposible procesar los argumentos adicionales de validacion.", e);
            throw new ValidacionATSRuntimeException("Imposible procesar los argumentos adicionales de validacion.", e);
        }

        if (origen.equals(OrigenValidacion.CORE)) {
            try {
                // Try-with-resources returns the connection as soon as the catalogs are loaded, so
                // it is not held during parsing.
                try (Connection conexion = dataSource.getConnection()) {
                    UtilCatalogos.crearInstancia().inicializarCatalogos(conexion, FuenteEnum.SERVIDOR);
                }

                // Fills archivoTemp, anexoZip and anexoXMLInputStream, and the analyzer built next
                // reads from that stream.
                obtenerArchivoAnexo(vArgs.getCodigoAnexo());

                // Creo el objeto que maneja los eventos de analisis
                analizador = new AnalizadorATS(anexoXMLInputStream);
            } catch (SQLException ex) {
                logger.error("validar() --> Los datos de catalogos no se han inicializado correctamente, desde source:" + origen.toString(), ex);
                throw new ValidacionATSRuntimeException("Los datos de catalogos no se han inicializado correctamente, desde source:" + origen.toString() + ", " + "Mensage Error:" + ex.getMessage(), ex);
            } catch (Exception ex) {
                // Cleanup is needed here because the finally block further down is not reached
                // when preparation fails. It releases whatever obtenerArchivoAnexo managed to
                // open.
                eliminarObjetosArchivo();
                logger.error(String.format("validar() --> Error inesperado al preparar la validacion del Anexo ATS [%d]", vArgs.getCodigoAnexo()), ex);
                throw new ValidacionATSRuntimeException(String.format("Error inesperado al preparar la validacion del Anexo ATS [%d]", vArgs.getCodigoAnexo()), ex);
            }
        }

        try {
            logger.info(String.format("validar() --> Empezando VALIDACION del anexo [%d].", vArgs.getCodigoAnexo()));

            // Anio and Mes come from the header as strings. A non-numeric value raises
            // NumberFormatException, which the generic catch below turns into
            // ValidacionATSRuntimeException.
            UnidadInformacion informacionCabecera = analizador.analizarCabecera();
            String valor = informacionCabecera.getValorIndividual("Anio");
            int anioPeriodo = Integer.parseInt(valor);
            valor = informacionCabecera.getValorIndividual("Mes");
            int mesPeriodo = Integer.parseInt(valor);

            BigDecimal porcentajeIVA = UtilCatalogos.crearInstancia().obtenerPorcentajeIVA(anioPeriodo, mesPeriodo);
            // A missing VAT rate is recorded as an error but does not stop validation, and the
            // purchases validator then receives null as its rate. Example: month 3 of 2015 with no
            // rate gives "...periodo reportado: 03/2015".
            if (porcentajeIVA == null) {
                mensajesGenerales.getListaErrores().add(new ErrorValidacion(String.format("No fue posible determinar el porcentaje de IVA para el periodo reportado: %02d/%d", mesPeriodo, anioPeriodo), ErrorValidacion.Severidad.ERROR));
                vArgs.getContextoErrores().addErrorDetalleAnexoValidacion(mensajesGenerales, String.format("%n--> EL PERIODO DEL ANEXO PRESENTA LOS SIGUIENTES ERRORES:"));
            }

            // Runs once before any section and again after each section that is present.
            analizador.verificarContenido();

            analizarCompras(vArgs, anioPeriodo, mesPeriodo, porcentajeIVA);
            // Read here, between purchases and sales, so the value describes the annex before its
            // sales details are consumed.
            tieneVentasAnexo = analizador.isTieneVentas();
            analizarVentas(informacionCabecera, vArgs, anioPeriodo, mesPeriodo);
            analizarVentasEstablecimientos(informacionCabecera, vArgs, anioPeriodo, mesPeriodo);
            analizarExportaciones(vArgs, anioPeriodo, mesPeriodo);
            analizarRecaps(vArgs, anioPeriodo, mesPeriodo);
            analizarFideicomisos(vArgs, anioPeriodo, mesPeriodo);
            analizarAnulados(vArgs);
            analizarRendimientos(vArgs, anioPeriodo, mesPeriodo);

        } catch (ExcepcionErroresExcedidos ex) {
            // Rethrown unchanged so callers can tell a stop at the error limit from an unexpected
            // failure.
            logger.error("validar() --> ExcepcionErroresExcedidos::  Errores excedidos del anexo::" + vArgs.getCodigoAnexo(), ex);
            throw ex;
        } catch (Exception e) {
            logger.error(String.format("validar() --> Error inesperado al ejecutar el analisis y validacion del Anexo ATS [%d]", vArgs.getCodigoAnexo()), e);
            throw new ValidacionATSRuntimeException(String.format("Error inesperado al ejecutar el analisis y validacion del Anexo ATS [%d]", vArgs.getCodigoAnexo()), e);
        } finally {
            // Runs on success, on an error-limit stop and on failure alike, releasing the parser,
            // stream, zip and temp file.
            eliminarObjetosArchivo();
        }
    }

    /**
     * Validates purchase details in batches requested with 5000, giving ValidacionCompras the
     * period and the VAT rate, which may be null. Skipped when the annex has no purchases.
     */
    private void analizarCompras(ArgumentosValidacion vArgs, int anioPeriodo, int mesPeriodo, BigDecimal porcentajeIVA) throws AnalisisDetallesRuntimeException, ExcepcionErroresExcedidos {
        if (analizador.isTieneCompras()) {
            ValidacionCompras validacionCompras = new ValidacionCompras(vArgs.getCodigoAnexo(), anioPeriodo, mesPeriodo, porcentajeIVA);

            while (analizador.isTieneMasDetalles()) {
                validacionCompras.validar(vArgs.getContextoErrores(), analizador.analizarCompras(5000));
            }

            // Segunda invocacion al analizador para verificar el contenido del documento XML
            analizador.verificarContenido();
        }
    }

    /**
     * Validates sales in batches requested with 5000, passing the header's totalVentas value to
     * ValidacionVentas.
     */
    private void analizarVentas(UnidadInformacion informacionCabecera, ArgumentosValidacion vArgs, int anioPeriodo, int mesPeriodo) throws AnalisisDetallesRuntimeException, ExcepcionErroresExcedidos {
        if (analizador.isTieneVentas()) {
            ValidacionVentas validacionVentas = new ValidacionVentas(anioPeriodo, mesPeriodo, vArgs.getCodigoAnexo(), (String) informacionCabecera.getDatosIndividuales().get("totalVentas"));
            while (analizador.isTieneMasDetalles()) {
                validacionVentas.validarVentas(vArgs.getContextoErrores(), analizador.analizarVentas(5000));
            }

            // After all batches, one more call passes null instead of a batch, so the validator is
            // invoked once the whole section has been read.
            validacionVentas.validarVentas(vArgs.getContextoErrores(), null);
            analizador.verificarContenido();
        }
    }

    /**
     * Picks one of three outcomes from tieneVentasAnexo, the presence of establishment sales and
     * the year. Sales without establishment sales in 2014 give the first error. Both present in
     * 2012 give the second error, and the establishment details are then neither read nor
     * validated. Establishment sales in 2014, with or without sales, fall to the third branch and
     * are validated.
     */
    private void analizarVentasEstablecimientos(UnidadInformacion informacionCabecera, ArgumentosValidacion vArgs, int anioPeriodo, int mesPeriodo) throws AnalisisDetallesRuntimeException, ExcepcionErroresExcedidos {
        if (tieneVentasAnexo && (!analizador.isTieneVentasEstablecimiento() && anioPeriodo >= 2013)) {
            //Validacion que indica que cuando existan detalles de Ventas debe exitir Ventas Establecimiento.
            AyudanteMensajes resumenErr = new AyudanteMensajes();
            resumenErr.error("\tCuando existan detalles de Ventas debe exitir Ventas Establecimiento.");
            vArgs.getContextoErrores().addErrorDetalleAnexoValidacion(resumenErr.getContenedorMensajes(), String.format("%n--> LOS DETALLES DE LAS VENTAS DE ESTABLECIMIENTO, PRESENTAN LOS SIGUIENTES ERRORES:"));
            resumenErr = null;
        } else if (tieneVentasAnexo && (analizador.isTieneVentasEstablecimiento() && anioPeriodo < 2013)) {
            //Validacion que indica que Los detalles de informacion de Ventas Establecimiento se deben reportar a partir del 2013/01
            AyudanteMensajes resumenErr = new AyudanteMensajes();
            // Not zero-padded, so year 2012 and month 5 give "2012/5".
            String periodo = anioPeriodo + "/" + mesPeriodo;
            resumenErr.error("\tHa reportado información de VENTAS ESTABLECIMIENTOS para el PERIODO [" + periodo + "] ."
                    + "Esta información debe reportarse a partir del PERIODO [2013/01].");
            vArgs.getContextoErrores().addErrorDetalleAnexoValidacion(resumenErr.getContenedorMensajes(), String.format("%n--> LOS DETALLES DE LAS VENTAS DE ESTABLECIMIENTO, PRESENTAN LOS SIGUIENTES ERRORES:"));
            resumenErr = null;
        } else if (analizador.isTieneVentasEstablecimiento()) {
            // Uses the header's numEstabRuc and totalVentas. As with sales, a final call with null
            // follows the batches of 5000.
            ValidacionVentasEstablecimiento validaVentasEstabl = new ValidacionVentasEstablecimiento((String) informacionCabecera.getDatosIndividuales().get("numEstabRuc"),
                    (String) informacionCabecera.getDatosIndividuales().get("totalVentas"),
                    vArgs.getCodigoAnexo());
            while (analizador.isTieneMasDetalles()) {
                validaVentasEstabl.validarVentasEstablecimientos(vArgs.getContextoErrores(), analizador.analizarVentasEstablecimiento(5000));
            }
            validaVentasEstabl.validarVentasEstablecimientos(vArgs.getContextoErrores(), null);
            analizador.verificarContenido();
        }
    }

    /**
     * Exports, fideicomisos and anulados request batches of 1000, while recap and rendimientos
     * request 5000. Each section is skipped when the analyzer reports none, and each ends with
     * verificarContenido.
     */
    private void analizarExportaciones(ArgumentosValidacion vArgs, int anioPeriodo, int mesPeriodo) throws AnalisisDetallesRuntimeException, ExcepcionErroresExcedidos {
        if (analizador.isTieneExportaciones()) {
            ValidacionExportaciones validacionExportaciones = new ValidacionExportaciones(vArgs.getCodigoAnexo(), anioPeriodo, mesPeriodo);

            while (analizador.isTieneMasDetalles()) {
                validacionExportaciones.validar(vArgs.getContextoErrores(), analizador.analizarExportaciones(1000));
            }

            analizador.verificarContenido();
        }
    }

    private void analizarRecaps(ArgumentosValidacion vArgs, int anioPeriodo, int mesPeriodo) throws AnalisisDetallesRuntimeException, ExcepcionErroresExcedidos {
        if (analizador.isTieneRecap()) {
            ValidacionRecap validacionRecap = new ValidacionRecap(anioPeriodo, mesPeriodo, vArgs.getCodigoAnexo());
            while (analizador.isTieneMasDetalles()) {
                validacionRecap.validarRecap(vArgs.getContextoErrores(), analizador.analizarRecaps(5000));
            }
            analizador.verificarContenido();
        }

    }

    private void analizarFideicomisos(ArgumentosValidacion vArgs, int anioPeriodo, int mesPeriodo) throws AnalisisDetallesRuntimeException, ExcepcionErroresExcedidos {
        if (analizador.isTieneFideicomisos()) {
            ValidacionFideicomisos validacionFideicomisos = new ValidacionFideicomisos(vArgs.getCodigoAnexo(), anioPeriodo, mesPeriodo);
            while (analizador.isTieneMasDetalles()) {
                validacionFideicomisos.validar(vArgs.getContextoErrores(), analizador.analizarFideicomisos(1000));
            }
            analizador.verificarContenido();
        }
    }

    /**
     * Needs no period, only the annex number, which ValidacionAnulados uses in its messages.
     */
    private void analizarAnulados(ArgumentosValidacion vArgs) throws AnalisisDetallesRuntimeException, ExcepcionErroresExcedidos {
        if (analizador.isTieneAnulados()) {
            ValidacionAnulados validacionAnulados = new ValidacionAnulados(vArgs.getCodigoAnexo());
            while (analizador.isTieneMasDetalles()) {
                validacionAnulados.validar(vArgs.getContextoErrores(), analizador.analizarAnulados(1000));
            }
            analizador.verificarContenido();
        }
    }

    private void analizarRendimientos(ArgumentosValidacion vArgs, int anioPeriodo, int mesPeriodo) throws AnalisisDetallesRuntimeException, ExcepcionErroresExcedidos {
        if (analizador.isTieneRendimientos()) {
            ValidacionRendFinancieros validacionRendFinancieros = new ValidacionRendFinancieros(anioPeriodo, mesPeriodo, vArgs.getCodigoAnexo());
            while (analizador.isTieneMasDetalles()) {
                validacionRendFinancieros.validarRendFinancieros(vArgs.getContextoErrores(), analizador.analizarRendimientos(5000));
            }
            analizador.verificarContenido();
        }
    }

    /**
     * Loads the stored annex bytes by id, writes them to a temporary zip file and opens the single
     * entry inside as the stream the analyzer reads. Any failure, IOException included, is wrapped
     * in ValidacionATSRuntimeException, which validar's generic catch then handles with cleanup.
     */
    private void obtenerArchivoAnexo(long secuencialAnexo) {
        if (logger.isDebugEnabled()) {
            logger.info(String.format("obtenerArchivoAnexo() --> Obteniendo archivo con informacion para el anexo [%d].", secuencialAnexo));
        }

        FileUploadUtil utilitarioZip = null;

        try {
            IPersistenciaJdbcDao ipjdao = new PersistenciaJdbcDao(dataSource);
            byte[] bytesFile = ipjdao.consultarArchivoAnexoPorId(secuencialAnexo);

            utilitarioZip = new FileUploadUtil();
            archivoTemp = utilitarioZip.crearArchivoZipTemporalNoBuffer(bytesFile);

            if (archivoTemp != null) {
                anexoZip = new ZipFile(archivoTemp);
                anexoXMLInputStream = utilitarioZip.obtenerArchivoUnicoDeZip(anexoZip);
            }
        } catch (IOException e) {
            logger.error("IOException -->", e);
            throw new ValidacionATSRuntimeException("obtenerArchivoAnexo() --> Error al leer el archivo de anexo: ", e);
        } catch (Exception e) {
            logger.error("Exception -->", e);
            throw new ValidacionATSRuntimeException("obtenerArchivoAnexo() --> Excepcion al parser archivo de anexo: ", e);
        }
    }

    /**
     * Termina el analisis, cierra los flujos del anexo y elimina el archivo temporal.
     *
     */
    private void eliminarObjetosArchivo() {
        // Each resource is released in its own try, so a failure is logged and does not stop the
        // rest. The parser and the entry stream close before the zip they come from, and the temp
        // file is deleted only after the zip reading it is closed.
        try {
            if (analizador != null) {
                analizador.terminarAnalisis();
            }
        } catch (Exception ex) {
            logger.error("eliminarObjetosArchivo() --> Error al cerrar objeto parser:", ex);
        }
        try {
            if (anexoXMLInputStream != null) {
                anexoXMLInputStream.close();
            }
        } catch (Exception ex) {
            logger.error("eliminarObjetosArchivo() --> Error al cerrar objeto anexoXML: ", ex);
        }
        try {
            if (anexoZip != null) {
                anexoZip.close();
            }
        } catch (Exception ex) {
            logger.error("eliminarObjetosArchivo() --> Error al cerrar objeto anexoZip: ", ex);
        }
        try {
            if (archivoTemp != null) {
                archivoTemp.delete();
            }
        } catch (Exception ex) {
            logger.error("eliminarObjetosArchivo() --> Error al eliminar el archivo: ", ex);
        }
    }
}
