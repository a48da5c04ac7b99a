/*
 * Builds the duplicate-record report texts for per-establishment sales. ProcesadorDuplicadosImpl
 * picks this provider for VENTAS_ESTABLECIMIENTO. Each repeated record is identified to the user
 * only by its establishment code.
 */
package ec.gob.sri.anexo.ats.validacion.duplicados.contenido;

import ec.gob.sri.anexo.ats.persistencia.api.analisis.UnidadInformacion;
import ec.gob.sri.anexo.ats.validacion.duplicados.ProveedorMensajes;

import javax.ejb.Stateless;

import org.jboss.ejb3.annotation.LocalBinding;

@Stateless
@LocalBinding(jndiBinding = "ProveedorMensajesVentasEstablecimiento/local")
public class ProveedorMensajesVentasEstablecimiento implements ProveedorMensajes {

    @Override
    public String obtenerMensajeDuplicado(UnidadInformacion detalle, int cuenta) {
        // Example: codEstab "001" with cuenta 1 gives "... ESTABLECIMIENTO [001], existen otros
        // [1] registros REPETIDOS."
        return String.format("* Para la VENTA POR ESTABLECIMIENTO, correspondiente al ESTABLECIMIENTO [%s], existen otros [%d] registros REPETIDOS.",
                detalle.getValorIndividual("codEstab"), cuenta);
    }

    @Override
    public String obtenerMensajeDuplicadoInterno(UnidadInformacion detalleInterno, int cuenta, String listaDatos) {
        return null;
    }

    @Override
    public String obtenerEncabezado() {
        // The leading %n puts this header on its own line when it labels the error block.
        return String.format("%nSE HAN DETECTADO REGISTROS DUPLICADOS DE VENTAS POR ESTABLECIMIENTO.");
    }

    @Override
    public String obtenerEncabezadoInterno(UnidadInformacion detallePadre) {
        return null;
    }
}
