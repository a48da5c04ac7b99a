/*
 * Turns the duplicates found during a validation pass into one error block per detail type. The
 * caller first hands over, through configurar, the shared duplicates map, hash set and error
 * context. It then calls procesarDuplicados once per detail type. That call picks the matching
 * message provider, writes one message per repeated record and per internal-list duplicate, stores
 * the block, and empties both collections for the next type. terminarProcesamiento releases
 * everything, so a new configurar call is required before further processing.
 */
package ec.gob.sri.anexo.ats.validacion.duplicados.impl;

import ec.gob.sri.anexo.ats.persistencia.api.analisis.UnidadInformacion;
import ec.gob.sri.anexo.ats.validacion.duplicados.ProcesadorDuplicados;
import ec.gob.sri.anexo.ats.validacion.duplicados.ProveedorMensajes;
import ec.gob.sri.anexo.ats.validacion.duplicados.contenido.ProveedorMensajesCompras;
import ec.gob.sri.anexo.ats.validacion.duplicados.contenido.ProveedorMensajesComprobantesAnulados;
import ec.gob.sri.anexo.ats.validacion.duplicados.contenido.ProveedorMensajesExportaciones;
import ec.gob.sri.anexo.ats.validacion.duplicados.contenido.ProveedorMensajesFideicomisos;
import ec.gob.sri.anexo.ats.validacion.duplicados.contenido.ProveedorMensajesRecaps;
import ec.gob.sri.anexo.ats.validacion.duplicados.contenido.ProveedorMensajesRendimientos;
import ec.gob.sri.anexo.ats.validacion.duplicados.contenido.ProveedorMensajesVentas;
import ec.gob.sri.anexo.ats.validacion.duplicados.contenido.ProveedorMensajesVentasEstablecimiento;
import ec.gob.sri.anexo.ats.validacion.util.AyudanteMensajes;
import ec.gob.sri.anexo.ats.validacion.util.InformacionDuplicado;
import ec.gob.sri.anexo.ats.validacion.util.TipoDetalleATS;
import ec.gob.sri.anexo.exceptions.ExcepcionErroresExcedidos;
import ec.gob.sri.anexo.validacion.modelo.ContextoErrores;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Stateful;

import org.jboss.ejb3.annotation.LocalBinding;

/**
 * The bean is stateful because it holds the configured collections and context between calls from
 * the same client.
 */
@Stateful
@LocalBinding(jndiBinding = "ProcesadorDuplicados/local")
public class ProcesadorDuplicadosImpl implements ProcesadorDuplicados {

    @EJB(mappedName = "ProveedorMensajesCompras/local")
    private ProveedorMensajes proveedorMensajesCompras;

    @EJB(mappedName = "ProveedorMensajesVentas/local")
    private ProveedorMensajes proveedorMensajesVentas;

    @EJB(mappedName = "ProveedorMensajesVentasEstablecimiento/local")
    private ProveedorMensajes proveedorMensajesVentasEstablecimiento;

    @EJB(mappedName = "ProveedorMensajesExportaciones/local")
    private ProveedorMensajes proveedorMensajesExportaciones;

    @EJB(mappedName = "ProveedorMensajesRecaps/local")
    private ProveedorMensajes proveedorMensajesRecaps;

    @EJB(mappedName = "ProveedorMensajesFideicomisos/local")
    private ProveedorMensajes proveedorMensajesFideicomisos;

    @EJB(mappedName = "ProveedorMensajesComprobantesAnulados/local")
    private ProveedorMensajes proveedorMensajesAnulados;

    @EJB(mappedName = "ProveedorMensajesRendimientos/local")
    private ProveedorMensajes proveedorMensajesRendimientos;

    /**
     * Keyed entries for the detail type being validated. This map belongs to the caller and is
     * cleared here after each type is reported.
     */
    private Map<String, InformacionDuplicado<UnidadInformacion>> duplicados;
    private Set<String> universoHashes;
    private ContextoErrores contextoErrores;

    /**
     * Replaces the container-injected providers with plain instances, so the processor can run
     * without an EJB container. Call it before procesarDuplicados in that mode.
     */
    public void inicializarModoIndependiente() {
        proveedorMensajesCompras = new ProveedorMensajesCompras();
        proveedorMensajesVentas = new ProveedorMensajesVentas();
        proveedorMensajesVentasEstablecimiento = new ProveedorMensajesVentasEstablecimiento();
        proveedorMensajesExportaciones = new ProveedorMensajesExportaciones();
        proveedorMensajesRecaps = new ProveedorMensajesRecaps();
        proveedorMensajesFideicomisos = new ProveedorMensajesFideicomisos();
        proveedorMensajesAnulados = new ProveedorMensajesComprobantesAnulados();
        proveedorMensajesRendimientos = new ProveedorMensajesRendimientos();
    }

    /**
     * Stores references, not copies, so the caller keeps filling the same map and set that
     * procesarDuplicados later reads and clears.
     */
    @Override
    public void configurar(ContextoErrores contextoErrores, Map<String, InformacionDuplicado<UnidadInformacion>> duplicados,
                           Set<String> universoHashes) {
        this.duplicados = duplicados;
        this.universoHashes = universoHashes;
        this.contextoErrores = contextoErrores;
    }

    @Override
    public void procesarDuplicados(TipoDetalleATS tipoDetalle, String listasDatos[]) throws ExcepcionErroresExcedidos {
        // Each of the eight TipoDetalleATS values has a case, so every detail type reaches a
        // provider.
        switch (tipoDetalle) {
            case COMPRAS:
                procesarDuplicados(proveedorMensajesCompras, listasDatos);
                break;
            case VENTAS:
                procesarDuplicados(proveedorMensajesVentas, listasDatos);
                break;
            case VENTAS_ESTABLECIMIENTO:
                procesarDuplicados(proveedorMensajesVentasEstablecimiento, listasDatos);
                break;
            case EXPORTACIONES:
                procesarDuplicados(proveedorMensajesExportaciones, listasDatos);
                break;
            case RECAPS:
                procesarDuplicados(proveedorMensajesRecaps, listasDatos);
                break;
            case FIDEICOMISOS:
                procesarDuplicados(proveedorMensajesFideicomisos, listasDatos);
                break;
            case ANULADOS:
                procesarDuplicados(proveedorMensajesAnulados, listasDatos);
                break;
            case RENDIMIENTOS_FINANCIEROS:
                procesarDuplicados(proveedorMensajesRendimientos, listasDatos);
                break;
        }
    }

    /**
     * After this call, duplicados and universoHashes are null, so procesarDuplicados would fail
     * until configurar runs again.
     */
    @Override
    public void terminarProcesamiento() {
        duplicados.clear();
        duplicados = null;

        universoHashes.clear();
        universoHashes = null;

        contextoErrores = null;
    }

    /**
     * Reads the configured map, so configurar must have been called first. If any step throws,
     * including ExcepcionErroresExcedidos, both collections keep their contents.
     */
    private void procesarDuplicados(ProveedorMensajes proveedorMensajes, String[] listasDatos) throws ExcepcionErroresExcedidos {
        // With no duplicates, no block and no header are added to the context, but the hash set is
        // still cleared below.
        if (!duplicados.isEmpty()) {
            AyudanteMensajes mensajes = new AyudanteMensajes();
            for (InformacionDuplicado<UnidadInformacion> dDetalle : duplicados.values()) {
                UnidadInformacion detalle = dDetalle.getContenido();
                // An entry with cuenta 0 gets no top-level message but is still checked for
                // internal-list duplicates. For example, cuenta 1 reports one extra copy.
                if (dDetalle.getCuenta() > 0) {
                    mensajes.error(proveedorMensajes.obtenerMensajeDuplicado(detalle, dDetalle.getCuenta()));
                }

                // With no list names supplied, only the top-level messages are produced.
                if (listasDatos == null) {
                    continue;
                }

                // List names absent from the entry return null and add nothing. A found list adds
                // one header line followed by one line per internal duplicate.
                for (String listaDatos : listasDatos) {
                    List<InformacionDuplicado<UnidadInformacion>> duplicadosInternos = dDetalle.obtenerListaDuplicadosInternos(listaDatos);
                    if (duplicadosInternos != null) {
                        mensajes.error(proveedorMensajes.obtenerEncabezadoInterno(detalle));

                        for (InformacionDuplicado<UnidadInformacion> dDetalleInterno : duplicadosInternos) {
                            UnidadInformacion detalleInterno = dDetalleInterno.getContenido();
                            mensajes.error(proveedorMensajes.obtenerMensajeDuplicadoInterno(detalleInterno,
                                    dDetalleInterno.getCuenta(), listaDatos));
                        }
                    }
                }
            }

            // Every message for this detail type goes into a single container, labelled with the
            // provider's header.
            contextoErrores.addErrorDetalleAnexoValidacion(mensajes.getContenedorMensajes(),
                    proveedorMensajes.obtenerEncabezado());
            // Clearing lets the caller's next detail type start counting from an empty map.
            duplicados.clear(); // Dejamos el mapa vacío para que sea usado en la siguiente validación
        }
        universoHashes.clear(); // Lo mismo con el conjunto de hashes
    }
}
